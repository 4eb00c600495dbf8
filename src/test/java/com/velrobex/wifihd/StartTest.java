/*
 * Launches the main activity through the shared test base and checks its first state: the title
 * reads Browser, the first recorded dialog is already closed, and tab indexes 0 to 4 hold the
 * browser, photo, movie, music and document activities in that order.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends BoxTestBase
{
	@Test
	public void launcherHostsFiveTabsAndClosesTheAboutDialog()
	{
		WiFi_HDActivity main = launch();

		assertEquals("Browser", ((TextView) main.findViewById(R.id.my_title)).getText().toString());
		// get(0) is the first dialog Robolectric recorded as shown, so this fails with an index
		// error if none was shown.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		Class<?>[] tabs = {BrowserActivity.class, PhotoActivity.class, MovieActivity.class, MusicActivity.class, DocActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			Activity tab = switchTab(main, i);
			assertTrue(tabs[i].isInstance(tab));
			// Each tab runs as a child activity, so its parent is the very same main instance.
			assertSame(main, tab.getParent());
		}
	}
}

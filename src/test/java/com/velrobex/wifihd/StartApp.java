/*
 * Launches the main window against a DeviceStandIn box serving a chosen folder, as a manual check
 * rather than an assertion-based test. It reports whether the about dialog is open at start and
 * after two virtual seconds, then waits for the browser list to fill. After that it prints the
 * title, tabs and rows, and draws the window into target/start.png.
 */
package com.velrobex.wifihd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import device.DeviceStandIn;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, on the phone's Wi-Fi, against the device stand-in serving
 * the folder -Dshare names; writes target/start.png and prints what the window shows.
 * Run: mvn -q test -Dtest=StartApp -Dshare=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Path base = Paths.get(System.getProperty("basedir", "."));
		// Both the shared folder and the access point file resolve against basedir; without
		// -Dshare, basedir itself is served.
		DeviceStandIn box = new DeviceStandIn(base.resolve(System.getProperty("share", ".")), 0, base.resolve("stubs/device/access_points.txt"));
		System.setProperty("wifihd.box.url", "http://127.0.0.1:" + box.port());
		BoxTestBase.setWifi(true);

		WiFi_HDActivity main = Robolectric.buildActivity(WiFi_HDActivity.class).setup().get();
		// The first dialog shown after launch is taken to be the about dialog.
		Dialog about = ShadowDialog.getShownDialogs().get(0);
		System.out.println("About dialog: " + ((TextView) about.findViewById(R.id.about_title_version_name)).getText()
			+ (about.isShowing() ? ", showing" : ", closed"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		System.out.println("About dialog after 2 s: " + (about.isShowing() ? "showing" : "closed"));

		ListView list = main.getCurrentActivity().findViewById(android.R.id.list);
		// Waits at most 100 × 50 ms, five real seconds, for rows, and then prints whatever the
		// list holds.
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Title: " + ((TextView) main.findViewById(R.id.my_title)).getText());
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.toptext)).getText()
				+ " | " + ((TextView) list.getChildAt(i).findViewById(R.id.bottomtext)).getText());

		View window = main.getWindow().getDecorView();
		// The decor view must already have been laid out with a size above zero, or createBitmap
		// fails.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(base.resolve("target/start.png").toFile())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + base.resolve("target/start.png"));
		box.stop();
	}
}

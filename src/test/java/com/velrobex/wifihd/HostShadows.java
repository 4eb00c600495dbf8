package com.velrobex.wifihd;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings of the host (robolectric.properties lists them): the app's tabs run on the framework's
 * own TabHost, TabActivity and ActivityGroup, where Robolectric would hand back detached fakes.
 */
public class HostShadows
{
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	/** A tab's getParent() is the activity that hosts it. */
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity
	{
		@RealObject private Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent()
		{
			// mParent is set by the framework when an activity is attached under a host. Reading
			// it directly gives tabs their real host.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/** ActivityThread's system context is null here, so the sandbox check has nothing to ask. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			// Always false, so every intent takes the ordinary start path.
			return false;
		}
	}
}

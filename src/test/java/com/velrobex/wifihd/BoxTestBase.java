/*
 * Gives each test a fresh temporary folder served by a DeviceStandIn box, points the app at that
 * box through the wifihd.box.url property, and reports the phone as connected over Wi-Fi. Helpers
 * let a test write files into the served folder, launch the main window, and switch tabs. Others
 * tap rows and answer dialogs. The app's work runs partly on worker threads, so each interaction
 * idles the main looper, and waitFor polls until a condition holds. The box is started before each
 * test and stopped after it.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import device.DeviceStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the device stand-in on a fresh disk, points the app at it and puts the phone on Wi-Fi. */
public abstract class BoxTestBase
{
	/**
	 * Read by subclasses to change what the box answers, for example its firmware version or
	 * operation mode, before the app asks.
	 */
	protected DeviceStandIn box;
	/**
	 * The temporary root folder the box serves; file() writes beneath it.
	 */
	protected Path disk;

	@Before
	public void startBox() throws IOException
	{
		disk = Files.createTempDirectory("box");
		// Port 0 is passed and the real port is read back from box.port(), so the
		// device.accessPoints system property must be set or Paths.get receives null.
		box = new DeviceStandIn(disk, 0, Paths.get(System.getProperty("device.accessPoints")));
		// Set before anything launches, so every activity a test builds talks to this test's box.
		System.setProperty("wifihd.box.url", "http://127.0.0.1:" + box.port());
		setWifi(true);
		Utils.clearAll();
	}

	@After
	public void stopBox()
	{
		// As an @After method it runs even when the test fails, so no box outlives its test.
		box.stop();
	}

	protected static void setWifi(boolean isOnWifi)
	{
		// Static so that StartApp, which does not extend this class, can reuse it; passing false
		// reports a connected mobile network instead of Wi-Fi.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			isOnWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Creates the missing parent folders first, so a nested path such as "Music/a.mp3" works; an
	 * existing file is overwritten.
	 */
	protected Path file(String relative, byte[] content) throws IOException
	{
		Path file = disk.resolve(relative);
		Files.createDirectories(file.getParent());
		return Files.write(file, content);
	}

	/** Runs the main looper, its clock keeping pace with the worker threads, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		// The 15 s deadline is wall-clock time; each round advances the looper 20 ms and then
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idleFor(20);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checks one last time after the deadline, so a condition that became true during the last
		// sleep still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs what is due now, then what falls due in the next millis. */
	protected static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The launcher's main window, as a user starts the app. */
	protected static WiFi_HDActivity launch()
	{
		WiFi_HDActivity main = Robolectric.buildActivity(WiFi_HDActivity.class).setup().get();
		// Advances the virtual clock 2.1 s, so anything the window posts for its first two seconds
		// has run before the test looks.
		idleFor(2100);
		return main;
	}

	protected static Activity switchTab(WiFi_HDActivity main, int index)
	{
		main.getTabHost().setCurrentTab(index);
		// Runs the posted work of the tab change before getCurrentActivity reads the newly shown
		// tab.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentActivity();
	}

	protected static String dialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null both when no dialog was shown and when the latest dialog has no standard
		// message view.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : String.valueOf(message.getText());
	}

	protected static void clickYes()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row's name in a list of the app's files, or its position by name. */
	protected static int row(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares short names, so BrowseTest finds the folder entry "Music/" by passing
			// "Music"; the first match wins, and a miss fails the test with the name that was
			// asked for.
			if (Utils.getShortNameFromURL(((FileData) list.getAdapter().getItem(i)).FilePathName).equals(name))
				return i;
		}
		throw new AssertionError("no row " + name);
	}

	protected static void tap(ListView list, int position)
	{
		shadowOf(list).performItemClick(position);
		// Idles afterwards, so dialogs or intents the click posts exist when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

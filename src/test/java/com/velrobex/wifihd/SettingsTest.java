/*
 * Tests the settings menu and each settings screen against the box: reaching each screen, refusing
 * when the box is gone or too old, and showing device information. Also the Wi-Fi name and bridge
 * mode changes, joining an access point, the firmware file checks and the connect steps. Tests
 * change fields on the box before building an activity and then read its counters, such as
 * reboots, firmwareUpdates and operationMode, to confirm what the app sent. Work with the box runs
 * off the main thread, so steps either wait on waitFor or advance the virtual clock.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BoxTestBase
{
	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SettingActivity openSettings()
	{
		WiFi_HDActivity main = launch();
		main.findViewById(R.id.btn_setting).performClick();
		// The main window's settings button starts an intent, which is used here to build the
		// settings screen.
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private static Intent tapMenu(SettingActivity settings, int button)
	{
		settings.findViewById(button).performClick();
		// Gives the menu's check of the box a virtual second before reading which screen, if any,
		// was started; the result is null when none was.
		idleFor(1000);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void menuOpensEachScreenOrDeviceNotFoundWithItsTitle()
	{
		SettingActivity settings = openSettings();
		int[] buttons = {R.id.btn_setting_bridge, R.id.btn_setting_setting, R.id.btn_setting_update_fw, R.id.btn_setting_device_info};
		Class<?>[] screens = {BridgeModeActivity.class, WifiSettingActivity.class, UpdateFirmwareActivity.class, DeviceInfoActivity.class};
		String[] titles = {"Bridge Mode", "Wi-Fi Setting", "Firmware Update", "Device Info"};
		for (int i = 0; i < buttons.length; i++)
			assertEquals(screens[i].getName(), tapMenu(settings, buttons[i]).getComponent().getClassName());

		// With the box stopped, every button leads to the not-found screen instead, titled after
		// the screen that was asked for.
		box.stop();
		for (int i = 0; i < buttons.length; i++) {
			Intent intent = tapMenu(settings, buttons[i]);
			assertEquals(DeviceNotFoundActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[i], text(Robolectric.buildActivity(DeviceNotFoundActivity.class, intent).setup().get(), R.id.my_title));
		}
		assertEquals("The Wi-Fi storage does not answer.", dialogMessage());
	}

	@Test
	public void menuRefusesAnOldFirmwareExceptForTheUpdate()
	{
		// 1.03 is below the 1.04 the app asks for, so every screen except the firmware update is
		// refused.
		box.fwVersion = "1.03";
		SettingActivity settings = openSettings();
		assertEquals(DeviceNotFoundActivity.class.getName(), tapMenu(settings, R.id.btn_setting_device_info).getComponent().getClassName());
		assertEquals("Please update the storage's firmware to 1.04 or later.", dialogMessage());
		assertEquals(UpdateFirmwareActivity.class.getName(), tapMenu(settings, R.id.btn_setting_update_fw).getComponent().getClassName());

		// Off Wi-Fi, even the update screen is refused, and the dialog says why.
		setWifi(false);
		tapMenu(settings, R.id.btn_setting_update_fw);
		assertTrue(dialogMessage().startsWith("The phone is not on Wi-Fi."));
	}

	@Test
	public void deviceInfoShowsWhatTheBoxAnswers() throws Exception
	{
		// Mode 2 is shown as bridge mode "On", together with the joined network.
		box.operationMode = 2;
		box.joinedSsid = "HomeNet";
		ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
		DeviceInfoActivity info = controller.get();
		waitFor(() -> text(info, R.id.txt_setting_device_info_fw_verstion).equals("v1.05"));
		assertEquals("On", text(info, R.id.txt_setting_device_info_bridge_mode));
		assertEquals("HomeNet", text(info, R.id.txt_setting_device_info_access_point));
		assertEquals("Connected", text(info, R.id.txt_setting_device_info_status));
		// Bytes are divided by 1024 and then 1000 to match the units on screen; the 100 MB
		// tolerance allows for disk use between the two reads.
		long freeMB = java.nio.file.Files.getFileStore(disk).getUsableSpace() / 1024 / 1000;
		String shown = text(info, R.id.txt_setting_device_info_disk_space_ava);
		assertTrue(shown, Math.abs(Long.parseLong(shown.replace(" MB", "")) - freeMB) < 100);
		controller.destroy();
	}

	@Test
	public void wifiSettingSendsANewSsidAndRefusesABadOne()
	{
		WifiSettingActivity wifi = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
		EditText ssid = wifi.findViewById(R.id.txt_setting_wifi_setting_ssid);
		// The field is prefilled with the box's current SSID.
		assertEquals("WiFiHD", ssid.getText().toString());

		wifi.findViewById(R.id.btn_setting_wifi_settting_apply_change).performClick();
		idleFor(1000);
		assertEquals("Nothing to change.", dialogMessage());

		ssid.setText("my wifi");
		wifi.findViewById(R.id.btn_setting_wifi_settting_apply_change).performClick();
		assertEquals("The SSID may hold only letters and digits.", dialogMessage());
		// A name with a space is refused, and the field goes back to the box's value.
		assertEquals("WiFiHD", ssid.getText().toString());

		ssid.setText("NewBox");
		wifi.findViewById(R.id.btn_setting_wifi_settting_apply_change).performClick();
		idleFor(1000);
		assertEquals("NewBox", box.ssid);
		assertTrue(dialogMessage().startsWith("The storage is restarting."));
	}

	@Test
	public void bridgeToggleSetsTheModeThenShowsTheWifiSteps()
	{
		ActivityController<BridgeModeActivity> controller = Robolectric.buildActivity(BridgeModeActivity.class).setup();
		BridgeModeActivity bridge = controller.get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A progress dialog covers the first check of the mode; the toggle is pressed only after
		// it closes.
		waitFor(() -> !progress.isShowing());

		bridge.findViewById(R.id.btn_settings_bridge_mode).performClick();
		waitFor(() -> box.operationMode == 2);
		waitFor(() -> String.valueOf(shadowOf(progress).getMessage()).equals("Restarting the storage…"));
		// Advances 70 virtual seconds through the restart wait, after which the screen moves on to
		// the connect steps.
		idleFor(70 * 1000);
		assertEquals(ConnectAPStepsActivity.class.getName(), shadowOf(bridge).getNextStartedActivity().getComponent().getClassName());
		controller.destroy();

		// The box is now in mode 2, so the second toggle returns it to 0.
		ActivityController<BridgeModeActivity> left = Robolectric.buildActivity(BridgeModeActivity.class).setup();
		ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !checking.isShowing());
		left.get().findViewById(R.id.btn_settings_bridge_mode).performClick();
		waitFor(() -> box.operationMode == 0 && String.valueOf(shadowOf(checking).getMessage()).equals("Restarting the storage…"));
		left.destroy();
		idleFor(45 * 1000);
		// Destroying the screen during the restart wait means that no next screen starts and the
		// dialog is closed.
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
		assertFalse(checking.isShowing());
	}

	@Test
	public void bridgeListsAccessPointsAndChecksTheKeyBeforeJoining()
	{
		box.operationMode = 2;
		ActivityController<BridgeModeActivity> controller = Robolectric.buildActivity(BridgeModeActivity.class).setup();
		ListView list = controller.get().getListView();
		// In mode 2 the screen lists the three access points from the box's access point file.
		waitFor(() -> list.getAdapter().getCount() == 3);

		shadowOf(list).performItemClick(1);
		Dialog connect = ShadowDialog.getLatestDialog();
		assertEquals("CafeWEP", ((TextView) connect.findViewById(R.id.txt_setting_connect_ap_SSID)).getText().toString());
		EditText password = connect.findViewById(R.id.txt_setting_connect_ap_password);
		// Pausing and resuming runs the check again, which shows a new dialog to wait out before
		// typing a key.
		controller.pause().resume();
		Dialog checking = ShadowDialog.getLatestDialog();
		waitFor(() -> !checking.isShowing());
		for (String key : Arrays.asList("", "abcd", "abcde")) {
			password.setText(key);
			connect.findViewById(R.id.btn_setting_enable_connect_ap).performClick();
			idleFor(10);
			if (key.isEmpty()) assertEquals("Please enter the password.", dialogMessage());
			// An empty key and a four-character WEP key are refused on the spot; only "abcde"
			// reaches the box.
			if (key.length() == 4) assertEquals("A WEP key has exactly 5 characters.", dialogMessage());
		}
		waitFor(() -> box.reboots == 2);
		assertEquals("CafeWEP", box.joinedSsid);
		assertEquals("abcde", box.joinedKey);
		controller.destroy();
	}

	private String updateFirmware(byte[] fw) throws Exception
	{
		if (fw != null)
			file("fw.bin", fw);
		UpdateFirmwareActivity update = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
		update.findViewById(R.id.btn_start_fw).performClick();
		// Stops waiting once the progress dialog has been replaced by a message, or once the box
		// has received an update.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || box.firmwareUpdates > 0);
		// Returns null when the update reached the box, otherwise the message that refused it.
		return box.firmwareUpdates > 0 ? null : dialogMessage();
	}

	private static byte[] firmware(int size, String header)
	{
		byte[] fw = new byte[size];
		// Copies the first four header bytes and leaves the rest as zeros; the header must be at
		// least four characters long.
		System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, fw, 0, 4);
		return fw;
	}

	@Test
	public void firmwareUpdateChecksTheFileBeforeTheBoxUpdates() throws Exception
	{
		// Passing null writes no fw.bin, so the box's folder holds none.
		assertEquals("fw.bin was not found on the storage.", updateFirmware(null));
		assertEquals("fw.bin has the wrong size.", updateFirmware(firmware(1 << 20, "w6cg")));
		// Both 1 MiB and 4 MiB minus 1 KiB are refused by size, while 2 MiB reaches the header
		// check.
		assertEquals("fw.bin has the wrong size.", updateFirmware(firmware((4 << 20) - 1024, "w6cg")));
		assertEquals("fw.bin is not a firmware file.", updateFirmware(firmware(2 << 20, "abcd")));
		File inTheWay = new File(Utils.getWorkingDownloadDirString(), "fw.bin");
		// Deleting first clears any earlier fw.bin, so mkdirs can put a directory where the
		// download would go.
		inTheWay.delete();
		inTheWay.mkdirs();
		assertEquals("The update could not start.", updateFirmware(firmware(2 << 20, "w6cg")));
		inTheWay.delete();

		// 1700 KiB with the "w6cg" header is accepted, and the progress message reaches its "1%"
		// line.
		assertEquals(null, updateFirmware(firmware(1700 * 1024, "w6cg")));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> String.valueOf(shadowOf(progress).getMessage()).endsWith("\n1%"));
	}

	@Test
	public void wifiStepsRebootTheBoxAndLeadOn()
	{
		ConnectAPStepsActivity steps = Robolectric.buildActivity(ConnectAPStepsActivity.class).setup().get();
		// Building the steps screen alone reboots the box once.
		assertEquals(1, box.reboots);
		steps.findViewById(R.id.btn_setting_connect_ap_step2).performClick();
		// Step 2 opens the system Wi-Fi settings, and step 4 leads to device info.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(steps).getNextStartedActivity().getAction());
		steps.findViewById(R.id.btn_setting_connect_ap_step4).performClick();
		assertEquals(DeviceInfoActivity.class.getName(), shadowOf(steps).getNextStartedActivity().getComponent().getClassName());
	}
}

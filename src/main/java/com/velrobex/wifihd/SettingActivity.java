/*
 * Shows a settings screen with four buttons, each leading to a further screen. A click disables
 * its own button and sends a message code to m_aHandler. The handler shows the shared progress
 * dialog and, 1000 ms later, runs Utils.checkNetworkStatus. It then starts the matching activity,
 * or DeviceNotFoundActivity when the check fails, passing a "Title" extra, and re-enables the
 * button and dismisses the dialog. onResume also re-enables every button that exists. Because
 * initHandler runs in onCreate before setTitle wires the buttons, the handler and dialog exist
 * before any click.
 */
package com.velrobex.wifihd;

import static com.velrobex.wifihd.Utils.IS_TRAVEL_KIT_VERSION;
import static com.velrobex.wifihd.Utils.d;
import static com.velrobex.wifihd.Utils.doKeepCurrentSSIDTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingActivity extends Activity {
	/**
	 * Message codes read by m_aHandler; DIALOG_CLOSE and any unknown code only dismiss the
	 * progress dialog.
	 */
	private final int DIALOG_CLOSE = 0;
	private final int DIALOG_SETTINGS_BRIDGE_MODE = 1;
	private final int DIALOG_SETTINGS_WIFI_SETTING = 2;
	private final int DIALOG_SETTINGS_DEVICE_INFO = 3;
	private final int DIALOG_SETTINGS_UPDATE_FW = 4;
	/**
	 * Held as fields so the delayed tasks and onResume can re-enable them. The bridge button may
	 * be absent from the layout, so every use of it checks for null, while the other three are
	 * used unchecked.
	 */
	private Button m_btnSettingBridge = null;
	private Button m_btnSettingWifiSetting = null;
	private Button m_btnSettingUpdateFW = null;
	private Button m_btnSettingDeviceInfo = null;
	private Handler m_aHandler = null;
	/**
	 * One dialog shared by all four actions, built once in initHandler.
	 */
	private ProgressDialog m_aProgressDialog = null;
	
    @Override 
    protected void onResume() { 
        super.onResume();
		d();
        
        doKeepCurrentSSIDTask();
    	
    	// A clicked button stays unclickable until its delayed task runs, so resuming makes all of
    	// them clickable again.
    	if( m_btnSettingBridge != null ) {
    		m_btnSettingBridge.setClickable(true);
    	}
    	
    	if( m_btnSettingWifiSetting != null ) {
    		m_btnSettingWifiSetting.setClickable(true);
    	}
    	if( m_btnSettingUpdateFW != null ) {
    		m_btnSettingUpdateFW.setClickable(true);
    	}
    	if( m_btnSettingDeviceInfo != null ) {
    		m_btnSettingDeviceInfo.setClickable(true);
    	}
    	
    	Utils.printSystemInfo( this );
    } 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
    	// With IS_TRAVEL_KIT_VERSION a different layout is used; setTitle copes if it has no
    	// bridge button by skipping that listener.
    	if( IS_TRAVEL_KIT_VERSION ) {
    		setContentView(R.layout.settings_no_bridge);
    	} else {
        setContentView(R.layout.settings);
    	}
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    	
		// Must come before setTitle, whose listeners send to m_aHandler, which in turn shows
		// m_aProgressDialog.
		initHandler();
		
	    setTitle();
    }
    
    /**
     * Fills the shared window title layout: hides the title image and refresh button, and shows
     * back, which finishes this activity.
     */
    private void setTitle() {
    	// Set the main activity name at the top of the window
    	TextView aTextView = (TextView) findViewById(R.id.my_title);
    	aTextView.setText( R.string.lbl_settings_title );
    	
    	ImageView iw = (ImageView) findViewById(R.id.title_image);
    	iw.setVisibility(View.INVISIBLE);
    	
    	Button aButton = (Button) findViewById(R.id.btn_refresh);
    	aButton.setVisibility(View.INVISIBLE);
    	
    	aButton = (Button) findViewById(R.id.btn_back);
    	aButton.setVisibility(View.VISIBLE);
    	aButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
    	});    	
    	
    	// Bridge Mode Button
    	m_btnSettingBridge = (Button) findViewById(R.id.btn_setting_bridge);
    	if( m_btnSettingBridge != null ) {
    		m_btnSettingBridge.setOnClickListener(new Button.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				// Disabling before sending blocks repeat clicks of this button until the
    				// delayed task or onResume re-enables it.
    				m_btnSettingBridge.setClickable(false);
    				m_aHandler.sendEmptyMessage(DIALOG_SETTINGS_BRIDGE_MODE );
    			}
    		});
    	}
    	
    	// WiFiSetting button
    	m_btnSettingWifiSetting = (Button) findViewById(R.id.btn_setting_setting);
    	m_btnSettingWifiSetting.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_btnSettingWifiSetting.setClickable(false);
				m_aHandler.sendEmptyMessage(DIALOG_SETTINGS_WIFI_SETTING );
			}
    	});
    	
    	// Update Firmware button
    	m_btnSettingUpdateFW = (Button) findViewById(R.id.btn_setting_update_fw);
    	m_btnSettingUpdateFW.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_btnSettingUpdateFW.setClickable(false);
				m_aHandler.sendEmptyMessage(DIALOG_SETTINGS_UPDATE_FW );
			}
    	});
    	
    	// Device Info button
    	m_btnSettingDeviceInfo = (Button) findViewById(R.id.btn_setting_device_info);
    	m_btnSettingDeviceInfo.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_btnSettingDeviceInfo.setClickable(false);
				m_aHandler.sendEmptyMessage(DIALOG_SETTINGS_DEVICE_INFO );
			}
    	});
    } 
	
	private void initHandler() {
		m_aProgressDialog = new ProgressDialog( this, 0 );
		m_aProgressDialog.setTitle(getResources().getString(R.string.lbl_init_for_gathering_data));
		m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_wait_for_gathering));
		// The user can dismiss the dialog with back, but an already posted task still runs and
		// starts the next activity after its delay.
		m_aProgressDialog.setCancelable(true);

		// Created in onCreate on the main thread, so handleMessage and every posted runnable run
		// on that thread, where views, dialogs and startActivity may be used.
		m_aHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what ) {
					case DIALOG_SETTINGS_BRIDGE_MODE:
						m_aProgressDialog.show();
						// postDelayed returns at once, so the dialog is shown first and the
						// network check and activity start run 1000 ms later.
						m_aHandler.postDelayed(new Runnable(){
							public void run() { 
								Intent intent = null;
								if(Utils.checkNetworkStatus(SettingActivity.this, false)) {
									intent = new Intent(SettingActivity.this, BridgeModeActivity.class);								
								} else {
									intent = new Intent( SettingActivity.this, DeviceNotFoundActivity.class );
								}
								
								// Both possible targets get the same Title extra, so
								// DeviceNotFoundActivity shows the title of the screen the user
								// asked for.
								intent.putExtra("Title", getResources().getString(R.string.lbl_settings_bridge_mode_title));
								if( m_btnSettingBridge != null ) {
									m_btnSettingBridge.setClickable(true);
								}
								m_aProgressDialog.dismiss();
								startActivity(intent);
							}
						}, 1000);
						break;
				
					case DIALOG_SETTINGS_WIFI_SETTING:
						m_aProgressDialog.show();
						m_aHandler.postDelayed(new Runnable(){
							public void run() { 
								Intent intent = null;
								if(Utils.checkNetworkStatus(SettingActivity.this, false)) {
									intent = new Intent(SettingActivity.this, WifiSettingActivity.class);
								} else {									
									intent = new Intent( SettingActivity.this, DeviceNotFoundActivity.class );
								}
								
								intent.putExtra("Title", getResources().getString(R.string.lbl_settings_wifi_setting_title));
								m_btnSettingWifiSetting.setClickable(true);
								m_aProgressDialog.dismiss();
								startActivity(intent);
							}
						}, 1000);
						break;
						
					case DIALOG_SETTINGS_DEVICE_INFO:
						m_aProgressDialog.show();
						m_aHandler.postDelayed(new Runnable(){
							public void run() {
								Intent intent = null;
								if(Utils.checkNetworkStatus(SettingActivity.this, false)) {
									intent = new Intent(SettingActivity.this, DeviceInfoActivity.class);
								}else {									
									intent = new Intent( SettingActivity.this, DeviceNotFoundActivity.class );
								}
								intent.putExtra("Title", getResources().getString(R.string.lbl_settings_device_info_title));
								m_btnSettingDeviceInfo.setClickable(true);
								m_aProgressDialog.dismiss();
								startActivity(intent);
							}
						}, 1000);
						break;
						
					case DIALOG_SETTINGS_UPDATE_FW:
						m_aProgressDialog.show();
						m_aHandler.postDelayed(new Runnable(){
							public void run() {
								Intent intent = null;
								// The firmware update passes true to checkNetworkStatus, while the
								// other three actions pass false.
								if(Utils.checkNetworkStatus(SettingActivity.this, true)) {
									intent = new Intent(SettingActivity.this, UpdateFirmwareActivity.class);
								} else {
									intent = new Intent( SettingActivity.this, DeviceNotFoundActivity.class );
								}
								intent.putExtra("Title", getResources().getString(R.string.lbl_settings_fw_update_title));
								m_btnSettingUpdateFW.setClickable(true);
								m_aProgressDialog.dismiss();
								startActivity(intent);
							}
						}, 1000);
						break;
						
					// DIALOG_CLOSE has no body of its own and falls through to default, which
					// dismisses the dialog.
					case DIALOG_CLOSE:
					default: m_aProgressDialog.dismiss();
				}
				super.handleMessage(msg);
			}
		};	
	}   
}

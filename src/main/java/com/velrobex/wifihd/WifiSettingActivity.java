/*
 * Lets the user edit the WiFi SSID and password setting and sends any changes through Utils.
 * onCreate calls Utils.getWifiStorageStatusFromHttp and then copies Utils' static SSID and
 * password-enabled fields into the form. The apply button first validates the form in
 * checkFieldStringFormat. If it passes, the button messages the handler, which shows a spinner and
 * one second later calls setSSIDAndPassword. Utils.m_strCurrent_SSID and Utils.m_isEnablePassword
 * are shared state and change only after a successful send.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Pattern;

public class WifiSettingActivity extends Activity {
	
	/**
	 * Message codes for m_aHandler: DIALOG_CONFIG_WIFI starts the apply sequence, while
	 * DIALOG_CLOSE and any other code only dismiss the spinner.
	 */
	private final int DIALOG_CLOSE = 0;
	private final int DIALOG_CONFIG_WIFI = 1;
	
	/* Original Password */
	private String m_strPassword = "";
	
	/* Text View of WiFi SSID */
	private EditText m_txtView_SSID = null;
	/* Text View of WiFi Password */
	private EditText m_txtView_Password = null;
	/* Toggle Button: Enable/Disable Password */
	private ToggleButton m_btnPasswordEnableDisable = null;
	/* Progress Dialog to Configure WiFi Setting */
	private ProgressDialog m_aProgressDialog = null;
	
	/* Button: Apply Change */
	Button m_btnApplyChange = null;
	/* Main Thread Handler */
	private Handler m_aHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Android requires the custom title feature to be requested before setContentView, and the
		// title layout is set only after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_wifi_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		m_txtView_SSID = (EditText)this.findViewById(R.id.txt_setting_wifi_setting_ssid);
		m_txtView_Password = (EditText)this.findViewById(R.id.txt_setting_wifi_setting_password);
		m_btnPasswordEnableDisable = (ToggleButton)this.findViewById(R.id.btn_settings_wifi_setting_password_enable_disable);
		
		/* Set Title and Event Listener */
		setTitleAndEventListener();
		
		/* Update WiFi Setting from HTTP Server */
		Utils.getWifiStorageStatusFromHttp();
		/* Update WiFI Setting to UI */
		updateUI();		
		
		// The apply listener reads m_aHandler only when it is clicked, so the handler can be
		// created after the listeners are registered.
		initHandler();
	}
	
	/**
	 * Copies the Utils state into the form; the password field shows m_strPassword, which starts
	 * empty, so the field opens blank even when a password is enabled.
	 */
	private void updateUI() {
		m_txtView_SSID.setText(Utils.m_strCurrent_SSID);
		m_btnPasswordEnableDisable.setChecked(Utils.m_isEnablePassword);
		m_txtView_Password.setEnabled(Utils.m_isEnablePassword);
		m_txtView_Password.setText(m_strPassword);
	}	
	
	private void setTitleAndEventListener(){
		((TextView)WifiSettingActivity.this.findViewById(R.id.my_title)).setText(R.string.lbl_settings_wifi_setting_title);
		ImageView iw = (ImageView) WifiSettingActivity.this.findViewById(R.id.title_image);			
		iw.setVisibility(View.INVISIBLE);	
		((Button) WifiSettingActivity.this.findViewById(R.id.btn_refresh)).setVisibility(View.INVISIBLE);
		Button btnBack = (Button) WifiSettingActivity.this.findViewById(R.id.btn_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// Unchecking clears the password text so the field matches the disabled state; checking
		// only re-enables the field and leaves it empty.
		m_btnPasswordEnableDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 					
				// if Password enabled, then enable password text view Otherwise, clear and disable password text view
				if (m_btnPasswordEnableDisable.isChecked()) {
					m_txtView_Password.setEnabled(true);								
				} else {		
					m_txtView_Password.setEnabled(false);	
					m_txtView_Password.setText("");
				}					
			}
		});
		
		/* Set Button Event Listener */
		m_btnApplyChange = (Button) findViewById(R.id.btn_setting_wifi_settting_apply_change);
		m_btnApplyChange.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View v) {
				// The button stays unclickable for the whole attempt; each false path in
				// checkFieldStringFormat and setSSIDAndPassword, and the success path in the
				// handler, turns it back on.
				m_btnApplyChange.setClickable(false);
				
				Utils.d();
				
				// Only a form that passes validation reaches the handler; each validation error
				// shows its own dialog instead.
				if( checkFieldStringFormat() ){
					m_aHandler.sendEmptyMessage(DIALOG_CONFIG_WIFI);
				}
			}
		});			
	}
	
	/**
	 * Builds the cancelable spinner once, plus the handler, created on the main thread, that
	 * drives the apply sequence.
	 */
	private void initHandler(){
		m_aProgressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);				
		m_aProgressDialog.setTitle(getResources().getString(R.string.lbl_settings_wifi_setting_config_wifi_setting));
		m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_settings_wifi_setting_wait_for_config));				
		m_aProgressDialog.setCancelable(true);	
				
		m_aHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case DIALOG_CONFIG_WIFI:
					m_aProgressDialog.show();  
					
					// The send runs one second later on the handler's thread, after the spinner
					// has been shown; on false, setSSIDAndPassword has already dismissed the
					// spinner, shown its own dialog and re-enabled the button.
					m_aHandler.postDelayed(new Runnable() {			
						@Override
						public void run() {				
							if(setSSIDAndPassword()){
								m_aProgressDialog.dismiss();
							
								Utils.showMyDialog("\t\t\t\t\t\t" + getResources().getString(R.string.lbl_success), getResources().getString(R.string.lbl_settings_wifi_setting_success_desc), WifiSettingActivity.this); 
								m_btnApplyChange.setClickable(true);
							}
						}
					}, 1000);
					
					break;				
					
				case DIALOG_CLOSE:
				default:										
					m_aProgressDialog.dismiss();
					
					break;
				}

				super.handleMessage(msg);
			}
		};	
	}
	
	/* Set SSID and Password to HTTP Server */
	private boolean setSSIDAndPassword(){		
		// isOK becomes true once any setting is sent and accepted. The SSID goes first, so if the
		// SSID succeeds but the password fails, Utils already holds the new SSID and the method
		// still returns false. String.valueOf turns a null current SSID into "null", so the
		// comparison below cannot throw.
		boolean isOK = false;
		String strSSID = m_txtView_SSID.getText().toString().trim();
		String strPassword = m_txtView_Password.getText().toString().trim();
		boolean isEnablePassword = m_btnPasswordEnableDisable.isChecked();
		
		Utils.d("orignal SSID=" + Utils.m_strCurrent_SSID + ", new SSID=" + strSSID);
		Utils.d("password changed=" + !m_strPassword.equals(strPassword));
				
		/* Update SSID if it changed */							
		if(!String.valueOf(Utils.m_strCurrent_SSID).equals(strSSID)){	
			/* Set SSID to HTTP Server */
			if(Utils.setSSIDFromHttp(strSSID)){
				Utils.m_strCurrent_SSID = strSSID;											
				isOK = true;
			}else{
				m_aProgressDialog.dismiss();
				
				Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_configure_ssid_failed),
								getResources().getString(R.string.dlg_settings_bridge_mode_configure_ssid_failed_desc), 
								WifiSettingActivity.this);
				
				m_btnApplyChange.setClickable(true);
				
				return false;
			}
		}
			
		/* Update Password if it changed */
		if(Utils.m_isEnablePassword != isEnablePassword || !m_strPassword.equals(strPassword)){
			/* Set Password to HTTP Server */
			if(Utils.setPasswordFromHttp(isEnablePassword, strPassword)){
				// Cached only after the send succeeds, so after a failed send the same text still
				// counts as a change on the next apply.
				m_strPassword = strPassword;
				Utils.m_isEnablePassword = isEnablePassword;											
				isOK = true;
			}else{
				m_aProgressDialog.dismiss();
				
				Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_configure_password_failed),
						getResources().getString(R.string.dlg_settings_bridge_mode_configure_password_failed_desc), 
						WifiSettingActivity.this);
				
				m_btnApplyChange.setClickable(true);
				
				return false;
			}
		}						
		
		// Reached when nothing differed, for example the same SSID, toggle state and password
		// text, so nothing was sent and the user is told so.
		if(!isOK){
			m_aProgressDialog.dismiss();
			Utils.showMyDialog(null, getResources().getString(R.string.dlg_settings_nothing_to_change), WifiSettingActivity.this);
			
			m_btnApplyChange.setClickable(true);
		}
			
		return isOK;
	}
	
	/* Check SSID and Password Format and its Length */
	private boolean checkFieldStringFormat()	{
		// Returns true only for a non-empty alphanumeric SSID plus either a disabled password or
		// an alphanumeric one of at least 8 characters. For example, SSID "home 1" fails the
		// pattern because of the space, while "home1" with password "abc12345" passes. Every false
		// result re-enables the apply button.
		boolean result = false;
		Pattern pattern = Pattern.compile("[A-Za-z0-9]+");
		String strSSID = m_txtView_SSID.getText().toString().trim();
		String strPassword = m_txtView_Password.getText().toString().trim();
				
		Utils.d("orignal SSID=" + Utils.m_strCurrent_SSID + ", new SSID=" + strSSID);
		Utils.d("password changed=" + !m_strPassword.equals(strPassword));
		
		/* Check SSID is Empty or not */
		if(strSSID.length() <= 0){
			Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_set_ssid_failed),
					getResources().getString(R.string.dlg_settings_bridge_mode_set_ssid_failed_desc1), 
					WifiSettingActivity.this);
			
			m_btnApplyChange.setClickable(true);
		}else if( !pattern.matcher( strSSID ).matches() ){ //Check SSID Format			
			// A malformed SSID is reverted to the current one before the error is shown.
			m_txtView_SSID.setText(Utils.m_strCurrent_SSID);
			
			Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_set_ssid_failed),
					getResources().getString(R.string.dlg_settings_bridge_mode_set_ssid_failed_desc2), 
					WifiSettingActivity.this);
			
			m_btnApplyChange.setClickable(true);
		}else{ 
				/* Check Password is Enable/Disable */
				if(m_btnPasswordEnableDisable.isChecked()){
					/* Check Password Length */
					if(strPassword.length() < 8){		
						Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_set_password_failed),
								getResources().getString(R.string.dlg_settings_bridge_mode_set_password_failed_desc1), 
								WifiSettingActivity.this);
				
						m_btnApplyChange.setClickable(true);
						
						return result;
					}				
				}else{
					// A disabled password is checked as empty, which the length-zero clause below
					// accepts.
					strPassword = "";
				}
				
				/* Check Password Format */
				if( pattern.matcher( strPassword ).matches() || strPassword.length() == 0){ //Check Password Format
					result = true;
				}else{					
					// A password with other characters, such as "abc-1234", is replaced by the
					// last applied password.
					m_txtView_Password.setText(m_strPassword);
					
					Utils.showMyDialog(getResources().getString(R.string.dlg_settings_bridge_mode_set_password_failed),
							getResources().getString(R.string.dlg_settings_bridge_mode_set_password_failed_desc2), 
							WifiSettingActivity.this);
					
					m_btnApplyChange.setClickable(true);
				}			
		}
		
		return result;
	}
}

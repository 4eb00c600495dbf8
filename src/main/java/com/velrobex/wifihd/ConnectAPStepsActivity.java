/*
 * Shows the steps for connecting to the device's access point. The custom title hides the icon and
 * refresh button, and its back button finishes the screen. One step button opens the system Wi‑Fi
 * settings. Another replaces this screen with DeviceInfoActivity. A reboot request to the storage
 * device is sent from onPostCreate.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConnectAPStepsActivity extends Activity
{	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView; the title layout is
		// installed right after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
		this.setContentView(R.layout.settings_connect_ap_steps);
        
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		Utils.d();
		
		this.setTitle();		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{	
		// Because this runs in onPostCreate, the reboot request is issued every time this screen
		// is created, after the layout and title are set up.
		super.onPostCreate(savedInstanceState);
			
		Utils.d(); 
		
		//------------ Reboot the WiFi storage. -----------------//
		Utils.rebootWifiStorageFromHttp();
	}
	
	
	private void setTitle()
	{
		//------------- Set title -----------//
    	TextView mytitletext = (TextView) this.findViewById(R.id.my_title);
    	mytitletext.setText(R.string.lbl_settings_title);
		
    	ImageView iw = (ImageView) this.findViewById(R.id.title_image);
    	iw.setVisibility(Button.INVISIBLE);
    	
    	Button btnRefresh = (Button)this.findViewById(R.id.btn_refresh);
  	 	btnRefresh.setVisibility(Button.INVISIBLE);
    	
    	//--------------- Set back button event listener ---------------//
        Button btnBack = (Button)this.findViewById(R.id.btn_back);	
        btnBack.setVisibility(Button.VISIBLE);

     	btnBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				finish();	
			}
		});
		
     	Button btnWifiSetting = (Button)this.findViewById(R.id.btn_setting_connect_ap_step2);
     	btnWifiSetting.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));		
			}
		});
     	
     	Button btnGoToDeviceInfo = (Button)this.findViewById(R.id.btn_setting_connect_ap_step4);
     	btnGoToDeviceInfo.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// This screen finishes before DeviceInfoActivity starts, so pressing back there
				// does not return here.
				finish();
				startActivity(new Intent(ConnectAPStepsActivity.this, DeviceInfoActivity.class));						
			}
		});
	}
	
}

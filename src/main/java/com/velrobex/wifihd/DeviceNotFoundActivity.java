/*
 * Shows a device-not-found help page. Its title text comes from the launching Intent rather than a
 * fixed resource. The title's icon and refresh button are hidden, and its back button simply
 * finishes the activity.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceNotFoundActivity extends Activity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		// The custom title feature is requested before setContentView, as the window requires; the
		// title layout is applied immediately after.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
		this.setContentView(R.layout.settings_device_not_found);
        
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		this.setTitle();
	}
	
	
	private void setTitle()
	{		
		//------------- Set title -----------//
    	TextView mytitletext = (TextView) this.findViewById(R.id.my_title);
    	// Callers choose the heading by passing a "Title" string extra.
    	mytitletext.setText(this.getIntent().getStringExtra("Title"));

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
	}
	
}

/*
 * Shows the storage device's status: firmware version and free disk space, plus bridge mode,
 * access point SSID, AP status and internet reachability when IS_TRAVEL_KIT_VERSION is false. A
 * background thread calls getInfo every SCAN_STATUS_THREAD_INTERVAL ms and posts
 * m_aRunnableUpdateUI to the UI thread, which refreshes the text views. A progress dialog stays up
 * until a firmware version and a bridge mode value have both been read. initRunnableFunction must
 * run before runCollectingThread, because the thread is built from m_aRunnableCollectingData.
 * onDestroy ends the loop and interrupts the thread.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceInfoActivity extends Activity
{
	/**
	 * This is the pause, in milliseconds, after each round of collecting and UI update.
	 */
	private final int SCAN_STATUS_THREAD_INTERVAL = 3000;  //unit : ms	
	
	private boolean m_isInternetConnected = false;	
	
	/**
	 * The value -1 means not read yet. After a read, 2 shows as on, 0 as off, and anything else as
	 * not available.
	 */
	private int m_iBridgeMode = -1;
	
	private Thread m_aThreadCollectingData = null;
	/**
	 * This is the loop condition of the collector thread; removeCollectingDataThread sets it to
	 * false to end the loop.
	 */
	private boolean m_isCollectingDataLoop = false;	
	private Runnable m_aRunnableUpdateUI = null;
	private Runnable m_aRunnableCollectingData = null;
	
	private ProgressDialog m_aProgressDialog = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		// The travel-kit layout lacks the bridge mode and AP views, so their updates are skipped
		// elsewhere whenever this flag is set.
		if (Utils.IS_TRAVEL_KIT_VERSION)
		{ 
			this.setContentView(R.layout.settings_device_info_no_bridge_mode);
		}else{		
			this.setContentView(R.layout.settings_device_info);
		}
        
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		this.setTitle();
		
		this.m_aProgressDialog = new ProgressDialog(this, 0);
		this.m_aProgressDialog.setTitle(this.getResources().getString(R.string.dlg_settings_device_info_title));
		this.m_aProgressDialog.setMessage(this.getResources().getString(R.string.dlg_settings_device_info_wait_for_collect_data));  
        // The user can cancel the dialog before data arrives; collection continues anyway.
        this.m_aProgressDialog.setCancelable(true);
        this.m_aProgressDialog.show();
		
		this.initRunnableFunction();
		
		this.runCollectingThread();
	}
	
	@Override
	protected void onDestroy() 
	{	
		this.removeCollectingDataThread();
		
		super.onDestroy();
	}	
		
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		Utils.d();
		
		if (!Utils.IS_TRAVEL_KIT_VERSION)
		{
			((TextView) this.findViewById(R.id.txt_setting_device_info_access_point)).setText("...");	
			((TextView) this.findViewById(R.id.txt_setting_device_info_status)).setText("...");
			((TextView) this.findViewById(R.id.txt_setting_device_info_internet_cabable)).setText("...");
		}
	}	
	
	
	private void initRunnableFunction()
	{
		// UI update Runnable. 
		this.m_aRunnableUpdateUI = new Runnable() 
		{			
			public void run() 
			{
				DeviceInfoActivity.this.updateFWVersionUI();
				
				if (!Utils.IS_TRAVEL_KIT_VERSION)
				{				
					DeviceInfoActivity.this.updateBridgeModeUI();
					DeviceInfoActivity.this.updateStatusUI();				
				}
				DeviceInfoActivity.this.updateDiskFreeSpaceUI();
				
				// The dialog is dismissed only when the firmware version is non-empty and bridge
				// mode is at least 0. This test also applies to the travel-kit version, even
				// though its bridge mode is never shown.
				if (Utils.m_strFWVersion.length() > 0 && DeviceInfoActivity.this.m_iBridgeMode >= 0)
				{
					DeviceInfoActivity.this.m_aProgressDialog.dismiss();
				}				
			}
		};	
		
		// Collect data Runnable.  
		this.m_aRunnableCollectingData = new Runnable() 
		{			
			public void run() 
			{
				while (m_isCollectingDataLoop)
				{	
					try 
					{
						DeviceInfoActivity.this.getInfo();
						
						// Views are touched only through runOnUiThread, since this loop runs on
						// the collector thread.
						DeviceInfoActivity.this.runOnUiThread(DeviceInfoActivity.this.m_aRunnableUpdateUI);
					
						// An interrupt during the sleep is logged and the loop rechecks the flag.
						// removeCollectingDataThread clears the flag before interrupting, so the
						// thread then leaves.
						Thread.sleep(DeviceInfoActivity.this.SCAN_STATUS_THREAD_INTERVAL);
					}catch (InterruptedException e) 
					{
						Utils.d(e);
					}								
				}
				
				return;				
			}
		};
	}
	
	private void setTitle()
	{
		//------------- Set title -----------//
    	TextView mytitletext = (TextView) this.findViewById(R.id.my_title);
    	mytitletext.setText(R.string.lbl_settings_device_info_title);
		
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
	
	private void updateBridgeModeUI()
	{
		TextView txtViewBridgeMode = (TextView) this.findViewById(R.id.txt_setting_device_info_bridge_mode);		
		
		// Operation mode 2 = bridge, 0 = AP
		String strBridgeMode = null;
		if (this.m_iBridgeMode == 2)
		{
			strBridgeMode = this.getResources().getString(R.string.lbl_on);
				
		}else if (this.m_iBridgeMode == 0)
		{
			strBridgeMode = this.getResources().getString(R.string.lbl_off);
				
		}else{
			strBridgeMode = this.getResources().getString(R.string.lbl_not_avaiable);		
		}	
		
		txtViewBridgeMode.setText(strBridgeMode);		
	}
	
	private void updateFWVersionUI()
	{
		TextView txtViewFW_version = (TextView) this.findViewById(R.id.txt_setting_device_info_fw_verstion);		
		
		if (Utils.m_strFWVersion.length() > 0)
		{
			txtViewFW_version.setText("v" + Utils.m_strFWVersion);
				
		}else{
			txtViewFW_version.setText(this.getResources().getString(R.string.lbl_not_avaiable));		
		}			
	}
	
	private void updateDiskFreeSpaceUI()
	{
		TextView txtViewDiskFreeSpace = (TextView) this.findViewById(R.id.txt_setting_device_info_disk_space_ava);		
		
		if (Utils.m_iDiskFreeSpaceKB > 0)
		{
			// Integer division by 1000 truncates, so 2500 KB shows as "2 MB". A value of 0 or less
			// shows as not available.
			txtViewDiskFreeSpace.setText((Utils.m_iDiskFreeSpaceKB/1000) + " MB");
				
		}else{
			txtViewDiskFreeSpace.setText(this.getResources().getString(R.string.lbl_not_avaiable));		
		}			
	}	
	
	private void updateStatusUI()
	{	
		if (Utils.m_strCurrent_AP_SSID.length() > 0)
		{			
			((TextView) this.findViewById(R.id.txt_setting_device_info_access_point)).setText(Utils.m_strCurrent_AP_SSID);	
			
		}else{
			((TextView) this.findViewById(R.id.txt_setting_device_info_access_point)).setText(this.getResources().getString(R.string.lbl_not_avaiable));
		}
		
		if (Utils.m_strCurrent_AP_Status.length() > 0)
		{
			((TextView) this.findViewById(R.id.txt_setting_device_info_status)).setText(Utils.m_strCurrent_AP_Status);
			
		}else{
			((TextView) this.findViewById(R.id.txt_setting_device_info_status)).setText(this.getResources().getString(R.string.lbl_not_avaiable));	
		}	
					
		if (this.m_isInternetConnected)
		{
			((TextView) this.findViewById(R.id.txt_setting_device_info_internet_cabable)).setText(this.getResources().getString(R.string.lbl_ok));
		}else{
			((TextView) this.findViewById(R.id.txt_setting_device_info_internet_cabable)).setText(this.getResources().getString(R.string.lbl_not_avaiable));	
		}		
	}
	
	private void removeCollectingDataThread()
	{
		try
		{
			// The flag is cleared before the interrupt so the woken thread exits its loop instead
			// of starting another round.
			this.m_isCollectingDataLoop = false;
			
			if (this.m_aThreadCollectingData != null)
			{
				Utils.d("------- Ready to interrupt collecting data thread !!! ");
				this.m_aThreadCollectingData.interrupt();
			}
			
		}catch (Exception e)
    	{
			Utils.d(e);
    		
    	}finally{
    		// The references are dropped in finally, so they are cleared even if interrupting
    		// throws.
    		this.m_aThreadCollectingData = null;             		
    		this.m_aRunnableUpdateUI = null;
    		this.m_aRunnableCollectingData = null;
    	}
	}
	
	private void runCollectingThread()
    {     	
		// A new thread starts only when none exists or the previous one has finished.
		if (this.m_aThreadCollectingData == null || !this.m_aThreadCollectingData.isAlive())
    	{		
    		this.m_isCollectingDataLoop = true;	
    		
    		this.m_aThreadCollectingData = new Thread(this.m_aRunnableCollectingData);
    		this.m_aThreadCollectingData.start();  
    	} 
    }
	
	private void getInfo()
	{
		// This runs on the collector thread. The update methods later read Utils.m_strFWVersion,
		// Utils.m_iDiskFreeSpaceKB and the AP fields, while bridge mode and internet state are
		// kept in this activity's fields.
		Utils.getFWVersionAndDiskFreeSpaceFromHttp();
		
		this.m_iBridgeMode = Utils.getOperationModeFromHttp();
		
		Utils.getWifiStorageStatusFromHttp();		
		
		this.m_isInternetConnected = Utils.isInternetConnected();		
	}
	
}

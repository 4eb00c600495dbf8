/*
 * Shows and switches a storage device's Wi-Fi operation mode between gateway (0) and bridge/ISP
 * (2) over HTTP, and in ISP mode lists nearby access points the user can connect to. Each resume
 * shows a progress dialog and posts DIALOG_CHECK_BRIDGE_MODE_STATUS to m_aHandler, which
 * dispatches every dialog state by message code. HTTP calls run on short-lived worker threads and
 * hand their results back to the UI thread through runOnUiThread. The threads and the UI share
 * m_iOperationMode, the AP list, the selected AP with its password, and the
 * m_isCanClickBridgeModeButton gate that blocks the toggle while a request is pending. After a
 * mode change or AP connect, a delayed task closes the dialog and calls Utils.showWiFiSetting.
 */
package com.velrobex.wifihd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * As a ListActivity, the screen's list rows come from m_APArrayAdapter, and onListItemClick
 * receives the tapped access point.
 */
public class BridgeModeActivity extends ListActivity {
   
    /**
     * Pause in milliseconds (4 s) between passes of the scan loop in m_aRunnableScanAP.
     */
    private final int SCAN_AP_THREAD_INTERVAL=4*1000;
	/**
	 * Mode codes read from getOperationModeFromHttp and sent to setOperationModeFromHttp;
	 * checkBridgeModeAndButton handles any value other than these two as an unknown mode.
	 */
	private final int WIFI_STORAGE_OPERATION_MODE_GATE_WAY=0;
	private final int WIFI_STORAGE_OPERATION_MODE_ISP=2;
    
    /**
     * Values of Message.what for m_aHandler; DIALOG_CLOSE and any code without its own case fall
     * to the default branch, which only dismisses the progress dialog.
     */
    private final int DIALOG_CLOSE=0;
    private final int DIALOG_CHECK_BRIDGE_MODE_STATUS=1;
    private final int DIALOG_ENABLE_BRIDGE_MODE=2;
    private final int DIALOG_DISABLE_BRIDGE_MODE=3;
    private final int DIALOG_CONNECTING_AP=5;
    
    /**
     * Replaced with a fresh survey result on every scan pass by the worker thread, then copied
     * into the adapter on the UI thread.
     */
    private CopyOnWriteArrayList<WifiAP_Class> m_WifiAPList=null;
    private ProgressDialog m_aProgressDialog=null;
    private Handler m_aHandler=null;
    private ToggleButton m_btnBridgeMode=null;
    /**
     * Stays -1 until the first HTTP read; the handler sets it to the requested mode before
     * doSetOperationModeTask starts, because that worker thread sends this field.
     */
    private int m_iOperationMode=-1;
    private Thread m_aThreadScanAP=null;
    private Runnable m_aRunnableUpdateUI=null;
    private Runnable m_aRunnableScanAP=null;
    /**
     * Loop condition of the scan thread; removeScanAPThread clears it before interrupting so the
     * loop ends at its next check.
     */
    private boolean m_isScanAPLoop=false;
    /**
     * False from a toggle click until the mode request or the mode check finishes; while false,
     * the touch listener swallows touches so the toggle cannot flip again.
     */
    private boolean m_isCanClickBridgeModeButton=true;
    
    private APArrayAdapter m_APArrayAdapter=null;
    /**
     * Selected AP and its password, written on the UI thread and read by the doConnectAPTask
     * worker thread.
     */
    private WifiAP_Class m_aSelectedWifiAP=null;
    private String m_strSelectedPassword="";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // requestWindowFeature has to be called before setContentView, and setFeatureInt after it,
        // for the custom title layout to apply; setTitle then fills that layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_bridge_mode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		m_aSelectedWifiAP=null;
		m_strSelectedPassword="";
		m_isCanClickBridgeModeButton=true;
		
		setTitle();
		
        initHandler();
        initRunnableFunction();
                
        // Starts with no rows; m_aRunnableUpdateUI fills it from each survey.
        m_APArrayAdapter=new APArrayAdapter(this, R.layout.list_view_detail_ap,  new ArrayList<WifiAP_Class>(0));
        setListAdapter(m_APArrayAdapter);

        m_btnBridgeMode=(ToggleButton)findViewById(R.id.btn_settings_bridge_mode);       
	    // Returning true consumes the touch, so the toggle neither changes its checked state nor
	    // fires onClick while a request is in flight.
	    m_btnBridgeMode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isConsumedEvent=false;
				
				if (m_isCanClickBridgeModeButton) {					
					isConsumedEvent=false;
					Utils.d("========== onTouch =>  return false !!! ");
				} else {
					isConsumedEvent=true;
					Utils.d("========== onTouch =>  return true !!! ");
				}
				
				return isConsumedEvent;
			}
		});
        
        // Created once and shared by every handler case, which only change its title and message
        // before showing it.
        m_aProgressDialog=new ProgressDialog(this,0);
        m_aProgressDialog.setTitle("Bridge Mode");
        m_aProgressDialog.setCancelable(false);
        
        // onClick runs after the toggle has flipped, so isChecked is the newly requested state:
        // checked asks for ISP (bridge on), unchecked for gateway. Clearing the gate first stops
        // repeat clicks until setOperationMode sets it back.
        m_btnBridgeMode.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (m_isCanClickBridgeModeButton) {
        			m_isCanClickBridgeModeButton=false;
	        		if (m_btnBridgeMode.isChecked()) {
	        			m_aHandler.sendEmptyMessage(DIALOG_ENABLE_BRIDGE_MODE);
	        		} else {
	        			m_aHandler.sendEmptyMessage(DIALOG_DISABLE_BRIDGE_MODE);
	        		}
        		}
        	}
        });
        
    }

    @Override
	protected void onResume() {
		super.onResume();
		Utils.d();
		
		// Clears any AP chosen before the activity left the foreground.
		m_aSelectedWifiAP=null;
		m_strSelectedPassword="";		
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		Utils.d();
		
		// Runs on every resume, so the device mode is read again and the toggle resynced whenever
		// the screen comes back.
		m_aProgressDialog.setTitle(getResources().getString(R.string.lbl_settings_bridge_mode_title));
		m_aProgressDialog.setMessage(getResources().getString(R.string.dlg_settings_bridge_mode_check_bridge_mode_status));
		m_aProgressDialog.show();
		
		Utils.isNetworkAvailable(BridgeModeActivity.this);
		m_aHandler.sendEmptyMessage(DIALOG_CHECK_BRIDGE_MODE_STATUS);				
	}

	@Override
	protected void onDestroy() {
	    Utils.d();
		// Ends the scan loop before the pending handler work and the dialog are cleared.
		removeScanAPThread();
		// Drops the delayed tasks and the dialog, so nothing reopens settings after the screen is gone.
		m_aHandler.removeCallbacksAndMessages(null);
		m_aProgressDialog.dismiss();
	    		
		m_aRunnableUpdateUI=null;
		m_aRunnableScanAP=null;
	    
	    super.onDestroy();
	}

	private void initHandler() {
		// Built on the UI thread in onCreate, so each case runs on the UI thread and may touch
		// views and the dialog directly.
		m_aHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                    case DIALOG_CHECK_BRIDGE_MODE_STATUS:
                        Utils.d("######### Enter DIALOG_CHECK_BRIDGE_MODE_STATUS !!!");
                        m_aProgressDialog.setTitle(getResources().getString(R.string.lbl_settings_bridge_mode_title));
                        m_aProgressDialog.setMessage(getResources().getString(R.string.dlg_settings_bridge_mode_check_bridge_mode_status));
                        m_aProgressDialog.show();
                        // The dialog stays up until checkBridgeModeAndButton handles the mode read
                        // by the worker thread.
                        doGetOperationModeTask();
                        break;
                    case DIALOG_ENABLE_BRIDGE_MODE:
                        Utils.d("######### Enter DIALOG_ENABLE_BRIDGE_MODE !!!");
                        m_aProgressDialog.setTitle(getResources().getString(R.string.dlg_settings_bridge_mode_enable_bridge_mode));
                        m_aProgressDialog.setMessage(getResources().getString(R.string.dlg_settings_bridge_mode_enable_bridge_mode)+" ...");
                        m_aProgressDialog.show();
                        // Stopping the scan also empties the AP list, so no survey request runs
                        // alongside the mode change.
                        removeScanAPThread();
                        // Set before the worker thread starts so that it sends the requested mode,
                        // and so setOperationMode can choose the matching wait.
                        m_iOperationMode=WIFI_STORAGE_OPERATION_MODE_ISP;
                        doSetOperationModeTask();
                        break;
                    case DIALOG_DISABLE_BRIDGE_MODE:
                        Utils.d("######### Enter DIALOG_DISABLE_BRIDGE_MODE !!!");
                        m_aProgressDialog.setTitle(getResources().getString(R.string.dlg_settings_bridge_mode_disable_bridge_mode));
                        m_aProgressDialog.setMessage(getResources().getString(R.string.dlg_settings_bridge_mode_disable_bridge_mode)+" ...");
                        m_aProgressDialog.show();
                        removeScanAPThread();
                        m_iOperationMode=WIFI_STORAGE_OPERATION_MODE_GATE_WAY;
                        doSetOperationModeTask();
                        break;
                    case DIALOG_CONNECTING_AP:
                    	Utils.d("######### Enter DIALOG_CONNECTING_AP !!!");
                    	removeScanAPThread();
                    	// The dialog is closed, retitled for the connect step, and shown again
                    	// with the selected SSID in its message.
                    	m_aProgressDialog.dismiss();
                    	m_aProgressDialog.setTitle(getResources().getString(R.string.dlg_settings_bridge_mode_connect_ap_title));
                    	// The connect button sets m_aSelectedWifiAP just before it sends this message,
                    	// so it is non-null when this message arrives.
                    	m_aProgressDialog.setMessage(getResources().getString(R.string.dlg_settings_bridge_mode_config_the)+m_aSelectedWifiAP.pocketAP_ssid+" ...");
                    	m_aProgressDialog.show();
                    	doConnectAPTask();
                    	// Timeline after the connect request: the message changes at 3 s and the
                    	// settings screen opens at 80 s; doConnectAPTask runs on its own thread
                    	// and is not waited for.
                    	doShowWiFiSettingTask(80*1000);
                    	// after 3 seconds, change the progress message
                    	final Runnable aShowSuccessMessage = new Runnable() {
                    		public void run() {
                    			m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_settings_wifi_setting_success_desc));
                    		}
                    	};
                    	m_aHandler.postDelayed(aShowSuccessMessage , 3*1000);
                        break;
                    default:
                        Utils.d("######### Enter DIALOG_CLOSE !!!");
                        m_aProgressDialog.dismiss();
                        break;
                }             
                super.handleMessage(msg);
            }
        };
	}
	
	private void initRunnableFunction() {
		m_aRunnableUpdateUI=new Runnable(){
			
			@Override
			public void run() {				
				// A null or empty survey leaves the current rows untouched; otherwise the adapter
				// is cleared and each surveyed AP re-added in order.
				if (m_WifiAPList!=null && m_WifiAPList.size()>0) {
					m_APArrayAdapter.clear();
					m_APArrayAdapter.notifyDataSetChanged();
					for (int i=0;i<m_WifiAPList.size();i++) {	
							m_APArrayAdapter.add(m_WifiAPList.get(i));
					}
					m_APArrayAdapter.notifyDataSetChanged();
					
					// must have some found AP
					if (m_APArrayAdapter.getCount()>0) {
						// Sends DIALOG_CLOSE, which the default branch handles, only while the
						// dialog is showing, so later scan passes do nothing to the dialog.
						if (m_aProgressDialog.isShowing()) m_aHandler.sendEmptyMessage(DIALOG_CLOSE);
					} else
						Utils.checkNetworkStatus(BridgeModeActivity.this,false);
				}
			}					
		};
		
	    m_aRunnableScanAP=new Runnable() {
	        @Override
	        public void run() {
	            // Each pass requests the device status and a site survey, posts the UI update,
	            // then sleeps; an interrupt that arrives during an HTTP call makes the next sleep
	            // throw at once, and the loop then re-checks m_isScanAPLoop.
	            while (m_isScanAPLoop) {
	                try {	                	
						Utils.getWifiStorageStatusFromHttp();
						m_WifiAPList=Utils.getSiteSurveyFromHttp();
						BridgeModeActivity.this.runOnUiThread(m_aRunnableUpdateUI);						
	                    Thread.sleep(SCAN_AP_THREAD_INTERVAL);
	                } catch (InterruptedException e) {
	                	Utils.d(e);
	                }                
	            }
	        }
	    };	
	}
	
	private void createScanAPThread() {		
        // Keeps a single live scan thread; a call while one is still running does nothing.
        if (m_aThreadScanAP==null || !m_aThreadScanAP.isAlive()) {
            m_isScanAPLoop=true;
			Utils.d("ready create m_aRunnableScanAP");
            m_aThreadScanAP = new Thread(m_aRunnableScanAP);
            m_aThreadScanAP.start();
        }	    
	}
	
    private void removeScanAPThread() {
        try {
            // Cleared first so the interrupted thread, once out of its sleep, sees the flag off
            // and leaves the loop.
            m_isScanAPLoop=false;
            if (m_aThreadScanAP!=null) {            	
            	Utils.d("------- Ready to interrupt scan AP thread !!! ");
                m_aThreadScanAP.interrupt();
            }
            
            // Also hides the "choose network" label and empties both the survey list and the
            // adapter, so the screen shows no APs once scanning stops.
            TextView lbl_setting_choose_network=(TextView)findViewById(R.id.lbl_setting_choose_network);
            lbl_setting_choose_network.setVisibility(View.INVISIBLE);
            
            if (m_WifiAPList!=null) {
            	m_WifiAPList.clear();
            }
            
            if (m_APArrayAdapter!=null) {
	            m_APArrayAdapter.clear();
	    	 	m_APArrayAdapter.notifyDataSetChanged();
            }
            
        } catch (Exception e) {
           Utils.d(e);
        } finally {
            // Dropping the reference in finally lets the next createScanAPThread start a new
            // thread even if cleanup threw.
            m_aThreadScanAP=null;
        }
	}		
	
    /**
     * Posted on m_aHandler, so it runs on the UI thread after lDelayMillis;
     * removeCallbacksAndMessages in onDestroy cancels it if the screen goes away first.
     */
    private void doShowWiFiSettingTask(long lDelayMillis) {
    	final Runnable aShowWiFiSetting = new Runnable() {
    		public void run() {
    			m_aProgressDialog.dismiss();
    			Utils.showWiFiSetting(BridgeModeActivity.this);
    		}
    	};
    	m_aHandler.postDelayed(aShowWiFiSetting , lDelayMillis);
	}
    
    /**
     * Builds a new non-cancelable dialog for each tap; the password field's state follows
     * wepEnabled0 of m_aSelectedWifiAP, which onListItemClick set to this same AP just before the
     * call.
     */
    private void showConnectAPDialog(final WifiAP_Class aWifiAP) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.settings_connect_ap_dialog,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(BridgeModeActivity.this);
        builder.setView(layout).setCancelable(false);
        final AlertDialog alert = builder.create();        
        
        TextView txtViewSSID=(TextView)layout.findViewById(R.id.txt_setting_connect_ap_SSID);
        txtViewSSID.setText(aWifiAP.pocketAP_ssid);
        final EditText txtPassword=(EditText)layout.findViewById(R.id.txt_setting_connect_ap_password);
        // "ON" means the AP needs authentication, so enable the password field
        if ("ON".equalsIgnoreCase(m_aSelectedWifiAP.wepEnabled0)) {
            txtPassword.setEnabled(true);
            txtPassword.setBackgroundResource(R.drawable.bg_bar_03);
        } else {
            txtPassword.setEnabled(false);
            txtPassword.setBackgroundColor(Color.GRAY);
        }
        
        // Cancel only closes the dialog; no connect message is sent.
        Button btn_disable_connect_ap = (Button)layout.findViewById(R.id.btn_setting_disable_connect_ap);
        btn_disable_connect_ap.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        Button btn_enable_connect_ap = (Button)layout.findViewById(R.id.btn_setting_enable_connect_ap);
        btn_enable_connect_ap.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	Utils.d("Enter Connected AP");
            	// onResume clears the selection, so the dialog's own AP is chosen again here.
            	m_aSelectedWifiAP=aWifiAP;
            	// The trimmed copy is used only for validation, so a password of nothing but
            	// spaces counts as empty; for a WEP AP, "abc" gets the five-character message
            	// while "abcde" passes.
            	String strPassword=txtPassword.getText().toString().trim();
            	// check selected AP, it has auth and password, check password length cannot be NULL
            	if ("ON".equalsIgnoreCase(m_aSelectedWifiAP.wepEnabled0) && strPassword.length()<=0) {
            		m_strSelectedPassword="";
            		Utils.showMyDialog(null, getResources().getString(R.string.dlg_settings_bridge_mode_please_input_passowrd), BridgeModeActivity.this);
            	} else 
            		// WEP key must be exactly 5 characters
                	if ("ON".equalsIgnoreCase(m_aSelectedWifiAP.wepEnabled0) && "WEP".equalsIgnoreCase(aWifiAP.pocket_encrypt) && strPassword.length()!=5) {
	            		m_strSelectedPassword="";
	            		Utils.showMyDialog(null, getResources().getString(R.string.dlg_settings_bridge_mode_password_must_be_5_chars), BridgeModeActivity.this);
                	} else {
	            		alert.dismiss();
	            		// The untrimmed text is stored, so a WPA passphrase keeps its spaces; a WEP
	            		// key, whose length is checked trimmed above, is sent trimmed.
	            		m_strSelectedPassword=txtPassword.getText().toString();
	            		m_aHandler.sendEmptyMessage(DIALOG_CONNECTING_AP);
                	}	            	
            }
        });
        
        // Shown without waiting; the buttons above handle the rest.
        alert.show();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {	
		super.onListItemClick(l, v, position, id);
		
		// The row's AP becomes the selection; the dialog opens only if the adapter returned an
		// item.
		m_aSelectedWifiAP=m_APArrayAdapter.getItem(position);
		if (m_aSelectedWifiAP!=null) {
			Utils.d("selected SSID="+m_aSelectedWifiAP.pocketAP_ssid+", position="+position+", aWifiAP.wepEnabled0="+m_aSelectedWifiAP.wepEnabled0);
			showConnectAPDialog(m_aSelectedWifiAP);        	
		}
	}	
	
    /**
     * Reads the mode off the UI thread, stores it in m_iOperationMode, then applies it to the
     * toggle and list on the UI thread.
     */
    private void doGetOperationModeTask() {
        Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.d("-- doGetOperationModeTask ");
                m_iOperationMode=Utils.getOperationModeFromHttp();
                BridgeModeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkBridgeModeAndButton();
                    }
                });
                
            }
        });
        aThread.start();
    }
	
    /**
     * Three outcomes: ISP checks the toggle, shows the label and starts scanning; gateway unchecks
     * it, stops scanning and closes the dialog; any other value closes the dialog and calls
     * Utils.showWiFiSetting. In the ISP case the dialog and the gate are released by
     * doCloseProgressdialogIfScanAPFirstFinished instead.
     */
    private void checkBridgeModeAndButton() {
    	if (m_iOperationMode==WIFI_STORAGE_OPERATION_MODE_ISP) {// 802.11b/g/n (ISP Mode)
    		m_btnBridgeMode.setChecked(true);
    		m_btnBridgeMode.invalidate();
    		
            TextView lbl_setting_choose_network=(TextView)findViewById(R.id.lbl_setting_choose_network);
            lbl_setting_choose_network.setVisibility(View.VISIBLE);
            
    		// support scan AP
    		createScanAPThread();
    		
    		// close progress dialog while AP list found first
    		doCloseProgressdialogIfScanAPFirstFinished();
    		Utils.d("----------iOPMode="+m_iOperationMode+", is ISP Mode , set button checked !");
    	} else if (m_iOperationMode==WIFI_STORAGE_OPERATION_MODE_GATE_WAY) {// 802.11b/g/n (Gateway Mode)
    		m_btnBridgeMode.setChecked(false);
    		m_btnBridgeMode.invalidate();
    		
    		TextView lbl_setting_choose_network=(TextView)findViewById(R.id.lbl_setting_choose_network);
    		lbl_setting_choose_network.setVisibility(View.INVISIBLE);            
            
    		removeScanAPThread();
    		
    		m_aProgressDialog.dismiss();
    		m_isCanClickBridgeModeButton=true;
    		Utils.d("----------iOPMode="+m_iOperationMode+", is GW Mode , set button unchecked !");
    	} else
    	{
    		// unknown operation mode
    		m_aProgressDialog.dismiss();
    		m_isCanClickBridgeModeButton=true;
    		
    		Utils.showWiFiSetting(this);
    	}
    }		
    
    
    /**
     * Polls every 500 ms until the scan thread has stopped or the adapter has at least one row,
     * then closes the dialog and re-opens the toggle gate.
     */
    private void doCloseProgressdialogIfScanAPFirstFinished() {
        Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// wait until the scan has found an AP
                while (m_aThreadScanAP!=null && m_aThreadScanAP.isAlive() && m_APArrayAdapter.getCount()==0) {
                	try {
                		Thread.sleep(500);
                	} catch (Exception e) {
                	}
                }
                m_aProgressDialog.dismiss();
           	    m_isCanClickBridgeModeButton=true;
            }
        });
        aThread.start();
    }				
    
    
    private void doSetOperationModeTask() {
        Thread aThread = new Thread(new Runnable() {
        	// Held on the runnable so the inner UI runnable can read the HTTP result after the
        	// request returns.
        	boolean isSetOPModeOK=false;
            @Override
            public void run() {
                Utils.d("-- doSetOperationModeTask ");
                isSetOPModeOK=Utils.setOperationModeFromHttp(m_iOperationMode);
                BridgeModeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setOperationMode(isSetOPModeOK);
                    }
                });
            }
        });
        aThread.start();    	
    }
    
    /**
     * On success the dialog switches to a reboot message and the settings screen opens after 45 s
     * for gateway or 70 s for ISP; on failure the toggle and mode revert and an error dialog is
     * shown. The gate is re-opened in both cases.
     */
    private void setOperationMode(boolean isOK) {
    	int iWaitingTime=0;
    	String strEnableDisableMsg="";

    	if (isOK) {
    		m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_reboot_wifi_storage));
    		
    		Utils.d("######### setOperationModeFromHttp OK !!!! ");
    		if (m_iOperationMode==WIFI_STORAGE_OPERATION_MODE_GATE_WAY) {
        		iWaitingTime=45*1000;
        	} else if (m_iOperationMode==WIFI_STORAGE_OPERATION_MODE_ISP) {
        	    // disable to enable Bridge mode need 70 seconds
        		iWaitingTime=70*1000;
        	}
    		
    		doShowWiFiSettingTask(iWaitingTime);
    	} else {
    		// setting failed, restore the previous button state
    		Utils.d("######### setOperationModeFromHttp Failed !!!! ");
    		// The toggle still shows the requested state, so checked means enabling failed: revert
    		// to gateway and prefix the error with the enable text, or otherwise revert to ISP and
    		// resume scanning.
    		if (m_btnBridgeMode.isChecked()) {
    			m_btnBridgeMode.setChecked(false);
    			m_iOperationMode=WIFI_STORAGE_OPERATION_MODE_GATE_WAY;
    			strEnableDisableMsg=getResources().getString(R.string.dlg_settings_bridge_mode_enable_bridge_mode);
    		} else {
    			m_btnBridgeMode.setChecked(true);
    			m_iOperationMode=WIFI_STORAGE_OPERATION_MODE_ISP;
    			// Back in ISP mode, the AP list that the disable request removed comes back.
    			findViewById(R.id.lbl_setting_choose_network).setVisibility(View.VISIBLE);
    			createScanAPThread();
    			strEnableDisableMsg=getResources().getString(R.string.dlg_settings_bridge_mode_disable_bridge_mode);
    		}
    		m_aProgressDialog.dismiss();
    		Utils.showMyDialog(null, strEnableDisableMsg+getResources().getString(R.string.dlg_settings_bridge_mode_failed_please_retry_it), BridgeModeActivity.this);
    		
    	}
    	
    	m_isCanClickBridgeModeButton=true;
    }
                    
    private void doConnectAPTask() {
        Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {                
                // A password is applied only when non-empty: a WEP AP gets the trimmed text in
                // key0, an encryption type containing "WPA" gets the text unchanged in pskValue0,
                // and any other type gets no key.
                if (m_strSelectedPassword!=null && m_strSelectedPassword.length()>0) {
		        	// WEP
		            if ("WEP".equalsIgnoreCase(m_aSelectedWifiAP.pocket_encrypt)) {
		            	Utils.d("WEP password set");
		            	m_aSelectedWifiAP.key0=m_strSelectedPassword.trim();
		            // WPA or WPA2
		            } else if (m_aSelectedWifiAP.pocket_encrypt.contains("WPA")) {
		            	Utils.d("WPA password set");
		            	m_aSelectedWifiAP.pskValue0=m_strSelectedPassword;
		            }
                }
		        // The connect request and then the reboot requests run in order on this worker
		        // thread.
		        Utils.connectAPFromHttp(m_aSelectedWifiAP);                
		        Utils.rebootWifiStorageFromHttp();
		        Utils.rebootWifiStorageFromHttp();		        
            }
        });
        aThread.start();
    }
    
	/**
	 * Fills the custom title bar: sets the screen title, hides the logo and refresh button, and
	 * makes the back button finish the activity.
	 */
	private void setTitle() {
		((TextView) findViewById(R.id.my_title)).setText(R.string.lbl_settings_bridge_mode_title);
		// hide WifiLogo icon
		ImageView iw=((ImageView) findViewById(R.id.title_image));
		iw.setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btn_refresh)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BridgeModeActivity.this.finish();
			}
		});
	}	
  
}

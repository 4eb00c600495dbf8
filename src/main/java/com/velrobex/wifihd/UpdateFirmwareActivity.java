/*
 * Runs a firmware update as a chain of background steps that report to the UI thread through one
 * Handler. Pressing the start button checks the network. A worker thread then reads the remote
 * size of fw.bin and downloads it if the size is in range, then hands off to a second thread that
 * checks the file's header tag and requests the update; a third thread shows timed percentage
 * progress. Each step sends a FW_* code, and the handler either swaps the text of the single
 * shared ProgressDialog or replaces it with a result dialog. The steps run strictly in order,
 * since each starts the next only on success.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UpdateFirmwareActivity extends Activity {
	
	/**
	 * Message codes sent to m_aHandler; each has its own case in handleMessage, and any other code
	 * only dismisses the progress dialog.
	 */
	private final int FW_INIT = 1;
	private final int FW_VALIDATING = 2;
	private final int FW_UPDATING = 3;
	private final int FW_FILE_NOT_FOUND_REMOTE = 4;
	private final int FW_FILE_NOT_FOUND_LOCAL = 5;
	private final int FW_SIZE_NOT_CORRECT = 6;
	private final int FW_FORMAT_INVALID = 7;
	private final int FW_VALIDATING_FAILED = 8;
	private final int FW_UPLOAD_COMPLETE = 9;
	private final int FW_CONNECTION_ERROR = 10;
	private final int FW_INIT_ERROR = 11;
	private final int FW_FILE_READ_ERROR_LOCAL = 12;
	private final int FW_NONE = 13;
	

	/**
	 * One progress dialog is reused by every step; it is not cancelable, so it leaves the screen
	 * only when a message or the final posted runnable dismisses it.
	 */
	private ProgressDialog m_aProgressDialog = null; 
	private Handler m_aHandler = null;
	/**
	 * Written by the progress thread and read by runnables posted to the UI thread.
	 */
	private int m_iProgressCount = 0;
	/**
	 * Loaded once in onCreate so the progress thread can build its text without going through
	 * resources.
	 */
	private String m_strProgressUpdatingMessage = null;
		
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    // The custom title feature must be requested before setContentView, and the title layout
	    // is applied after the content is set.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.settings_update_firmware);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		m_strProgressUpdatingMessage = getResources().getString(R.string.lbl_settings_fw_updating);
		
		setTitle();
		
		final String strTitle = getResources().getString(R.string.lbl_settings_fw_update_title);
		
		m_aProgressDialog = new ProgressDialog(this, 0);
		m_aProgressDialog.setTitle(strTitle);
		m_aProgressDialog.setCancelable(false);
	    
	    // Runs on the UI thread that created it, so worker threads only send codes and never touch
	    // the dialog directly. Progress steps dismiss and re-show the dialog to change its text,
	    // while result codes dismiss it and open a dialog through Utils.showMyDialog.
	    m_aHandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                case FW_INIT:
                	m_aProgressDialog.dismiss();
                	m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_initializing));
                	m_aProgressDialog.show();
                	// Starting an update also calls Utils.stopSearchingFromHttp before the worker
                	// queries the remote file.
                	Utils.stopSearchingFromHttp();
                    break;
                case FW_VALIDATING:
                	m_aProgressDialog.dismiss();
                	m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_validating));
                	m_aProgressDialog.show();
                    break;
                case FW_UPDATING:
                	m_aProgressDialog.dismiss();
                	m_aProgressDialog.setTitle(strTitle);
                	m_aProgressDialog.setMessage(m_strProgressUpdatingMessage);
                	m_aProgressDialog.show();
                    break;    
                case FW_NONE:
                	m_aProgressDialog.dismiss();
                	break;
                case FW_FILE_NOT_FOUND_REMOTE:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_not_found_on_storage), UpdateFirmwareActivity.this);
                	break;
                case FW_FILE_NOT_FOUND_LOCAL:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_not_found_on_local), UpdateFirmwareActivity.this);
                	break;
                case FW_SIZE_NOT_CORRECT:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_size_not_correct_on_storage), UpdateFirmwareActivity.this);
                	break;
                case FW_FORMAT_INVALID:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_is_invalid_on_storage), UpdateFirmwareActivity.this);
                	break;
                case FW_VALIDATING_FAILED:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_validating_failed), UpdateFirmwareActivity.this);
                	break;
                case FW_UPLOAD_COMPLETE:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_upload_complete), UpdateFirmwareActivity.this);
                	break;
                case FW_CONNECTION_ERROR:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_server_not_ready), UpdateFirmwareActivity.this);
                	break;
                case FW_INIT_ERROR:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_init_error), UpdateFirmwareActivity.this);
                	break;    
                case FW_FILE_READ_ERROR_LOCAL:
                	m_aProgressDialog.dismiss();
                	Utils.showMyDialog(strTitle, getResources().getString(R.string.dlg_settings_fw_update_read_error_on_local), UpdateFirmwareActivity.this);
                	break;
                    
                default:
                	m_aProgressDialog.dismiss();
                    break;
                }
                super.handleMessage(msg);
            }

        };
		
		Button btnStartFW = (Button)findViewById(R.id.btn_start_fw);
		btnStartFW.setOnClickListener(new View.OnClickListener() { 
			
    	  @Override  
		  public void onClick(View v) {				  
		  updateFirmware();
		  }
	  });
	}
		
	/**
	 * Entry point from the start button; if Utils.checkNetworkStatus returns false the flow never
	 * starts and no code is sent.
	 */
	private void updateFirmware() {
		if(!Utils.checkNetworkStatus(UpdateFirmwareActivity.this, true))
			return;
		
		updateFW_init();
	}

	private void updateFW_init() {
		m_aHandler.sendEmptyMessage(FW_INIT);
		// All network work runs off the UI thread, after a one-second wait that follows the
		// initializing message.
		new Thread(new Runnable(){
	    	@Override
	    	public void run() {
	    		try {
	    			Thread.sleep(1000);
	    			int iSize = Utils.getRemoteFileSizeFromHttp("fw.bin");
	    			// Bytes to mebibytes: 2,097,152 bytes gives 2.0, which passes; 1,200,000 gives
	    			// about 1.14, which is sent as FW_SIZE_NOT_CORRECT; any size under 1,048,576
	    			// bytes, including 0 or a negative result, is treated as the file being
	    			// absent.
	    			double dSizeMB = iSize / 1048576.0;
	    			if(dSizeMB < 1) 
	    				m_aHandler.sendEmptyMessage(FW_FILE_NOT_FOUND_REMOTE);
	    			else if(dSizeMB < 1.5 || dSizeMB > 3.5)	
	    				m_aHandler.sendEmptyMessage(FW_SIZE_NOT_CORRECT);	    			
	    			else {
	    				// Validation starts only after the download call returns on this same
	    				// thread, so the header check reads the finished file.
	    				Utils.downloadFile("fw.bin", null, 4096, -1, 0);	
	    				updateFW_validate();
	    			}	    			
	    		} catch (Exception ex) {
	    			// checkNetworkStatus shows its own message when the box is gone.
	    			m_aHandler.sendEmptyMessage(Utils.checkNetworkStatus(UpdateFirmwareActivity.this, true) ? FW_INIT_ERROR : FW_NONE);
	    			Utils.d(ex.getMessage(), ex);
	    		}
	    	}
		}).start();
	}	

	/**
	 * Reads as many leading bytes of the downloaded fw.bin as the tag has characters and compares
	 * them with the tag, ignoring case. Returns true only on a match; every failure sends its own
	 * result code first, so callers just stop on false.
	 */
	private boolean checkFW_Header() {	
		String strFWHeader = "w6cg";
    	StringBuilder strLocalPath = new StringBuilder();
    	strLocalPath.append(Utils.getWorkingDownloadDirString()).append("/").append("fw.bin");
        File aFile = null;   	    	
        InputStream aInput = null;
        byte[] buffer = new byte[strFWHeader.length()];
        boolean bResult = false;
        
        aFile = new File(strLocalPath.toString());
		try {
			aInput = new FileInputStream(aFile);
			
			// the downloaded image must start with the header tag
			aInput.read(buffer, 0, buffer.length);
			// The bytes are decoded with the platform default charset before the comparison.
			String strReadBuf = new String(buffer);
			
			if(strFWHeader.equalsIgnoreCase(strReadBuf))
				bResult = true;
			else
				m_aHandler.sendEmptyMessage(FW_FORMAT_INVALID);
									
		} catch (FileNotFoundException e) {
			Utils.d(e);
			m_aHandler.sendEmptyMessage(FW_FILE_NOT_FOUND_LOCAL);
		} catch (IOException e) {
			Utils.d(e);
			m_aHandler.sendEmptyMessage(FW_FILE_READ_ERROR_LOCAL);
		} finally {
			// aInput stays null when the open fails, so close is attempted only on a stream that
			// was opened.
			if(aInput != null) {
				try {
					aInput.close();
				} catch (IOException e) {
					Utils.d("IOException2:", e);
				}
			}
		}

        return bResult;
	}
	
	/**
	 * Shows the validating message, then on a new thread checks the header and calls
	 * Utils.updateFirmwareByHttpURL. A false return becomes FW_VALIDATING_FAILED, and only true
	 * moves on to the progress step. A failed header check sends nothing here because
	 * checkFW_Header has already sent its code.
	 */
	private void updateFW_validate() {
		m_aHandler.sendEmptyMessage(FW_VALIDATING);
		new Thread(new Runnable(){
	    	@Override
	    	public void run() {
	    		try {
	    			Thread.sleep(1000);
	    			if(checkFW_Header()) {
	    				if(!Utils.updateFirmwareByHttpURL())
	    					m_aHandler.sendEmptyMessage(FW_VALIDATING_FAILED);
	    				else
	    					updateFW_update();
	    			}
	    		} catch (Exception ex) {
	    			// Any exception here, including an interrupted sleep, is reported as a
	    			// connection error.
	    			m_aHandler.sendEmptyMessage(FW_CONNECTION_ERROR);
	    			Utils.d(ex.getMessage());
	    		}
	    	}
		}).start();
	}
	
	/**
	 * Shows the updating dialog and counts from 0 to 100, one step every 1.7 seconds, so a full
	 * run takes 170 seconds. Nothing in this loop reads from the device, so the percentage
	 * reflects elapsed time only.
	 */
	private void updateFW_update() {
		m_aHandler.sendEmptyMessage(FW_UPDATING);
		// Reset before the thread starts so that a second run counts from zero again.
		m_iProgressCount = 0;
		
		new Thread(new Runnable(){
	    	@Override
	    	public void run() {
	    		// simulated progress: one percent every 1.7 seconds
	            while (m_iProgressCount < 100) {
	                try {
	                    Thread.sleep(1700);
	                    m_iProgressCount++;
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                // Each text change is posted to the UI thread and reads the counter when it
	                // runs, so it shows the latest value rather than the value at posting time.
	                m_aHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	m_aProgressDialog.setMessage(m_strProgressUpdatingMessage + "\n" + m_iProgressCount + "%");
	                    }
	                });
	            }
	            
	            // Once the count reaches 100 the dialog is closed on the UI thread, with no result
	            // dialog on this path.
	            m_aHandler.post(new Runnable(){
	            	@Override
                    public void run() {
	            		m_aProgressDialog.dismiss();
	                }
	            });
	    	}
		}).start();
	}
	
	/**
	 * Fills the custom title bar: sets the settings title, hides the image and the refresh button,
	 * and shows a back button that finishes this activity.
	 */
	private void setTitle() {
		TextView tvTitle  = (TextView)findViewById(R.id.my_title);
	    tvTitle.setText(R.string.lbl_settings_title);
	        
	    ImageView iw = (ImageView)findViewById(R.id.title_image);
	    iw.setVisibility(View.INVISIBLE);
	    
	    Button btnRefresh = (Button)findViewById(R.id.btn_refresh);
	    btnRefresh.setVisibility(View.INVISIBLE);
	    
	    Button btnBack = (Button)findViewById(R.id.btn_back);
	    btnBack.setVisibility(View.VISIBLE);
	    btnBack.setOnClickListener(new View.OnClickListener() { 
	    	  @Override  
			  public void onClick(View v) {		  
				  finish();
	    	}
	    });
	}
}

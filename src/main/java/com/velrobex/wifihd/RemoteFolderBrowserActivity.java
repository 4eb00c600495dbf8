/*
 * Lets the user walk a remote folder tree, starting at the empty top path, and pick one folder,
 * which is passed to Utils.setSelectRemoteTargetPath before the activity finishes.
 * m_Current_Path_Name is the shared state: a row click replaces it, and back trims it by one
 * level. After each change the header text is redrawn and doScanFileDataTask refills the same list
 * and adapter. Back at the empty path opens a Yes/No dialog instead, and the OK button accepts the
 * current path at any depth.
 */
package com.velrobex.wifihd;

import static com.velrobex.wifihd.Utils.d;
import static com.velrobex.wifihd.Utils.doScanFileDataTask;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RemoteFolderBrowserActivity extends ListActivity {
	/**
	 * The adapter's backing list, also passed to each scan; onListItemClick indexes it by the
	 * clicked position, so it must stay the same list the adapter holds.
	 */
	private List<FileData> m_listFileData = null;
	private FileDataAdapter m_FileDataAdapter = null;
	/**
	 * Path below the root, "" at the top; the header shows it with a leading slash, so "" shows as
	 * "/".
	 */
	private String m_Current_Path_Name = null;
	
    @Override 
    protected void onResume() { 
        super.onResume(); 
        d();
        // Runs on every resume, after the same call in onCreate, so the title, buttons and path
        // text are bound again each time.
        setTitleBtnAndTabEventListener();
    } 

	@Override 
	protected void onDestroy() { 
		d();
		if( m_listFileData != null ) {
			m_listFileData.clear();
			m_listFileData = null;
		}
		if( m_FileDataAdapter != null ) {
			m_FileDataAdapter.clear();
			m_FileDataAdapter = null;
		}
		super.onDestroy(); 
		
	} 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and filled in after it, or
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.list_view_for_remote_browser);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_upload_file);
        
		// Initial m_Current_Path_Name
		m_Current_Path_Name = "";		
		
		// Create ListVeiw.          
		m_listFileData = new ArrayList<FileData>();
		m_FileDataAdapter = new FileDataAdapter(this, R.layout.list_view_detail, m_listFileData);
		setListAdapter(m_FileDataAdapter);

		doScanFileDataTask( this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name, false );	
        
        setTitleBtnAndTabEventListener();
    }
    
    @Override
    // Catches an event when user presses the big back button at bottom
    public void onBackPressed() {
    	// go up one directory if possible
    	doBackMenuAction();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The clicked row's FilePathName becomes the whole current path; trimOneLevelPath later
    	// cuts it at its slashes.
    	m_Current_Path_Name = m_listFileData.get(position).FilePathName;
    	d("#### m_Current_Path_Name=" + m_Current_Path_Name );
    	
    	setDirPathTextView();
    	
    	doScanFileDataTask( this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name, false );
    }

    private void setDirPathTextView() {
    	// Set the path displayed at the top of the list
    	TextView aTextView = (TextView) findViewById(R.id.txt_remote_browser_url);
    	aTextView.setText("/" + m_Current_Path_Name);	
    }    
    
    /**
     * Only called when the path is null or empty. Yes stores the current path and finishes, and No
     * just closes the dialog. It cannot be cancelled, so one of the two buttons must be chosen.
     */
    private void showExitOrMoveTopFolderDialog(){        
    	try {
    		AlertDialog.Builder aAlertDialogBuilder = new AlertDialog.Builder(this);
    	
    		aAlertDialogBuilder
    			.setMessage(getResources().getString(R.string.lbl_exit_the_remote_folder_selection))
    			.setCancelable(false)
    			.setPositiveButton(getResources().getString(R.string.lbl_yes),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,int id) {
    						Utils.setSelectRemoteTargetPath(m_Current_Path_Name);
    						dialog.cancel();
    						RemoteFolderBrowserActivity.this.finish();
    					}
    				})
    			.setNegativeButton(getResources().getString(R.string.lbl_no),new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,int id) {
    						dialog.cancel();
    					}
    				});
     
    			AlertDialog alert = aAlertDialogBuilder.create();
     
    			alert.show();
    	} catch (Exception aException) {
    		d(aException);
    	}
    }    
  
    private void setTitleBtnAndTabEventListener() {
    	// Set the main activity name at the top of the window
    	TextView aTextView = (TextView) findViewById(R.id.my_title);
    	aTextView.setText(R.string.lbl_file_upload_select_storage_folder_title);
    	
    	Button aButton = (Button) findViewById(R.id.btn_back);
    	// The title back button and the device back key both go through doBackMenuAction.
    	aButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				doBackMenuAction();
			}
    	});  
    	
    	aButton = (Button) findViewById(R.id.btn_ok);
    	aButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// OK accepts the current folder without asking, including the empty top path.
				Utils.setSelectRemoteTargetPath(m_Current_Path_Name);
				RemoteFolderBrowserActivity.this.finish();				
			}
    	});
    	
    	setDirPathTextView();
    }   
    
    /**
     * Drops one path level and keeps the trailing slash. For example, "a/b/" becomes "a/b" and
     * then "a/". From "a/", the next call gives "a" and then "", since lastIndexOf returns -1 and
     * -1 + 1 is 0. A name with no slash becomes "" directly.
     */
    private void trimOneLevelPath() {
    	if (m_Current_Path_Name.endsWith("/")) {
			m_Current_Path_Name = m_Current_Path_Name.substring(0, (m_Current_Path_Name.lastIndexOf("/")));
		}
		m_Current_Path_Name = m_Current_Path_Name.substring(0, (m_Current_Path_Name.lastIndexOf("/") + 1));
    }
    
	private void doBackMenuAction() {
		// if the current path is empty, ask whether to exit this activity
		if ((m_Current_Path_Name != null) && (m_Current_Path_Name.length() != 0)) {
            // Goes up one level and rescans; only at the top path does the exit dialog below
            // appear.
            trimOneLevelPath();
			
            d("####### After triming URL(current cache key) : " + m_Current_Path_Name );
	    	setDirPathTextView();	    	
    	    
	    	doScanFileDataTask( this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name, false );
		    		
		} else {
			showExitOrMoveTopFolderDialog();
		}
	}
}

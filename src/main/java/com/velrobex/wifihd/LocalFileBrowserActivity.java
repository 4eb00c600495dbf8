/*
 * Lets the user walk a local folder tree in a list and return one chosen path to the activity that
 * started it. The only navigation state is the relative path string, which starts empty for the
 * top level. A list click replaces it with the clicked entry's path, and the back key or title
 * back button trims it by one level. Each change updates the path label and rescans into the same
 * list and adapter. OK, or Yes in the exit dialog shown at the top level, returns the path as the
 * "LocalFile" extra with RESULT_OK and finishes.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LocalFileBrowserActivity extends ListActivity 
{
	/**
	 * Backing list owned by the adapter below; each scan refills it in place, so list positions
	 * map straight to adapter rows.
	 */
	private List<FileData> m_listFileData = null;
	private FileDataAdapter m_FileDataAdapter = null;
	/**
	 * Relative path of the folder being shown; empty means the top level. The label, every rescan
	 * and the returned result all read it.
	 */
	private String m_Current_Path_Name = "";
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Utils.d();
    	
    	setTitleBtnAndTabEventListener();
    }
    
	@Override
	protected void onDestroy()
	{
		Utils.d();
		
		if(m_listFileData != null)
		{
			m_listFileData.clear();
			m_listFileData = null;
		}
		
		if (m_FileDataAdapter != null)
		{
			m_FileDataAdapter.clear();
			m_FileDataAdapter = null;
		}
		
		super.onDestroy();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	// A window feature must be requested before setContentView adds content, and the custom
    	// title layout can only be set with setFeatureInt after that, so these three calls must
    	// stay in this order.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
    	setContentView(R.layout.list_view_for_remote_browser);
    	
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_upload_file);
    	
    	m_listFileData = new ArrayList<FileData>();
    	m_FileDataAdapter = new FileDataAdapter(this, R.layout.list_view_detail, m_listFileData);
        setListAdapter(m_FileDataAdapter);
        // The first scan runs with the empty path, so the list opens at the top level.
        Utils.doScanLocalFileData(this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name);
        setTitleBtnAndTabEventListener();
	}
    
    @Override
    public void onBackPressed()
    {
    	doBackMenuAction();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Whatever entry was tapped, its FilePathName becomes the new current path, which is then
		// shown and scanned.
		m_Current_Path_Name = m_listFileData.get(position).FilePathName;
		Utils.d("#### m_Current_Path_Name=" + m_Current_Path_Name);
		
		setDirPathTextView();
		
		Utils.doScanLocalFileData(this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name);
	}
	
	private void setDirPathTextView()
	{
		TextView txt_remote_browser_url = (TextView)findViewById(R.id.txt_remote_browser_url);
		// The leading slash makes the empty top-level path appear as "/", and "a/b" appear as
		// "/a/b".
		txt_remote_browser_url.setText("/" + m_Current_Path_Name);
	}
	
	private void showExitOrMoveTopFolderDialog()
	{
		try
		{
		  	AlertDialog.Builder builder = new AlertDialog.Builder(LocalFileBrowserActivity.this);
			builder.setMessage(getResources().getString(R.string.lbl_exit_the_local_file_selection))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.lbl_yes), new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   // This dialog is only reached when the path is null or empty, so Yes
			        	   // returns that empty value as the selection.
			        	   setResult();
			        	   dialog.cancel();
			        	   LocalFileBrowserActivity.this.finish();
			           }
			       })
			       .setNegativeButton(getResources().getString(R.string.lbl_no), new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} 
		catch(Exception e)
		{
			Utils.d(e);
		}
	}
    
    private void setTitleBtnAndTabEventListener()
    {
    	TextView txt_title = (TextView)findViewById(R.id.my_title);
        txt_title.setText(R.string.lbl_file_upload_select_local_file_title);
		
		Button btnBack = (Button)findViewById(R.id.btn_back);
	    btnBack.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	LocalFileBrowserActivity.this.doBackMenuAction();
	        }
	    });
	    
	    Button btnOK = (Button)findViewById(R.id.btn_ok);
	    btnOK.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	// OK returns whatever path is current, whether it is a folder just opened or the
	        	// empty top level.
	        	LocalFileBrowserActivity.this.setResult();
	        	LocalFileBrowserActivity.this.finish(); 
	        }
	    });
	    
	    setDirPathTextView();
    }
    
    private void setResult()
    {
    	Intent intent = new Intent();
    	intent.putExtra("LocalFile", m_Current_Path_Name);
    	LocalFileBrowserActivity.this.setResult(Activity.RESULT_OK, intent);
    }
    
    private void trimOneLevelPath()
    {
    	// Drops one trailing slash first, so a folder path loses its own last segment. For
    	// example, "a/b/" becomes "a/b", then "a/". A path with no slash, such as "a", becomes "".
    	if(m_Current_Path_Name.endsWith("/")){
    		m_Current_Path_Name = m_Current_Path_Name.substring(0, m_Current_Path_Name.lastIndexOf("/"));
   		}
    	
    	m_Current_Path_Name = m_Current_Path_Name.substring(0, m_Current_Path_Name.lastIndexOf("/") + 1);
    }
    
    private void doBackMenuAction()
    {
    	// At the top level, back asks whether to leave. Anywhere else it moves up one level and
    	// rescans instead of closing the activity.
    	if(m_Current_Path_Name == null || m_Current_Path_Name.length() == 0)
		{
    		showExitOrMoveTopFolderDialog();
    	}
    	else
    	{
    		trimOneLevelPath();
    		Utils.d("####### After triming URL(current cache key) : " + m_Current_Path_Name);
    		setDirPathTextView();
    		Utils.doScanLocalFileData(this, m_FileDataAdapter, m_listFileData, m_Current_Path_Name);
    	}
    }

}

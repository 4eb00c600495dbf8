/*
 * Lists document files in a tab of a parent activity and opens a file when its row is tapped. The
 * list and the adapter share one ArrayList, which Utils.doScanFileDataTask is given to fill. The
 * title, icon, refresh and upload controls belong to the parent window and are shared among tabs.
 * Their listeners are therefore set again in onCreate and on every resume, and each listener acts
 * only while the document tab is current.
 */
package com.velrobex.wifihd;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DocActivity extends ListActivity
{
	/**
	 * Filled through the scan task and read by onListItemClick to find the path of a tapped row.
	 */
	private List<FileData> m_listFileData = null; //only pointer
	private FileDataAdapter m_FileDataAdapter = null;
	
    @Override
    protected void onResume() {
    	super.onResume();
    	Utils.d();
    	setTitleAndButtonEventListener();
    	Utils.showPageInfo(DocActivity.this, m_FileDataAdapter);
    }

	@Override
	protected void onDestroy() {
		Utils.d();
		if(m_listFileData != null) {
			m_listFileData.clear();
		}

		if(m_FileDataAdapter != null) {
			m_FileDataAdapter.clear();
		}
		Utils.clearAll();

		super.onDestroy();
		System.runFinalizersOnExit(true);
		System.exit(0);
	    android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        setTitleAndButtonEventListener();

        m_listFileData = new ArrayList<FileData>();
        // The adapter wraps the still-empty list, so rows appear as the list is filled.
        m_FileDataAdapter = new FileDataAdapter(DocActivity.this, R.layout.list_view_detail, m_listFileData);
		setListAdapter(m_FileDataAdapter);
		
		//Scan Doc
		Utils.doScanFileDataTask(DocActivity.this, m_FileDataAdapter, m_listFileData, null, true);
    }
    
    @Override
    public void onBackPressed()
    {
    	Utils.showExitDialog(this);
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Taps are ignored while the parent reports its drawer open; otherwise the tapped row's
    	// path goes to Utils.openFile.
    	if(((WiFi_HDActivity)getParent()).isDrawerOpen()) {
    		Utils.d("######  Audio drawer is Open !! ");
    	} else {
    		Utils.d("######(ps=" + position + ") File=" + m_listFileData.get(position).FilePathName);
    		Utils.openFile(m_listFileData.get(position).FilePathName, DocActivity.this);
    	}
    }
    
    private void setTitleAndButtonEventListener()
    {
    	((TextView)getParent().findViewById(R.id.my_title)).setText(R.string.lbl_doc_title);
		((ImageView)getParent().findViewById(R.id.title_image)).setImageResource(R.drawable.icon_doc_01);

		//tab host of the parent activity
		final TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
		// setOnClickListener replaces any listener another tab set on this shared button, so the
		// tab that set up last owns it.
		Button btnClick = (Button) getParent().findViewById(R.id.btn_refresh);
		btnClick.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Utils.d("###### current tab view id=" + tabHost.getCurrentTab() + ", tag=" +tabHost.getCurrentTabTag());
				// The tag check stops this listener from rescanning documents while another tab is
				// current.
				if(tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_doc_title))) {
					//Scan Doc
					Utils.doScanFileDataTask(DocActivity.this, m_FileDataAdapter, m_listFileData, null, true);
				}
			}
        });

		btnClick = (Button) getParent().findViewById(R.id.btn_upload);
		btnClick.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if(tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_doc_title))) {
					Utils.d("###### Enter upload click !!!");
		        	Intent aIntent = new Intent(DocActivity.this, UploadFileActivity.class);
		        	// The upload screen receives "Doc" under the CallerName key.
		        	aIntent.putExtra("CallerName", "Doc");
		        	startActivity(aIntent);
				}
			}
        });
		
		Utils.enableUploadButton(this, true);
		Utils.disableLeftTopButton(this);
    }
}

/*
 * Shows the photo tab of a parent activity as a grid of FileData entries backed by PhotoAdapter.
 * onCreate sets up an empty list and adapter. onResume points the parent's shared title bar and
 * buttons at this tab and starts the Utils scan task that fills the list. onPause and onDestroy
 * stop the image download task. A grid click opens FullImageActivity at that position or loads the
 * single image into the cell, depending on the cell's tag.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdapterView.OnItemClickListener {

	private List<FileData> m_listFileData = null;
	private PhotoAdapter m_PhotoAdapter = null;
	private GridView m_GridView = null;

	@Override
	protected void onResume(){
		super.onResume();
		Utils.d();
        // The title and the refresh and upload buttons belong to the parent. Setting their
        // listeners on every resume makes them act for this tab again.
        setTitleAndEventListener();
        Utils.doScanFileDataTask(this, m_PhotoAdapter, m_listFileData, null, false);		
	}
	
	@Override
	protected void onPause(){
		Utils.d();
		Utils.stopDownloadAndCacheImageFromListTask();
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
		Utils.d();
		Utils.stopDownloadAndCacheImageFromListTask();
		// Destroying this activity ends the whole process after the lists and caches are cleared,
		// so no app state survives it.
		if (m_listFileData != null)
		    m_listFileData.clear();
		if (m_PhotoAdapter != null)
			m_PhotoAdapter.clear();
		Utils.clearAll();
		super.onDestroy();
        System.runFinalizersOnExit(true);
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());	        
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_layout);
        setTitleAndEventListener();
		m_listFileData = new ArrayList<FileData>();       
		m_GridView = (GridView) findViewById(R.id.grid_view);
        m_PhotoAdapter = new PhotoAdapter(this, 0, m_listFileData);
        m_GridView.setAdapter(m_PhotoAdapter);
        m_GridView.setOnItemClickListener(this);
    }
		
	@Override
    public void onBackPressed() {
		Utils.showExitDialog(this);
    }
		
	public void onItemClick(@SuppressWarnings("unused") AdapterView<?> l, View v, int position, long id) {
		//---------------------------------------------------------
		//  Check the left Music view status
		//---------------------------------------------------------
        if (((WiFi_HDActivity) getParent()).isDrawerOpen()){
        	Utils.d("######  Audio drawer is Open !! ");
        }					
        else{
        	// This list is registered as the current one, so the index lookup below and
        	// FullImageActivity both resolve positions against it.
        	Utils.setCurrentFileDataList(m_listFileData);
        	String strFilePathName = Utils.getCurrentFilePathNameByIndex(position);
        	if (strFilePathName != null){
			    // String.valueOf turns a null tag into "null", so an untagged cell takes the
			    // single-image branch instead of throwing.
			    if (String.valueOf(v.getTag()).equalsIgnoreCase("B")){
         	       Utils.d( "@@@@@@@@ iDataPosition="+position+", file="+ strFilePathName);
	        	   //-------------------------------------------------------------------
	        	   // Go to FullImageActivity, which will get Full Image List from 
	        	   // FileDataList
	        	   //-------------------------------------------------------------------
			       Intent pic_frame_intent = new Intent(PhotoActivity.this, FullImageActivity.class);
			       pic_frame_intent.putExtra("position", position);
			       startActivity(pic_frame_intent);
			    }
			    else{
			    	Utils.d("View No Tag, so load the single image="+strFilePathName);
			    	// The image is loaded into the tapped cell itself, and the adapter is then
			    	// told to redraw.
			    	Utils.doLoadSingleImageTask(strFilePathName, false, this, (ImageView) v);
			    	m_PhotoAdapter.notifyDataSetChanged();
			    }
        	}
        }
	}
	
	/**
	 * This is called from both onCreate and onResume, and it requires getParent() to be non-null.
	 * The TabHost is captured so that the button handlers check which tab is current when they are
	 * clicked.
	 */
	private void setTitleAndEventListener(){
		((TextView) getParent().findViewById(R.id.my_title)).setText(R.string.lbl_photo_title);
        ((ImageView) getParent().findViewById(R.id.title_image)).setImageResource(R.drawable.icon_photo_01);
		final TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
		((Button) getParent().findViewById(R.id.btn_back)).setVisibility(View.INVISIBLE);
        Button aRefreshBtn = (Button) getParent().findViewById(R.id.btn_refresh);
        aRefreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") View v) { 
		    	Utils.d("###### current tab view id="+tabHost.getCurrentTab()+", tag="+tabHost.getCurrentTabTag());
				// A refresh runs only while the current tab tag contains the photo title string,
				// so the shared button does nothing for other tabs.
				if (tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_photo_title))){
				    Utils.d( "@@@@@@@@ m_listFileData.size()="+m_listFileData.size());
				    Utils.doScanFileDataTask(PhotoActivity.this, m_PhotoAdapter, m_listFileData, null, true);
				}			
			}
		});
        Button aUploadBtn = (Button) getParent().findViewById(R.id.btn_upload);
        aUploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") View v) {
				if (!tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_photo_title)))
					return;
				// An upload needs the photo tab to be current and the network check to pass.
				// UploadFileActivity is told through the CallerName extra that the request came
				// from Photo.
				if (!Utils.checkNetworkStatus(PhotoActivity.this, false))
					return;
				Utils.d("###### Enter upload click !!!");
				Intent intent = new Intent(PhotoActivity.this, UploadFileActivity.class);
				intent.putExtra("CallerName", "Photo");
				startActivity(intent);
			}
		});
        Utils.enableUploadButton(this, true);
	}
}

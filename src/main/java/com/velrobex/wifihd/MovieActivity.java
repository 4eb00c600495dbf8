/*
 * Shows the movie list as one tab inside a WiFi_HDActivity host, whose title bar, refresh and
 * upload buttons are shared with the other tabs. On create and on each resume, it takes over the
 * shared title and rebinds those buttons to its own list. A list tap pauses the host's playback
 * and plays the chosen video, unless the host's drawer is open. Destroying the activity clears its
 * data and ends the whole process.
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

public class MovieActivity extends ListActivity 
{
	private List<FileData> m_listFileData = null;
	private FileDataAdapter m_FileDataAdapter = null;
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Utils.d();
    	
    	// The shared buttons keep whichever listener the last resumed tab set, so they must be
    	// rebound each time this tab comes back.
    	setTitleButtonEventListener();
    	
    	Utils.showPageInfo(this, m_FileDataAdapter);
    }
    
	@Override
	protected void onDestroy()
	{
		Utils.d();
		
		if(m_listFileData != null)
		{
			m_listFileData.clear();
		}
		
		if (m_FileDataAdapter != null)
		{
			m_FileDataAdapter.clear();
		}
		
		Utils.clearAll();
		
		super.onDestroy();
		// Runs finalizers on exit, then ends the process, so destroying this tab shuts down every
		// other tab with it.
		System.runFinalizersOnExit(true);
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.list_view);
    	setTitleButtonEventListener();
    	
    	m_listFileData = new ArrayList<FileData>();
    	m_FileDataAdapter = new FileDataAdapter(this, R.layout.list_view_detail, m_listFileData);
        setListAdapter(m_FileDataAdapter);
        Utils.doScanFileDataTask(this, m_FileDataAdapter, m_listFileData, null, true);
	}
    
    @Override
    public void onBackPressed()
    {
    	Utils.showExitDialog(this);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// While the host's drawer is open, a tap on a row is only logged and plays nothing.
		if(((WiFi_HDActivity)getParent()).isDrawerOpen()){
			Utils.d("######  Audio drawer is Open !! ");
		}else{
			((WiFi_HDActivity)getParent()).pausePlay();
			Utils.playVideo(m_listFileData, position, this);
		}
	}
	
    private void setTitleButtonEventListener()
    {
    	// The title views and buttons live in the host's layout, so they are looked up through
    	// getParent(), not in this tab's content view.
    	TextView txt_title = (TextView)getParent().findViewById(R.id.my_title);
        txt_title.setText(R.string.lbl_movie_title);
        
        ImageView img_title = (ImageView)getParent().findViewById(R.id.title_image);
        img_title.setImageResource(R.drawable.icon_movie_01);
        
        final TabHost tabHost = (TabHost)getParent().findViewById(android.R.id.tabhost);
		Button btnRefresh = (Button)getParent().findViewById(R.id.btn_refresh);
	    btnRefresh.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	Utils.d("###### current tab view id=" + tabHost.getCurrentTab() + ", tag=" + tabHost.getCurrentTabTag());
	        	// The refresh button is shared by all tabs, so it only rescans when the current
	        	// tab tag contains the movie title.
	        	if(tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_movie_title)))
	        	{
	        		Utils.doScanFileDataTask(MovieActivity.this, m_FileDataAdapter, m_listFileData, null, true);
	        	}
	        }
	    });
	    
	    Button btnUpload = (Button)getParent().findViewById(R.id.btn_upload);
	    btnUpload.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	if(tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_movie_title)))
	        	{
	        		Utils.d("###### Enter upload click !!!");
	        		Intent intent = new Intent(MovieActivity.this, UploadFileActivity.class);
	        		// "CallerName" tells UploadFileActivity that the request came from the movie
	        		// tab.
	        		intent.putExtra("CallerName", "Movie");
	        		startActivity(intent);
	        	}
	        }
	    });
	    
	    // The upload button shows on this tab; the music tab hides it.
	    Utils.enableUploadButton(this, true);
	    Utils.disableLeftTopButton(this);
    }

}

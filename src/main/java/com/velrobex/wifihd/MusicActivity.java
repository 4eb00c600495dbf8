/*
 * Shows the music list as one tab inside a WiFi_HDActivity host, sharing its title bar and refresh
 * button with the other tabs. Each create and resume retitles the bar, rebinds refresh to this
 * list and hides the upload button. A row tap passes the whole list to Utils and asks the host to
 * start playing at that position, unless the host's drawer is open. Destroying the activity clears
 * its data and ends the process.
 */
package com.velrobex.wifihd;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends ListActivity 
{
	private List<FileData> m_listFileData = null;
	private FileDataAdapter m_FileDataAdapter = null;
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Utils.d();
    	
    	// Rebinding on every resume takes the shared buttons back from whichever tab set them
    	// last.
    	setTitleAndButtonEventListener();
    	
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
		// Runs finalizers on exit, then ends the process, so closing this tab stops the whole app,
		// including any audio playing.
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
		// With the host's drawer open, the tap is only logged and playback is left alone.
		if(((WiFi_HDActivity)getParent()).isDrawerOpen()){
			Utils.d("######  Audio drawer is Open !! ");
		}else{
			// Registers the list before startPlay so the host can resolve the position against
			// these same entries.
			Utils.setCurrentAudioFileDataList(m_listFileData);
			boolean isPlayAudioOK = ((WiFi_HDActivity)getParent()).startPlay(position);
			Utils.d("@@@ isPlayAudioOK=" + isPlayAudioOK);
		}
	}
	
    private void setTitleAndButtonEventListener()
    {
    	TextView txt_title = (TextView)getParent().findViewById(R.id.my_title);
        txt_title.setText(R.string.lbl_music_title);
        
        ImageView img_title = (ImageView)getParent().findViewById(R.id.title_image);
        img_title.setImageResource(R.drawable.icon_music_01);
        
        final TabHost tabHost = (TabHost)getParent().findViewById(android.R.id.tabhost);
		Button btnRefresh = (Button)getParent().findViewById(R.id.btn_refresh);
	    btnRefresh.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	Utils.d("###### current tab view id=" + tabHost.getCurrentTab() + ", tag=" + tabHost.getCurrentTabTag());
	        	// Refresh acts only while the current tab tag contains the music title, since the
	        	// other tabs share this button.
	        	if(tabHost.getCurrentTabTag().contains(getResources().getString(R.string.lbl_music_title)))
	        	{
	        		Utils.doScanFileDataTask(MusicActivity.this, m_FileDataAdapter, m_listFileData, null, true);
	        	}
	        }
	    });
	    
	    //hide upload button
	    Utils.enableUploadButton(this, false);
	    Utils.disableLeftTopButton(this);
    }

}

/*
 * Shows a remote file listing inside a tabbed parent activity, which must be a WiFi_HDActivity
 * that owns the title bar, the tab host and the back and refresh buttons. The shared state is
 * m_strCurrentFolderPath, where an empty string means the top-level share page. Tapping a folder,
 * pressing back, tapping the tab and pressing refresh each change or reuse that path and pass it
 * to Utils.doScanFileDataTask, which fills m_listFileData behind the adapter. Tapping an audio,
 * video or image file plays it within a list of same-type entries. Any other file is opened only
 * after a confirm dialog, with a second confirmation above 30 MB.
 */
package com.velrobex.wifihd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends ListActivity 
{
	/**
	 * An empty string means the top-level listing; otherwise it holds the FilePathName of the
	 * folder being shown, which doBackMenuAction trims one level at a time.
	 */
	private String 					m_strCurrentFolderPath 	= "";
	/**
	 * This is the same list instance the adapter wraps, so list positions match the row positions
	 * passed to onListItemClick.
	 */
	private List<FileData> 			m_listFileData 			= null;	
	private FileDataAdapter 		m_FileDataAdapter 		= null;
    
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		Utils.d();
		
		// The title and the parent's shared back and refresh buttons are bound to this activity
		// again each time it comes to the front.
		this.setTitleBtnAndTabEventListener();
		
		Utils.showPageInfo(this, this.m_FileDataAdapter);
	}		
	
	@Override
	protected void onDestroy() 
	{	
		Utils.d(); 
		
		// Both the list and the adapter are emptied before Utils.clearAll and the process exit
		// below.
		if (this.m_listFileData != null) this.m_listFileData.clear(); 
		if (this.m_FileDataAdapter != null) this.m_FileDataAdapter.clear();		

		Utils.clearAll();
		
		super.onDestroy();
		
		// Terminate the whole process when the browser closes.
		System.runFinalizersOnExit(true);
		System.exit(0);
		Process.killProcess(Process.myPid());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		this.setContentView(R.layout.list_view);
		
		// The adapter is built over this list so that scans filling the list appear through the
		// adapter.
		this.m_listFileData = new ArrayList<FileData>();
		this.m_FileDataAdapter = new FileDataAdapter(this, R.layout.list_view_detail, this.m_listFileData);
		this.setListAdapter(this.m_FileDataAdapter);   
				
		// The first scan uses the empty path, so the top-level listing loads. The last argument is
		// true here and on refresh and tab reset, and false when entering or leaving a folder.
		Utils.doScanFileDataTask(this, this.m_FileDataAdapter, this.m_listFileData, this.m_strCurrentFolderPath, true);		
    	
		this.setTitleBtnAndTabEventListener();		
	}	
	
	
	@Override
	public void onBackPressed() 
	{
		this.doBackMenuAction();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{		
		// Taps are ignored while the parent's audio drawer is open.
		if (((WiFi_HDActivity) getParent()).isDrawerOpen())
		{
			Utils.d("######  Audio drawer is Open !! ");			
		}else{						
			FileData aSelectRemoteFile = this.m_listFileData.get(position);
			Utils.d("@@@@@ aSelectRemoteFile.FilePathName=" + aSelectRemoteFile.FilePathName);
			
			if (aSelectRemoteFile.FileType != Utils.TYPE_FOLDER)
			{	
				String strFileName = Utils.getShortNameFromURL(aSelectRemoteFile.FilePathName);
				if (Utils.isAudio(strFileName, true) || Utils.isVideo(strFileName, false) || Utils.isImage(strFileName, true))
				{
					setCurrentListAndPlay(aSelectRemoteFile);
				}else{		
					this.showDownloadToOpenDialog(this.getResources().getString(R.string.dlg_browser_not_on_line_support_desc1) + strFileName +
										    this.getResources().getString(R.string.dlg_browser_not_on_line_support_desc2), 
										    aSelectRemoteFile);
				}	
			
			}else{	
				// Entering a folder makes its FilePathName the current path. The settings button
				// is enabled only at the top level.
				this.m_strCurrentFolderPath = aSelectRemoteFile.FilePathName;
				Utils.d("@@@@@ m_strCurrentFolderPath=" + this.m_strCurrentFolderPath); 
				
				Utils.enableSettingButton(this, false);
				
				Utils.doScanFileDataTask(this, this.m_FileDataAdapter, this.m_listFileData, this.m_strCurrentFolderPath,
										 false);
			}	
		}
	}
	
		
	private void setCurrentListAndPlay(FileData aSelectRemoteFile)
	{
		// This stays -1 if no entry in the sub-list matches the tapped path.
		int iCurrentListIndex = -1;
		
		if (aSelectRemoteFile != null)
		{			
			int iFileType = aSelectRemoteFile.FileType;
			
			if (iFileType == Utils.TYPE_VIDEO || iFileType == Utils.TYPE_AUDIO ||
				iFileType == Utils.TYPE_PICTURE)
			{
				// The sub-list keeps list order and holds only entries of the tapped type, so the
				// index is relative to it. For example, with [folder, a.mp3, b.jpg, c.mp3],
				// tapping c.mp3 gives [a.mp3, c.mp3] and index 1.
				List<FileData> aRemoteFileList = new ArrayList<FileData>();
								
				for (FileData aRemoteFileData : this.m_listFileData)
				{
					if (Utils.TYPE_VIDEO == iFileType && Utils.TYPE_VIDEO == aRemoteFileData.FileType)
					{
						aRemoteFileList.add(aRemoteFileData);
					}else if (Utils.TYPE_AUDIO == iFileType && Utils.TYPE_AUDIO == aRemoteFileData.FileType)
					{	 					
						aRemoteFileList.add(aRemoteFileData);
						
					}else if (Utils.TYPE_PICTURE == iFileType && Utils.TYPE_PICTURE == aRemoteFileData.FileType)
					{
						aRemoteFileList.add(aRemoteFileData);
					}
				}
				
				for (int i=0; i<aRemoteFileList.size(); i++)
				{	
					// Paths are compared case-insensitively.
					if (aRemoteFileList.get(i).FilePathName.equalsIgnoreCase(aSelectRemoteFile.FilePathName))
					{
						iCurrentListIndex = i;
						break;
					}
				}
				
				if (Utils.TYPE_VIDEO == iFileType)
				{
					((WiFi_HDActivity)this.getParent()).pausePlay();	
					
					// The parent's audio is paused before video playback is handed the sub-list.
					Utils.playVideo(aRemoteFileList, iCurrentListIndex, this);
	
				}else if (Utils.TYPE_AUDIO == iFileType)
				{	 	
					// The audio list is stored in Utils before the parent starts playing from the
					// index.
					Utils.setCurrentAudioFileDataList(aRemoteFileList);			
					boolean isPlayAudioOK = ((WiFi_HDActivity)this.getParent()).startPlay(iCurrentListIndex);	
					
					Utils.d("@@@ isPlayAudioOK=" + isPlayAudioOK);
					
				}else if (Utils.TYPE_PICTURE == iFileType)
				{
					Utils.setCurrentFileDataList(aRemoteFileList);

					//--------------------- Start FullImageActivity. ---------------------//
					Intent i = new Intent(this, FullImageActivity.class);
					// FullImageActivity receives only the index; the list itself is stored in
					// Utils just above.
					i.putExtra("position", iCurrentListIndex);
					startActivity(i);
				}
			}			
		}	
	}
	
	private void showDownloadToOpenDialog(String strMessage, final FileData aRemoteFileData)
	{		
		try
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(strMessage)
					.setCancelable(false)
					.setPositiveButton(this.getResources().getString(R.string.lbl_yes), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{   
				            dialog.cancel();
							
				            // Integer division by 1000 truncates. For example, 30999 KB gives 30
				            // and opens directly, while 31000 KB gives 31 and asks again.
				            int iFileSizeMB = (int) (aRemoteFileData.FileSizeKB / 1000);
				            
				            if (iFileSizeMB > 30)
				            {
				            	showBigFileDownloadDialog(getResources().getString(R.string.dlg_browser_sure_to_download_big_file) + " (" + iFileSizeMB + "MB)", aRemoteFileData);
				            }else{				            	
				            	Utils.openFile(aRemoteFileData.FilePathName, BrowserActivity.this);
				            }
				            				            
						}
					})
					.setNegativeButton(this.getResources().getString(R.string.lbl_no), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();

		}catch (Exception e)
		{
			Utils.d(e);
		}		
	}
	
	private void showBigFileDownloadDialog(String strMessage, final FileData aRemoteFileData)
	{		
		try
		{	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(strMessage)
					.setCancelable(false)
					.setPositiveButton(this.getResources().getString(R.string.lbl_yes), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{   
				            dialog.cancel();
							
				            Utils.openFile(aRemoteFileData.FilePathName, BrowserActivity.this);				            
				            				            
						}
					})
					.setNegativeButton(this.getResources().getString(R.string.lbl_no), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();

		}catch (Exception e)
		{
			Utils.d(e);
		}		
	}
	
	
	private void setTitleBtnAndTabEventListener()
	{
		//----------- Set title ----------//
    	TextView mytitletext = (TextView) this.getParent().findViewById(R.id.my_title);
    	// The title and icon are set on the parent's title bar, not on this activity's own views.
    	mytitletext.setText(R.string.lbl_browser_title);
    	
    	ImageView iw = (ImageView) this.getParent().findViewById(R.id.title_image);
    	iw.setImageResource(R.drawable.icon_browser_01);
    	
    	//------------------ Handle the onTap event for ListActivity using TabHost ------------------//
    	final TabHost tabHost = (TabHost) this.getParent().findViewById(android.R.id.tabhost);  
		// The listener is attached to the widget of the currently selected tab. Returning false
		// lets the tab host still handle the touch.
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setOnTouchListener(new View.OnTouchListener() 
		{			
			@Override
	    	public boolean onTouch(View v, MotionEvent event) 
			{	
				// This runs for every touch event, not only on release.
				Utils.enableSettingButton(BrowserActivity.this, true);
				
				if(MotionEvent.ACTION_UP == event.getAction())
				{
					// On release inside a folder, the view resets to the top level and rescans; at
					// the top level nothing is rescanned.
					if (m_strCurrentFolderPath.length() > 0)
					{
						m_strCurrentFolderPath = "";	
						Utils.doScanFileDataTask(BrowserActivity.this, m_FileDataAdapter, m_listFileData, m_strCurrentFolderPath, true);
					}					
				}
	    		
				return false;
	    	}
		});

		//----------------- Set back button event listener. -------------------//
		Button btnBack = (Button) this.getParent().findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				Utils.d("###### current tab view id=" + tabHost.getCurrentTab() + ", tag=" + tabHost.getCurrentTabTag());

				// The buttons belong to the parent, so they act here only while tab 0 is current.
				if(tabHost.getCurrentTab() == 0)
				{ 		
					Utils.d("######### Enter the Browser back menu action");					
					doBackMenuAction();				
				}
			}
		});
		
		//----------------- Set refresh button event listener. -------------------//
		Button btnRefresh = (Button) this.getParent().findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				Utils.d("###### current tab view id=" + tabHost.getCurrentTab() + ", tag=" + tabHost.getCurrentTabTag());

				if(tabHost.getCurrentTab() == 0)
				{ 		
					Utils.d("######### Enter the Browser refresh");										
					Utils.doScanFileDataTask(BrowserActivity.this, m_FileDataAdapter, m_listFileData, m_strCurrentFolderPath, true);				
				}
			}
		});
		
		// The upload button is always disabled on this page. Settings is enabled only when the
		// listing is at the top level.
		Utils.enableUploadButton(this, false);
		if (this.m_strCurrentFolderPath.length() == 0)
		{
			Utils.enableSettingButton(this, true);
		}		
	}
	
	
	private void doBackMenuAction()
	{
		// At the top level, back offers to exit instead of navigating.
		if (this.m_strCurrentFolderPath == null || this.m_strCurrentFolderPath.length() == 0)
		{
			Utils.showExitDialog(this);
			return;
		}
			
		
		// ex: "http://192.168.11.1:88/mnt/sda/a/b/c/" ==> "http://192.168.11.1:88/mnt/sda/a/b/"
		if (this.m_strCurrentFolderPath.endsWith("/"))
		{
			this.m_strCurrentFolderPath = this.m_strCurrentFolderPath.substring(0, this.m_strCurrentFolderPath.lastIndexOf("/"));
		}
		this.m_strCurrentFolderPath = this.m_strCurrentFolderPath.substring(0, this.m_strCurrentFolderPath.lastIndexOf("/")+1);
		
		if (this.m_strCurrentFolderPath.length() == 0)  //Go to file share page !!
		{
			Utils.enableSettingButton(this, true);
		}else{
			Utils.enableSettingButton(this, false);
		}
		
		Utils.d("####### After triming URL(current cache key) : " + this.m_strCurrentFolderPath);
		
		// The listing is rescanned for the parent path.
		Utils.doScanFileDataTask(this, this.m_FileDataAdapter, this.m_listFileData, this.m_strCurrentFolderPath, false);	
	}
}

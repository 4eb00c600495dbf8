/*
 * Hosts the app's main tabbed screen: five tabs, each running its own activity, plus one
 * MyAudioPlayer that other code reaches through the public wrappers. At creation it shows an about
 * dialog with the app version, and a handler cancels it two seconds after onPostCreate. Every
 * wrapper checks whether the player exists and returns a fixed fallback when it does not.
 * Destroying this activity releases the player, calls Utils.clearAll and then ends the whole
 * process.
 */
package com.velrobex.wifihd;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class WiFi_HDActivity extends TabActivity 
{	
	/**
	 * Set in showTitleImage and cancelled by the delayed task in onPostCreate.
	 */
	private AlertDialog m_AlertDialog = null;	
	private MyAudioPlayer m_aMyAudioPlayer = null;

	@Override
	protected void onDestroy() 
	{
		// Released before Utils.clearAll and super.onDestroy run.
		if( m_aMyAudioPlayer!=null )
			m_aMyAudioPlayer.onDestroy();
		
		Utils.clearAll();  
    super.onDestroy();
		
		//Force the whole process to terminate.
		System.runFinalizersOnExit(true); 
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());		
	}

	public void onCreate(Bundle savedInstanceState) 
	{		
		// Called before super.onCreate, ahead of any tab activity being created.
		Utils.setPolicy(); 
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; setFeatureInt then installs the
		// custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		((TextView)findViewById(R.id.my_title)).setText(R.string.lbl_browser_title);
    
		// onCreate runs on the UI thread, so runOnUiThread inside showTitleImage runs at once and
		// m_AlertDialog is set before onPostCreate schedules its cancel.
		showTitleImage();
       
		TabHost tabHost = getTabHost();
		Resources res = this.getResources();

		//Browser Tab
		TabHost.TabSpec airHDSpec = tabHost.newTabSpec(res.getString(R.string.lbl_browser_title));
		airHDSpec.setIndicator(res.getString(R.string.lbl_browser_title), res.getDrawable(R.anim.icon_browser_tab));
		Intent airHDIntent = new Intent(this, BrowserActivity.class);
		airHDSpec.setContent(airHDIntent);

		//Photo Tab
		TabHost.TabSpec photoSpec = tabHost.newTabSpec(res.getString(R.string.lbl_photo_title));
		photoSpec.setIndicator(res.getString(R.string.lbl_photo_title), res.getDrawable(R.anim.icon_photo_tab));
		Intent photoIntent = new Intent(this, PhotoActivity.class);
		photoSpec.setContent(photoIntent);

		//Movie Tab
		TabHost.TabSpec movieSpec = tabHost.newTabSpec(res.getString(R.string.lbl_movie_title));			
		movieSpec.setIndicator(res.getString(R.string.lbl_movie_title), res.getDrawable(R.anim.icon_movie_tab));
		Intent movieIntent = new Intent(this, MovieActivity.class);
		movieSpec.setContent(movieIntent);

		//Music Tab
		TabHost.TabSpec musicSpec = tabHost.newTabSpec(res.getString(R.string.lbl_music_title));
		musicSpec.setIndicator(res.getString(R.string.lbl_music_title), res.getDrawable(R.anim.icon_music_tab));
		Intent musicIntent = new Intent(this, MusicActivity.class);
		musicSpec.setContent(musicIntent);

		//Doc Tab
		TabHost.TabSpec docSpec = tabHost.newTabSpec(res.getString(R.string.lbl_doc_title));
		docSpec.setIndicator(res.getString(R.string.lbl_doc_title), res.getDrawable(R.anim.icon_doc_tab));
		Intent docIntent = new Intent(this, DocActivity.class);
		docSpec.setContent(docIntent);
		
		// Tabs appear in the order they are added, and the browser tab, added first, is the one
		// shown at start.
		tabHost.addTab(airHDSpec);
		tabHost.addTab(photoSpec);
		tabHost.addTab(movieSpec);
		tabHost.addTab(musicSpec);
		tabHost.addTab(docSpec);
		
		// Until this line runs, the player wrappers below return their fallback values.
		m_aMyAudioPlayer = new MyAudioPlayer(this);
		m_aMyAudioPlayer.onCreate();
    
		setSettingsEventListener();
	}  
  
	//Auto dismiss the about dialog after a short delay.
	@Override
	protected void onPostCreate( Bundle bundle )
	{
		super.onPostCreate(bundle);
		Handler handler = new Handler();
		
		// Cancels the about dialog 2000 ms after onPostCreate; the null check covers the case
		// where showTitleImage never set it.
		handler.postDelayed( 
			new Runnable()
			{         					
				public void run() 
					{
						if( WiFi_HDActivity.this.m_AlertDialog!=null )
							WiFi_HDActivity.this.m_AlertDialog.cancel();
					}
			}, 2000 );  
	}  

	private void setSettingsEventListener()
	{		
		Button btnSetting = (Button) findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(new OnClickListener() 
		{				      
			public void onClick(View v) 
			{	              
				Intent intent = new Intent(WiFi_HDActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});		
	}

	private void showTitleImage() 
	{
		WiFi_HDActivity.this.runOnUiThread( 
			new Runnable()
			{
				public void run()
				{
					LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		      View layout = factory.inflate(R.layout.about_title, (ViewGroup)findViewById(R.id.about_title));
		      ((ImageView)layout.findViewById(R.id.title_image)).setImageResource(R.drawable.bg_title);
		      
		      try
		      {
		       // On any failure here the version text keeps its layout value; otherwise it shows
		       // versionName with a leading V.
		       PackageInfo pinfo = WiFi_HDActivity.this.getPackageManager().getPackageInfo(WiFi_HDActivity.this.getPackageName(), 0);
		       TextView        txtViewVersionName = ((TextView)layout.findViewById(R.id.about_title_version_name));	        
		       txtViewVersionName.setText("V"+pinfo.versionName);
		      }
		      catch( Exception e ){}
  				
		      AlertDialog.Builder builder = new AlertDialog.Builder(WiFi_HDActivity.this);
		      builder.setView(layout);
					
		      m_AlertDialog = builder.create();
		      m_AlertDialog.show();
				}
			} 
		);
	} 
	
	public MyAudioPlayer getMyAudioPlayer()
	{   
  return m_aMyAudioPlayer;
	}
	
	public boolean openDrawer()
	{
	  // Each wrapper returns false, or -1 for the play index, while no player exists, so callers
	  // can tell a missing player from a real result.
	  return m_aMyAudioPlayer!=null ? m_aMyAudioPlayer.openDrawer() : false;  
	}
	
	public boolean isDrawerOpen()
	{
	  return m_aMyAudioPlayer!=null ? m_aMyAudioPlayer.isDrawerOpen() : false;   
	}

	public int getAudioCurrentPlayIndex()
	{
	  return m_aMyAudioPlayer!=null ? m_aMyAudioPlayer.getCurrentPlayIndex() : -1;   
	}
	
	public boolean setAudioCurrentPlayIndex(int iCurrentPlayIndex)
	{
	  // True only means the index was passed on; it says nothing of whether the player accepted
	  // it.
	  if( m_aMyAudioPlayer!=null )
	  {		  
		  m_aMyAudioPlayer.setCurrentPlayIndex(iCurrentPlayIndex);
		  return true;
	  }
	  else
	   return false;
	}
	
	public boolean startPlay(int iCurrentPlayIndex)
	{
	  if( m_aMyAudioPlayer!=null )
	  {
		  // The drawer is opened before play is tried, so it opens even when play returns false.
		  m_aMyAudioPlayer.openDrawer();
		  return m_aMyAudioPlayer.play(iCurrentPlayIndex);
	  }
	  else
	   return false;   
	}
	
	public void pausePlay()
	{
		if( m_aMyAudioPlayer!=null )
			m_aMyAudioPlayer.pausePlaying();
	}
}

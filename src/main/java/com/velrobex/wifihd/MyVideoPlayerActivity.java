/*
 * A full-screen activity that streams one file in a VideoView. onCreate reads the "position"
 * extra, resolves it through Utils to an HTTP URL and starts playback with a media controller that
 * carries an extra back button. onError sets an error flag and onPrepared clears it, and
 * onCompletion uses that flag to decide whether to close the activity.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class MyVideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener,
		View.OnTouchListener{
	
	private boolean m_isPlayerError = false;
	private int m_iCurrentPlayListIndex = 0;
	private VideoView m_aVideoView = null;
	
	class MyVideoController extends MediaController{
		public MyVideoController(Context context){
			super(context);
		}
		
		@Override
		public void setAnchorView(View view){
			super.setAnchorView(view);
			Button aBackBtn = new Button(super.getContext());
			aBackBtn.setBackgroundResource(R.anim.btn_back_selector);
			FrameLayout.LayoutParams  leftFrameParam = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			leftFrameParam.gravity = Gravity.LEFT;
			addView(aBackBtn, leftFrameParam);
			aBackBtn.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v){
					MyVideoPlayerActivity.this.finish();
				}					
			});
		}
	}
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
      m_isPlayerError = false;
      super.onCreate(savedInstanceState);
      Intent i = getIntent();
      m_iCurrentPlayListIndex = i.getIntExtra("position", 0);
      // requestWindowFeature has to come before setContentView, which is why the title bar is
      // dropped at this point.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.player_video);
      m_aVideoView = (VideoView)this.findViewById(R.id.vp_VideoView);	
      String strFilePathName = Utils.getCurrentFilePathNameByIndex(m_iCurrentPlayListIndex);
      // When Utils has no path for the index, nothing is attached or started, and the activity
      // stays on an empty view.
      if (strFilePathName != null){
          String strHttpUrl = Utils.getHttpServerURLString(strFilePathName);
          Utils.d("######  strHttpUrl="+strHttpUrl);
          MediaController aMediaController = new MyVideoController(this);
          m_aVideoView.setMediaController(aMediaController);
          m_aVideoView.setVideoURI(Uri.parse(strHttpUrl));
          m_aVideoView.setOnCompletionListener(this);
          m_aVideoView.setOnErrorListener(this);
          m_aVideoView.setOnPreparedListener(this);
          m_aVideoView.start();
      }
  }

	public void onCompletion(@SuppressWarnings("unused") MediaPlayer mplayer) {
		Utils.d();
		// onError returns false, so the framework then calls onCompletion. The flag makes that
		// path close the activity, while a video that ends normally leaves it open.
		if (m_isPlayerError)
			finish();
	}
	
	public boolean onError(@SuppressWarnings("unused") MediaPlayer mplayer, int what, int extra) {
        Utils.d("onError=(" + what + "," + extra);
        m_isPlayerError = true;
        return false;
    }
	
	public void onPrepared(@SuppressWarnings("unused") MediaPlayer mplayer) {
		Utils.d();	
        m_isPlayerError = false;
	}		
	    
    public boolean onTouch(@SuppressWarnings("unused") View v, @SuppressWarnings("unused") MotionEvent event) {
    	Utils.d();
     	// Returning false leaves the touch unconsumed, so other handlers still receive it.
     	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
       	return false;
    }
    
}

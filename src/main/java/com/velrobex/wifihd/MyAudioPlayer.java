/*
 * Plays an audio playlist inside a parent Activity. onCreate looks up the player's buttons, its
 * time and volume seek bars and its sliding drawer, and wires listeners that lead into
 * startPlaying, prevPlay and nextPlay. Each track gets a new MediaPlayer for the HTTP URL that
 * Utils builds from the playlist entry at m_iCurrentPlayListIndex; the player is prepared
 * synchronously and then started. A Runnable posted on a Handler refreshes the elapsed/total text
 * and a 0–100 seek bar every 100 ms while playback runs, and dragging the seek bar stops that
 * loop, seeks and restarts it. onCreate must run before play, pausePlaying or any callback, and
 * onDestroy releases the player and nulls the handler and several view references.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MyAudioPlayer  implements 
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnInfoListener,
    SeekBar.OnSeekBarChangeListener,
    SlidingDrawer.OnDrawerOpenListener,
    SlidingDrawer.OnDrawerCloseListener{
	
 	/**
 	 * onError sets this flag; onInfo, onPrepared and startPlaying clear it. onCompletion reads it
 	 * to decide whether to move on to the next track.
 	 */
 	private boolean m_isPlayerError = false;
	private Activity m_aParentActivity = null;
	private TextView m_aMarqueeTextView01 = null;
	/**
	 * -1 means no track is selected. isCanPlayAudio rejects negative values, so the transport
	 * buttons do nothing until setCurrentPlayIndex or play supplies an index.
	 */
	private int m_iCurrentPlayListIndex = -1;
	private ImageButton m_btnPrev, m_btnPlay, m_btnPause, m_btnNext;
	/**
	 * This is true only after the Pause button has paused a playing player. While it is set, Play
	 * resumes that same MediaPlayer instead of starting the track again from the top.
	 */
	private boolean m_isPause = false;
	private MediaPlayer m_aMediaPlayer = null;
    private AudioManager m_aAudioManager = null;
    private SeekBar m_aSeekBar = null;
    private int m_iCurrentPosition = -1;
    private TextView m_aTimeBarTextView = null;
    private SlidingDrawer m_aSlidingDrawer = null;
    /**
     * The Handler binds to the Looper of the thread that constructs this object, and
     * mUpdateTimeTask runs on it.
     */
    private Handler m_aHandler = new Handler(); 
    /**
     * Only the drawer's open and close callbacks change this flag. openDrawer does not set it, so
     * it stays false until onDrawerOpened fires.
     */
    private boolean m_isDrawerOpen = false;
    
	public MyAudioPlayer(Activity aParentActivity){
		m_aParentActivity = aParentActivity;
	}
	
    public void onDestroy() {
    	// The player is reset before it is released. A mUpdateTimeTask that is already queued
    	// still runs once, but it finds m_aMediaPlayer null and does not post itself again.
    	if (m_aMediaPlayer != null){
	    	m_aMediaPlayer.reset();
	    	m_aMediaPlayer.release();
	    	m_aMediaPlayer = null;    		
    	}
    	m_aHandler = null;
    	m_aSlidingDrawer = null;
    	m_aTimeBarTextView = null;
    	m_aSeekBar = null;
    	m_aAudioManager = null;
    	m_aMarqueeTextView01 = null;
    	m_aParentActivity = null;
    	Utils.d();
    }
    
	public void onCreate() {
		// Every lookup here expects the parent's content view, which holds these ids, to be set
		// already.
		m_aTimeBarTextView = (TextView) m_aParentActivity.findViewById(R.id.mp_time_textView2);
		m_aMarqueeTextView01 = (TextView) m_aParentActivity.findViewById(R.id.mp_marquee_TextView1);
        m_aMarqueeTextView01.setText("");
        m_btnPlay = (ImageButton) m_aParentActivity.findViewById(R.id.mp_play);
        // Only Play is made visible here; Pause stays as the layout defines it until
        // enablePlayButtonView runs.
        m_btnPlay.setVisibility(View.VISIBLE);
        m_btnPause = (ImageButton) m_aParentActivity.findViewById(R.id.mp_pause);
		m_btnPrev = (ImageButton) m_aParentActivity.findViewById(R.id.mp_prev);
        m_btnNext = (ImageButton) m_aParentActivity.findViewById(R.id.mp_next);
        m_aSeekBar = (SeekBar) m_aParentActivity.findViewById(R.id.mp_time_seekBar1);
		m_aSeekBar.setOnSeekBarChangeListener(this);
		setVolumeControl();
		m_isPlayerError = false;
		//------------------------------------------------------------------
		// setOnClickListener
		//------------------------------------------------------------------
        m_btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isCanPlayAudio())
					return;
				// Resuming a paused player keeps its position. The other branch builds a new
				// player and starts the track from the beginning, and both paths then show Pause.
				if (m_isPause == true && m_aMediaPlayer != null){
					Utils.d("######  resume after pause !!!!");
					m_aMediaPlayer.start();
				}
				else{
					startPlaying();
				}
				m_isPause = false;
	        	enablePlayButtonView(false);
			}
        });
        
        m_btnPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The isPlaying guard makes a second pause, or a pause before any track has
					// started, do nothing. If the player is in a state where isPlaying throws, the
					// catch shows the Pause button again.
					if (m_aMediaPlayer != null && m_aMediaPlayer.isPlaying()){
						m_iCurrentPosition = m_aMediaPlayer.getCurrentPosition();
						m_aMediaPlayer.pause();
						m_isPause = true;
						Utils.d("######  pause, m_iCurrentPosition="+m_iCurrentPosition);
						enablePlayButtonView(true);
					}					
				}
				catch(Exception e){
					Utils.d("### ", e);
					enablePlayButtonView(false);
				}
			}
        });
        
        m_btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextPlay();
			}
        });
       
        m_btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prevPlay();
			}
        });
        
        m_aSlidingDrawer = (SlidingDrawer) m_aParentActivity.findViewById(R.id.slidingDrawer);
        m_aSlidingDrawer.setOnDrawerOpenListener(this);
        m_aSlidingDrawer.setOnDrawerCloseListener(this);
	}
	
    public boolean openDrawer(){
    	boolean isOK = false;
        // This returns false only while m_aSlidingDrawer is null, which is the case before
        // onCreate or after onDestroy.
        if (m_aSlidingDrawer!=null){
        	m_aSlidingDrawer.open();
        	isOK = true;
        }
        return isOK;
    }
    
    public boolean isDrawerOpen(){
    	return m_isDrawerOpen;
    }
     
    public void setCurrentPlayIndex(int iCurrentPlayIndex){
    	// There is no range check here; isCanPlayAudio validates the index the next time playback
    	// is attempted.
    	m_iCurrentPlayListIndex = iCurrentPlayIndex;
    }
    
    public int getCurrentPlayIndex(){
    	return m_iCurrentPlayListIndex;
    }
    
    private boolean isCanPlayAudio(){
    	boolean isCanPlay = true;
		// The index must be non-negative, the list must exist, and Utils must return a path that
		// it accepts as audio. Each failed check shows a short toast, and callers that receive
		// false simply return.
		if (Utils.getCurrentAudioFileDataList() == null 
				|| m_iCurrentPlayListIndex < 0
				|| Utils.getCurrentAudioFilePathNameByIndex(m_iCurrentPlayListIndex) == null 
    			|| !Utils.isAudio(Utils.getCurrentAudioFilePathNameByIndex(m_iCurrentPlayListIndex), true)){
    		Toast.makeText(m_aParentActivity, 
    				m_aParentActivity.getResources().getString(R.string.dlg_music_no_audio_file),
    				Toast.LENGTH_SHORT).show();
    		Utils.d("##### startPlaying=> strFilePathName=null or Not music file !!!");
    		isCanPlay = false;
    	}
    	return isCanPlay;
    }
    
    private void prevPlay() {
    	if (!isCanPlayAudio())
    	    return;
		// The index wraps from the first track to the last. For example, with 5 entries index 0
		// becomes -1, then 4.
		m_iCurrentPlayListIndex--;
		if (m_iCurrentPlayListIndex<0)
			m_iCurrentPlayListIndex =  Utils.getCurrentAudioFileDataList().size()-1;
		Utils.d("m_iCurrentPlayListIndex="+m_iCurrentPlayListIndex);
		startPlaying();
	}
	
    private void nextPlay() {
    	if (!isCanPlayAudio())
    	    return;
		m_iCurrentPlayListIndex++;
		// After the increment, the index wraps when it equals the list size. For example, with 5
		// entries index 4 becomes 5, and 5+1 > 5 resets it to 0.
		if (m_iCurrentPlayListIndex+1 > Utils.getCurrentAudioFileDataList().size())
			m_iCurrentPlayListIndex = 0;
		Utils.d("m_iCurrentPlayListIndex="+m_iCurrentPlayListIndex);
		startPlaying();
	}
    
	private void setVolumeControl() {
		m_aAudioManager = (AudioManager) m_aParentActivity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = m_aAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = m_aAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar volControl = (SeekBar) m_aParentActivity.findViewById(R.id.mp_vol_seekBar1);
		// The volume bar spans 0 to the maximum STREAM_MUSIC level, so each step of the bar is one
		// system volume step.
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);
		// The listener is attached after setProgress(curVolume), so the initial sync does not
		// write the volume back. Every later change, including programmatic ones, sets
		// STREAM_MUSIC directly with no flags.
		volControl.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}
 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            	m_aAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });		
	}
	
	public boolean play(int iCurrentPlayIndex){
		boolean isOK = false;
    	// The index is stored before validation, so a rejected index stays in place. Clearing
    	// m_isPause makes the simulated click start the new track instead of resuming the old
    	// player.
    	m_iCurrentPlayListIndex = iCurrentPlayIndex;
        if (!isCanPlayAudio())
    			return isOK;
		if (m_btnPlay != null){
			m_isPause = false;
			m_btnPlay.performClick();
			isOK = true;
		}
		return isOK;
	}
	
	public void pausePlaying(){
		try{
			if (m_btnPause != null){
				// Going through the button click applies the same pause state, logging and button
				// swap that a user tap does.
				m_btnPause.performClick();
			}
		}
		catch(Exception e){
			Utils.d("### ", e);
		}
	}
	
	private void startPlaying(){
        if (!isCanPlayAudio())
            return;

		m_isPlayerError = false;
		String strFilePathName = Utils.getCurrentAudioFilePathNameByIndex(m_iCurrentPlayListIndex);
		Utils.d("### strFilePathName="+strFilePathName);
        Utils.setEmbeddedPictureFromURL(m_aParentActivity, strFilePathName);
        // The previous track's player is stopped and released before m_aMediaPlayer is replaced
        // below, so each switch frees its native resources.
        if (m_aMediaPlayer != null){
        	m_aMediaPlayer.stop();
            m_aMediaPlayer.release(); 
        }            

        TextView aPlayInfoTextArea = (TextView) m_aParentActivity.findViewById(R.id.mp_TextViewPlayInfo);
        // The position shown is 1-based; for example, index 2 in a 7-entry list shows 3/7.
        aPlayInfoTextArea.setText((m_iCurrentPlayListIndex+1)+"/"+Utils.getCurrentAudioFileDataList().size());
        m_aMarqueeTextView01.setText(Utils.getShortNameFromURL(strFilePathName));
        Toast.makeText(m_aParentActivity, 
        	Utils.getShortNameFromURL(strFilePathName),
        	Toast.LENGTH_SHORT).show();
      
        m_aMediaPlayer = new MediaPlayer();
        // The listeners are registered before prepare so that this instance's onPrepared and
        // onError report into the shared m_isPlayerError flag.
        m_aMediaPlayer.setOnBufferingUpdateListener(this);
    	m_aMediaPlayer.setOnCompletionListener(this);
    	m_aMediaPlayer.setOnErrorListener(this);
    	m_aMediaPlayer.setOnPreparedListener(this);
    	m_aMediaPlayer.setOnInfoListener(this);

    	// Failures in setDataSource and prepare are only printed, and execution goes on to start.
    	String strHttpUrl = Utils.getHttpServerURLString(strFilePathName);
    	try {
    		m_aMediaPlayer.setDataSource(m_aParentActivity, Uri.parse(strHttpUrl));
    	} catch (IllegalArgumentException e1) {
    		e1.printStackTrace();
    	} catch (IllegalStateException e1) {
    		e1.printStackTrace();
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}
    	m_aMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			// prepare() is synchronous, so the calling thread blocks until the HTTP stream is
			// ready to play.
			m_aMediaPlayer.prepare();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}  
		try{
			m_aMediaPlayer.start();
        	enablePlayButtonView(false);
        	
        	//-------------------------------------------------------------
        	// Updating progress bar
        	//-------------------------------------------------------------
            m_aSeekBar.setProgress(0);
            // The time bar works in percent, which matches getProgressPercentage and
            // progressToTimer.
            m_aSeekBar.setMax(100);
            updateProgressBar();
    	}
        catch(Exception e){
        	enablePlayButtonView(true);
        	Utils.d("### ", e);
        }   
		// This is cleared even when start failed, so the next Play press calls startPlaying again.
		m_isPause = false;    
	}
	
	//-------------------------------------------------------------
	// Updating progress bar
	//-------------------------------------------------------------
	public void updateProgressBar(){ 
		  // This schedules the first tick 100 ms from now. Each tick posts itself again only while
		  // the player is playing, so pausing or finishing ends the loop. The calls here that
		  // start it again are in startPlaying and onStopTrackingTouch.
		  m_aHandler.postDelayed(mUpdateTimeTask, 100);           
	} 
	//--------------------------------------------
	// Interval to update playing time
	//--------------------------------------------
	private Runnable mUpdateTimeTask = new Runnable(){
		public void run() {
			if (m_aMediaPlayer!= null && m_aMediaPlayer.isPlaying()){
				long totalDuration = m_aMediaPlayer.getDuration();
				long currentDuration = m_aMediaPlayer.getCurrentPosition();
				
				// Displaying current/total duration time
				m_aTimeBarTextView.setText(""+ milliSecondsToTimer(currentDuration) + "/" + milliSecondsToTimer(totalDuration));
				// With 90,500 ms played of 181,999 ms, the bar moves to 49.
				int progress = (int)(getProgressPercentage(currentDuration, totalDuration));				
				m_aSeekBar.setProgress(progress);
				// Running this thread after 100 milliseconds    
				m_aHandler.postDelayed(this, 100); 
			}
		}
	};
	
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	private final String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// calculate hours
		int hours = (int)( milliseconds / (1000*60*60));
		// Minutes are not padded: 3,725,000 ms gives "1:2:05".
		int minutes = (int)(milliseconds % (1000*60*60))/(1000*60);
		int seconds = (int) (milliseconds % (1000*60*60) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Pre-pending 0 to seconds, if it is one digit
		if(seconds < 10){
			// Seconds are padded to two digits; for example, 125,000 ms gives 2:05.
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}
		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		return finalTimerString;
	}
	
	/**
	 * Function to get progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	private final int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		// Both durations are cut to whole seconds before dividing. For example, 90,500 of 181,999
		// ms becomes 90/181, which is 49.7 and truncates to 49.
		int totalSeconds =(int) (totalDuration / 1000);
		int currentSeconds = (int) (currentDuration / 1000);

		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}
	
	/**
	 * Function to change progress to timer
	 * @param progress
	 * -  percentage
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	private final int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// The duration is cut to whole seconds, and the result is truncated to whole seconds. For
		// example, progress 50 with 181,999 ms gives 181 s, then 90.5, then 90, which returns
		// 90,000 ms.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		//return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	private void enablePlayButtonView(boolean isEnablePlayBtn){
    	// Exactly one of Play and Pause is visible at a time; true shows Play.
    	m_btnPlay.setVisibility(isEnablePlayBtn?View.VISIBLE:View.INVISIBLE);
    	m_btnPlay.refreshDrawableState();
    	m_btnPause.setVisibility(isEnablePlayBtn?View.INVISIBLE:View.VISIBLE);
    	m_btnPause.refreshDrawableState();
	}
	
	//----------------------------------------------------
	// MediaPlayer
    //----------------------------------------------------
    public void onBufferingUpdate(@SuppressWarnings("unused") MediaPlayer arg0, @SuppressWarnings("unused") int percent) {
    }
    
    public void onCompletion(@SuppressWarnings("unused") MediaPlayer arg0) {
        Utils.d();
        enablePlayButtonView(true);
        // Because onError returns false, the MediaPlayer then calls onCompletion, and this flag
        // keeps a failed track from auto-advancing. A track that ends normally goes on to the next
        // one, and the last track wraps to the first.
        if (!m_isPlayerError)
           nextPlay();
    }
    
    public boolean onError(@SuppressWarnings("unused") MediaPlayer mp, int what, int extra) {
        Utils.d("onError=(" + what + "," + extra + ")");
        m_isPlayerError = true;
        return false;
    }
    
    public boolean onInfo(@SuppressWarnings("unused") MediaPlayer mp, int what, int extra) {
        Utils.d("onInfo=(" + what + "," + extra + ")");
        m_isPlayerError = false;
        return false;
    }
    
    public void onPrepared(@SuppressWarnings("unused") MediaPlayer mediaplayer) {
        Utils.d();  
        m_isPlayerError = false;
    }		
    
    //---------------------------
    // OnDrawerOpenListener
    //---------------------------
    public void onDrawerOpened() {
        Utils.d();
        m_isDrawerOpen = true;
    }

    //---------------------------
    // OnDrawerCloseListener
    //---------------------------
    public void onDrawerClosed() {
        Utils.d("disable playing animation");
        m_isDrawerOpen = false;
    }
   
	//--------------------------------------------------------------------
    // Implements OnSeekBarChangeListener
    //--------------------------------------------------------------------
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
 
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        m_aHandler.removeCallbacks(mUpdateTimeTask);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        m_aHandler.removeCallbacks(mUpdateTimeTask);
        if (m_aMediaPlayer != null){
	        // The drop point is converted from percent to milliseconds and used for a seek.
	        // Restarting the loop while paused ends after one tick, because the player is not
	        // playing.
	        int totalDuration = m_aMediaPlayer.getDuration();
	        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);    
	        // forward or backward to certain seconds
	        m_aMediaPlayer.seekTo(currentPosition);
	        // update timer progress again
	        updateProgressBar();
        }
    }
}

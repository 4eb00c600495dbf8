/*
 * Shows one photo at a time from the list returned by Utils.getCurrentFileDataList, starting at
 * the index passed in the "position" extra, and steps through it with horizontal swipes. Each
 * change of index goes through showPhoto. That method shows a progress dialog, decodes the image
 * from its HTTP URL on a worker thread, then sets it on the UI thread and closes the dialog. The
 * download button asks for confirmation and then fetches the current file on a separate thread.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class FullImageActivity extends Activity implements View.OnTouchListener  {
	private ProgressDialog m_aProgressDialogLoading = null;
	private int m_iCurrentPosition = 0;
	private ImageView m_ImageView = null;
	private int m_iTotalPhotoNumber = 0;

	/**
	 * Minimum horizontal travel in pixels for a touch to count as a swipe.
	 */
	private float mMiniMoveDistance = 50.0f;
	//finger position
	private float mfX1 = 0, mfX2 = 0;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set up the image view and the photo count, so the first photo
        // loads with both in place.
        showPhoto();
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      Utils.d();
      setSubTitle();
      //Add the listener for Back button, Download button
      setTitleButtonEventListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.full_image);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_title);

        // The caller must supply extras with a "position" entry; getExtras() returning null would
        // throw here.
        m_iCurrentPosition = getIntent().getExtras().getInt("position");
        
        m_ImageView = (ImageView) findViewById(R.id.full_image_view);
        m_ImageView.setOnTouchListener(this);
        
        Utils.d("" + Utils.getCurrentFileDataList().size());
        // The count is read only once, so it bounds every swipe for the life of this activity.
        m_iTotalPhotoNumber = Utils.getCurrentFileDataList().size();
        
      //Add the listener for Back button, Download button
        setTitleButtonEventListener();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    
    //Use "onTouch" to check the moving of finger. Then get the X start and X end to compute the
    //different of finger moving.
    public boolean onTouch(View v, MotionEvent event) {
    	// Down records the start X, and each move overwrites the end X with the latest point.
    	if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mfX1 = event.getX();
		}
		
    	if(event.getAction() == MotionEvent.ACTION_MOVE) {
            mfX2 = event.getX();
		}

    	if(event.getAction() == MotionEvent.ACTION_UP) {
    		// Example: down at x=300 and last move at x=220 gives a difference of 80, which is
    		// over 50 and positive, so a right-to-left swipe moves to the next photo.
    		if(Math.abs(mfX1 - mfX2) > mMiniMoveDistance){
    			if((mfX1-mfX2)>0) { //start point > end point
    				m_iCurrentPosition++;
    				if(m_iCurrentPosition >= m_iTotalPhotoNumber) {
    					// Clamping keeps the index within 0..total-1; at either end a swipe
    					// reloads the same photo.
    					m_iCurrentPosition = m_iTotalPhotoNumber - 1;
    				}
				}
    			else { //Start point < end point
    				m_iCurrentPosition--;
    				if(m_iCurrentPosition < 0) {
    					m_iCurrentPosition = 0;
    				}
    			}
    			
    			//Change the photo
				showPhoto();
    		}
    		
    		// Resetting both points keeps one gesture's values from carrying into the next.
    		mfX1 = 0f; mfX2 = 0f;
    	}
    	
        return true;
    }
	
	private void setTitleButtonEventListener() {
		//Set the current title
		((ImageView)findViewById(R.id.title_image)).setImageResource(R.drawable.icon_photo_01);
		((TextView)findViewById(R.id.my_title)).setText(R.string.lbl_photo_title);
		
		//hide Setting button
		Button btnClick = (Button) getWindow().findViewById(R.id.btn_setting);
		btnClick.setVisibility(View.INVISIBLE);
		
		btnClick = (Button) findViewById(R.id.btn_back);
		btnClick.setVisibility(View.VISIBLE);
		btnClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
		
		//hide Refresh button
		btnClick = (Button) findViewById(R.id.btn_refresh);
		btnClick.setVisibility(View.INVISIBLE);
		
		//enable Download button
		btnClick = (Button) findViewById(R.id.btn_download);
		btnClick.setVisibility(View.VISIBLE);
		btnClick.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) {
				downloadImageFile();
			}
        });
	}
	
	private void downloadImageFile() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Because cancelable is false, the dialog closes only through Yes or No.
		    builder.setMessage(getResources().getString(R.string.dlg_file_download_download_image_to_the)
		    				   +Utils.getWorkingDownloadDirString() +" ?")
		    				.setCancelable(false)
		    		        .setPositiveButton(getResources().getString(R.string.lbl_yes), new DialogInterface.OnClickListener() 
		    		        {
		    		               public void onClick(DialogInterface dialog, int id) 
		    		               {
		    		            	   // The download runs off the UI thread, and the dialog is
		    		            	   // cancelled at once without waiting for it.
		    		            	   new Thread(new Runnable() {
							             @Override
								         public void run() {
								        	try {
												// The index is read when the thread runs, so the
												// file fetched is whichever photo is current at that
												// moment.
												Utils.downloadFile(Utils.getCurrentFilePathNameByIndex(m_iCurrentPosition),
																	null, 8192, -1L, 0L);
												Utils.showShortMsg(FullImageActivity.this,
											    		getResources().getString(R.string.lbl_download) +"\"" +Utils.getShortNameFromURL(Utils.getCurrentFilePathNameByIndex(m_iCurrentPosition))
											    		+"\"" +getResources().getString(R.string.lbl_finished),
											    		Toast.LENGTH_SHORT, true);
											} catch (Exception e) {
												Utils.d(e);
											}
								         }
							       }).start();
		    		            	   dialog.cancel();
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
		catch (Exception e) {
			Utils.d(e);
		}
	}
    
    private void setSubTitle() {
		//set photo number in title
    	if(m_iTotalPhotoNumber > 0) {
	        // The index is shown one-based: position 2 of 10 photos appears as 3/10.
	        Utils.showShortMsg(this,
	    			(getResources().getString(R.string.lbl_photo_title) +" : "
	    				+(m_iCurrentPosition+1) + "/" +m_iTotalPhotoNumber),
	    			Toast.LENGTH_SHORT, true);
    	}
    }
	
    private void showPhoto() {
		//set photo number in title
    	setSubTitle();
    	
		//show progress dialog
		showProgressDialog(true);
		
		new Thread(new Runnable() {
	          Bitmap aBitmap = null;
	          @Override
	          public void run() {
	        	  Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	        	  // Target size for the sampled decode of the current file's HTTP URL.
	        	  final int iScreenWidth = 400, iScreenHeight = 400;
	        	  //Hide the decoding of pictures in order not to block the UI thread, start it in a new thread.
	        	  aBitmap = Utils.decodeSampledBitmapFromHttp(
	        			  	Utils.getHttpServerURLString(Utils.getCurrentFilePathNameByIndex(m_iCurrentPosition)),
	        			  				iScreenWidth, iScreenHeight);
	        	  // Views may only be changed on the UI thread, so the result is posted there; a
	        	  // null bitmap from a failed decode clears the image view.
	        	  FullImageActivity.this.runOnUiThread(new Runnable() {
	        	    @Override
	        	    public void run() {
	    			  m_ImageView.setImageBitmap(aBitmap);
	      	  		  showProgressDialog(false);
	        	    }
	        	  });
	          }
	      }).start();
    }
    
    private final void showProgressDialog(final boolean isEnable) {
		if(isEnable) {
			// Each call with true builds a new dialog and keeps only the latest one in the field;
			// false cancels that latest one, so calls come in true/false pairs.
			m_aProgressDialogLoading = ProgressDialog.show(this, null, null, true, true);
			m_aProgressDialogLoading.setContentView(R.layout.progressbar_loading);
			m_aProgressDialogLoading.setCanceledOnTouchOutside(true);
			m_aProgressDialogLoading.show();
		} else {
			m_aProgressDialogLoading.cancel();
		}
	}
}

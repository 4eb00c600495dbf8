/*
 * Lets the user pick one local file and upload it to the remote folder held by Utils, showing
 * percent progress while it runs. The CallerName extra chooses the label and which picker opens,
 * and onActivityResult stores the chosen path in m_strLocalFilePath. OK runs checkFileAndSize,
 * which checks the file, the network and free space, then asks for confirmation; Yes sends
 * DIALOG_UPLOAD_FILE to the handler, which shows the progress dialog and calls prepareUploadFile.
 * That starts a polling thread and an upload thread, which share m_aSentByteCount and the volatile
 * flag; the poller ends by posting the result dialog.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class UploadFileActivity extends Activity 
{	
	/**
	 * Message codes for m_aHandler: DIALOG_UPLOAD_FILE starts an upload, and any other code,
	 * DIALOG_CLOSE included, only dismisses the progress dialog.
	 */
	public final int DIALOG_CLOSE       = 0;
	public final int DIALOG_UPLOAD_FILE = 1;  
	/**
	 * Request codes for startActivityForResult; onActivityResult treats a GALLERY result as a
	 * media-store URI and a LOCAL_FILE result as a path extra.
	 */
	private final int GALLERY   = 1;
	private final int LOCAL_FILE = 2;
	
	/**
	 * Full path of the chosen file; checkFileAndSize refuses to go on while it is null or empty.
	 */
	private String m_strLocalFilePath = "";
	
	private ProgressDialog m_aProgressDialog = null;
	private boolean m_isUploadFileOK = false;
	private String m_strCallerName = "";
	/**
	 * File size in KB, set by checkFileAndSize and used as the divisor of the progress percent.
	 */
	private int m_iLocalFileSizeKB = 0;
	private int m_iReadTotalByteSize = 0;
	/**
	 * Filled by checkFileAndSize; the progress text reads its name, so an upload must not start
	 * before that check has set it.
	 */
	private File m_aLocalFile = null;
	/**
	 * Cleared by the upload thread and read in a loop by the poller thread; volatile so the poller
	 * sees the change and leaves its loop.
	 */
	private volatile boolean m_isUpdateProgressUIFlag = false;
	private Handler m_aHandler = null;
	/**
	 * One-element array handed to the upload call; the poller copies element 0 into
	 * m_iReadTotalByteSize once a second.
	 */
	private int[] m_aSentByteCount = new int[1];
	
  @Override
  protected void onResume() 
  {
   super.onResume();
   Utils.d();
   // Runs on every resume, so the remote target text is read again after returning from
   // RemoteFolderBrowserActivity, which is started without waiting for a result.
   setTitleAndButtonEventListener();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
   super.onCreate(savedInstanceState);
   
   this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
   setContentView(R.layout.upload_file_portrait);
   getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_upload_file); 
   
   // May be null; then no label branch and no picker branch matches, so the pick buttons open
   // nothing.
   m_strCallerName = getIntent().getStringExtra("CallerName");
   Utils.d("##### m_strCallerName="+m_strCallerName);
   
   // Runs in onCreate on the main thread, so the Handler is bound to that thread's looper and
   // every runnable the worker threads post to it touches the views from there.
   initHandler();
  }
  
  @Override
  public void onBackPressed()
  {
   finish();
  }
  
  private void initHandler() 
  {        	
		// Built once and reused for every upload; not cancelable, so Back cannot close it while
		// the threads run.
		m_aProgressDialog = new ProgressDialog(UploadFileActivity.this, 0);
		m_aProgressDialog.setTitle(getResources().getString(R.string.lbl_file_upload_title));
		m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_file_uploading_file));
		m_aProgressDialog.setCancelable(false);
		
  	m_aHandler = new Handler()
  	{
  		@Override
  		public void handleMessage(Message msg) 
  		{
  			switch(msg.what)
  			{
  			case DIALOG_UPLOAD_FILE:
  				m_aProgressDialog.setMessage(getResources().getString(R.string.lbl_file_uploading_file));
  				m_aProgressDialog.show();
  				// The dialog is shown before the threads start, so every progress post updates a
  				// visible dialog.
  				prepareUploadFile();
  				break;
  			default:			
  				m_aProgressDialog.dismiss();
  				break;
  			}
  			super.handleMessage(msg);
  		}
  	};
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
  {
   super.onActivityResult(requestCode, resultCode, intent);
   Utils.d("requestCode="+requestCode+", resultCode="+resultCode);
  
   switch (requestCode) 
   {
   case GALLERY:
	   if (resultCode == Activity.RESULT_OK &&intent != null)
	   {     		
		   Uri selectedImage  = intent.getData();
    		
		   //Get image path
		   String filePath = null;
		   // DISPLAY_NAME is requested too, but only the DATA column is read.
		   String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
    		
		   final Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		   if (cursor != null) 
		   { 
			   //regular, local image file 
			   // A query with no row or no data column leaves the path null.
			   boolean isHasRow = cursor.moveToFirst();
			   final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);        		
			   if (isHasRow && columnIndex >= 0)
				   filePath = cursor.getString(columnIndex);
			   Utils.d("### cursor!=null(regular local image file), pick filePath="+filePath);
			   cursor.close();
		   } 
		   else if(selectedImage!=null && selectedImage.toString().length()>0) 
		   {     //image at google picasa cloud on devices running OS prior to 3.0
			   // With no cursor, the path part of the URI itself is used as the local path.
			   filePath = selectedImage.getPath();
			   Utils.d("### cursor=null(picasa image on devices running OS prior to 3.0), pick filePath="+filePath); 
		   }
    		
		   // Assigned even when the lookup gave null, so a failed pick clears any earlier choice
		   // and checkFileAndSize will then refuse.
		   m_strLocalFilePath = filePath;    		
		   Utils.d("@@@@@ m_strLocalFilePath="+m_strLocalFilePath);
    		
		   // Only the part after the last slash is shown: "/sdcard/DCIM/a.jpg" shows "a.jpg"; with
		   // no slash, lastIndexOf gives -1, so the whole string is shown.
		   if(filePath!=null && filePath.length()>0)
			   ((TextView) findViewById(R.id.txt_upload_file_from)).setText(filePath.substring(filePath.lastIndexOf("/")+1));
	   }
     break;
     
   case LOCAL_FILE:
	   if (resultCode == Activity.RESULT_OK && intent != null)
	   {
		   // The browser's LocalFile extra is shown as the full path, unlike the shortened gallery
		   // name.
		   m_strLocalFilePath = intent.getStringExtra("LocalFile");
		   Utils.d("--- m_strLocalFilePath="+m_strLocalFilePath);
		   ((TextView) findViewById(R.id.txt_upload_file_from)).setText(m_strLocalFilePath);
	   }	   
     break;

   default:
    break;
   }
  }
  
  private void setTitleAndButtonEventListener()
  {
   ((TextView)findViewById(R.id.my_title)).setText(R.string.lbl_file_upload_title);
   
   // Matched ignoring case; any other caller name keeps the label text from the layout.
   if( "Movie".equalsIgnoreCase(m_strCallerName) )
    ((TextView)findViewById(R.id.label_upload_file_from)).setText(R.string.lbl_file_upload_video_file_title);
   else if( "Photo".equalsIgnoreCase(m_strCallerName) )
    ((TextView)findViewById(R.id.label_upload_file_from)).setText(R.string.lbl_file_upload_image_file_title);
   else if( "Doc".equalsIgnoreCase(m_strCallerName) )
    ((TextView)findViewById(R.id.label_upload_file_from)).setText(R.string.lbl_file_upload_doc_file_title);
      
   Button btnBack = (Button) findViewById(R.id.btn_back);
   btnBack.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
     UploadFileActivity.this.finish();
    }
   });
   
   Button btnOK = (Button) findViewById(R.id.btn_ok);
   btnOK.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
    	checkFileAndSize();
    }
   });
   
   Button btnFrom = (Button) findViewById(R.id.btn_upload_file_from);
   btnFrom.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
    	Utils.d("##### "+UploadFileActivity.class.getSimpleName()+".btnFrom()");
    	openLocalFileBrowserUI();
    }
   });
   
   TextView txtViewUploadFileFrom = (TextView) findViewById(R.id.txt_upload_file_from);
   txtViewUploadFileFrom.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
    	Utils.d("##### "+UploadFileActivity.class.getSimpleName()+".txtFrom()");
    	openLocalFileBrowserUI();
    }
   });
   
   Button btnTo = (Button) findViewById(R.id.btn_upload_file_to);
   btnTo.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
    	Utils.d("##### "+UploadFileActivity.class.getSimpleName()+".btnTo()");
    	openRemoteFolderBrowserUI();
    }
   });
   
   TextView txtViewUploadFileTo = (TextView) findViewById(R.id.txt_upload_file_to);
   txtViewUploadFileTo.setOnClickListener(new OnClickListener() 
   {
    public void onClick(View v) 
    {
    	Utils.d("##### "+UploadFileActivity.class.getSimpleName()+".txtTo()");
    	openRemoteFolderBrowserUI();
    }
   });
   // Read from Utils again on every resume and shown with a leading slash.
   txtViewUploadFileTo.setText("/"+Utils.getSelectRemoteTargetPath());
   
   // Restores the shown file name after a resume, using the same last-slash rule as
   // onActivityResult.
   if(m_strLocalFilePath!=null && m_strLocalFilePath.length()>0)
    ((TextView) findViewById(R.id.txt_upload_file_from)).setText(m_strLocalFilePath.substring(m_strLocalFilePath.lastIndexOf("/")+1));
  }
  
  private void openRemoteFolderBrowserUI()
  {
	  final Intent selectRemotePathIntent = new Intent(this, RemoteFolderBrowserActivity.class);
	  startActivity(selectRemotePathIntent);
  }
  
  private void openLocalFileBrowserUI()
  {
	  Intent pickerIntent  = null;     		
	  if( "Photo".equalsIgnoreCase(m_strCallerName) )
	  {
		  // Photo and Movie both use the GALLERY request code, so their results go through the
		  // same media-store lookup.
		  pickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		  startActivityForResult(pickerIntent, GALLERY);
	  }
	  else if( "Movie".equalsIgnoreCase(m_strCallerName) )
	  {
		  try
		  {
			  pickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI); //Only local videos
			  startActivityForResult(pickerIntent, GALLERY);			
		  }
		  catch( Exception e )
		  {
			  Utils.d(e);
			  pickerIntent = new Intent(Intent.ACTION_PICK);
			  pickerIntent.setType("video/*");
			  startActivityForResult(pickerIntent, GALLERY);					
		  } 
	  } 
	  else if( "Doc".equalsIgnoreCase(m_strCallerName) )
	  {
		  // Doc opens the in-app browser, which answers with a path rather than a URI.
		  pickerIntent = new Intent(this, LocalFileBrowserActivity.class);
		  startActivityForResult(pickerIntent, LOCAL_FILE);
	  }
  }
  
  private void prepareUploadFile()
  {
	  Utils.d("m_strLocalFilePath="+m_strLocalFilePath+", SelectRemoteTargetPath="+Utils.getSelectRemoteTargetPath());
	  // Starts the poller first; it sets the flag to true before either thread starts, so an upload
	  // that ends first still stops the loop.
	  updateProgressDialogUI();
	  
	  new Thread(new Runnable()
	  {
		  public void run()
		  {    		  
			  // Runs off the main thread; the result is stored before the flag is cleared, so the
			  // poller's final post reads the finished value.
			  m_isUploadFileOK = Utils.uploadFileToRemoteFromHttp(m_strLocalFilePath, Utils.getSelectRemoteTargetPath(), m_aSentByteCount);
			  m_isUpdateProgressUIFlag = false;
		  }
	  }).start();
  }
  
  private void updateProgressDialogUI()
  {
	  m_isUpdateProgressUIFlag = true;
	  new Thread(new Runnable()
	  {
		  public void run()
		  {
			  while( m_isUpdateProgressUIFlag )
			  {
				  try
				  {
					  // An interrupt is ignored; the loop ends only through the flag, and each
					  // pass posts one progress update.
					  Thread.sleep(1000);
				  }				  
				  catch( InterruptedException e ){}				  
				  m_aHandler.post( new Runnable()
				  {
					  public void run()
					  {		
						  if( m_iLocalFileSizeKB==0 )
							  m_iLocalFileSizeKB = 1;
							  
						  m_iReadTotalByteSize = m_aSentByteCount[0];
						  
						  // Percent is sent KB over file KB times 100, floored: 1,048,576 bytes
						  // sent of a 2048 KB file gives 1024 / 2048 * 100 = 50 %.
						  m_aProgressDialog.setMessage( getResources().getString(R.string.lbl_file_uploading_file)+
								                        (int)Math.floor(((m_iReadTotalByteSize/1024.0)/m_iLocalFileSizeKB)*100)+" %\n\n"+m_aLocalFile.getName() );
					  }
				  } );	
			  }
			  
			  //Postprocess after uploadFileToRemoteFromHttp() done.
			  m_aHandler.post( new Runnable()
			  {
				  public void run()
				  {	
					  // Runs only after the loop has seen the flag cleared, and the upload thread
					  // stores the result before clearing it, so the outcome chosen here is the
					  // upload's own.
					  m_aProgressDialog.dismiss();
					  if( m_isUploadFileOK )
						  Utils.showMyDialog(null, getResources().getString(R.string.lbl_file_upload_finished), UploadFileActivity.this);
					  else
						  Utils.showMyDialog(null, getResources().getString(R.string.lbl_file_upload_failed), UploadFileActivity.this);
				  }
			  } );
		  }
	  }).start();  	
  }
  
  private void checkFileAndSize()
  {	  
	  // m_aLocalFile is assigned inside the test; short-circuit skips that for a null or empty
	  // path, and a path naming a directory fails isFile.
	  if( m_strLocalFilePath==null || m_strLocalFilePath.length()<1 || !((m_aLocalFile=new File(m_strLocalFilePath)).exists() && m_aLocalFile.isFile()) )
	  {
		  m_aLocalFile = null;
		  Utils.showMyDialog(null, getResources().getString(R.string.lbl_file_upload_must_select_local_file), this);
		  return;
	  }
	  
	  // When the check fails it returns without showing a dialog of its own.
	  if( !Utils.checkNetworkStatus(this,false) )
		  return;
	  
	  // Called before the free-space test below reads Utils.m_iDiskFreeSpaceKB.
	  Utils.getFWVersionAndDiskFreeSpaceFromHttp();
	  // Rounds the size up to a whole KB: a 1536-byte file gives 2 KB. An empty file gives 0 here,
	  // which the progress code later treats as 1.
	  m_iLocalFileSizeKB = (int)Math.ceil(m_aLocalFile.length()/1024.0);
	  // Needs more than 5000 KB to spare: a 3000 KB file with 7000 KB free gives 8000 > 7000 and
	  // is refused. Sizes in the dialogs use integer division by 1000, so 999 KB shows as 0; files
	  // over 50 KB get the big-file prompt.
	  if( (m_iLocalFileSizeKB + 5000) > Utils.m_iDiskFreeSpaceKB )
	  {
		  Utils.showMyDialog(null, getResources().getString(R.string.lbl_file_upload_disk_space_not_enough)+
				                   "\n\n "+getResources().getString(R.string.lbl_file)+"("+(m_iLocalFileSizeKB/1000)+") > "+
				                   getResources().getString(R.string.lbl_free_space)+"("+(Utils.m_iDiskFreeSpaceKB/1000)+") MB", this);
		  return;
	  }  
	  else if( m_iLocalFileSizeKB > 50 )
		  showExitOrUploadFileDialog( getResources().getString(R.string.lbl_file_upload_sure_upload_big_file)+"\n"+m_aLocalFile.getName()+"\n("+(m_iLocalFileSizeKB/1000)+" MB)" );  
	  else
		  showExitOrUploadFileDialog( getResources().getString(R.string.lbl_file_upload_sure_upload_file)+"\n"+m_aLocalFile.getName()+"\n("+(m_iLocalFileSizeKB/1000)+" MB)" );  
  }
  
  private void showExitOrUploadFileDialog(String strMsg) 
  {
	  try 
	  {
		  // Not cancelable, so only Yes or No closes it; Yes posts DIALOG_UPLOAD_FILE instead of
		  // calling prepareUploadFile directly, so the upload starts from the handler's message.
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(strMsg)
		  .setCancelable(false)
		  .setPositiveButton(getResources().getString(R.string.lbl_yes), new DialogInterface.OnClickListener() 
		  {
			  public void onClick(DialogInterface dialog, int id) 
			  {
				  dialog.cancel();
				  m_aHandler.sendEmptyMessage(DIALOG_UPLOAD_FILE);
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
	  catch (Exception e) 
	  {
		  // Any exception while building or showing the dialog is caught here, and no upload
		  // starts.
		  Utils.d(e);
	  }
  }
}

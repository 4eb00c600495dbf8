/*
 * Holds the app's shared static helpers and state for the storage box: its HTTP calls, file lists,
 * a picture thumbnail cache, dialogs and title bar buttons. Each box call goes through
 * httpRequest, which returns the body of a 200 answer or null, and the getters parse that body
 * into the static m_ fields or into FileData and WifiAP_Class lists. doScanFileDataTask reads a
 * list on a worker thread, stores it in m_mapScanCache, sorts it into the caller's list and, on
 * the photo tab, starts a thread that fills the disk thumbnail cache. Only one such caching thread
 * is meant to run: starting another, stopDownloadAndCacheImageFromListTask or clearAll replaces
 * m_aThreadCacheImage, and the old thread quits before its next picture. isNetworkAvailable stores
 * the application context that isInternetConnected reads, so it must run first.
 */
package com.velrobex.wifihd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's shared logic: the box's HTTP calls, the file lists, the thumbnail cache, the title bar
 * helpers and the dialogs. The box's address is the system property "wifihd.box.url".
 */
public class Utils
{
	public static final boolean IS_TRAVEL_KIT_VERSION = false;
	/**
	 * Tag of every log line written by d.
	 */
	private static final String TAG = "WiFiHD";
	/**
	 * The fallback of getBoxURL when the system property is not set.
	 */
	private static final String DEFAULT_BOX_URL = "http://192.168.11.1:88";
	/**
	 * Milliseconds; openURL uses it as the connect timeout and six times it, 30000 ms, as the read
	 * timeout.
	 */
	private static final int HTTP_TIMEOUT = 5000;

	// FileType codes of FileData.
	static final int TYPE_DOC = 1, TYPE_VIDEO = 2, TYPE_AUDIO = 3, TYPE_PICTURE = 4, TYPE_FOLDER = 5;
	/**
	 * Lowercase extensions without the dot; hasExtension lowercases the name and adds the dot
	 * before comparing.
	 */
	private static final String[] AUDIO_EXTS = {"mp3", "wav", "wma", "aac", "m4a", "ogg", "flac", "mid", "amr"};
	/**
	 * getFileType tests video before audio, so an extension in both lists would count as video; as
	 * listed, the two share none.
	 */
	private static final String[] VIDEO_EXTS = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "mpg", "mpeg", "m4v", "rmvb", "ts"};
	private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
	/**
	 * Also the list that getFileDataListFromHttp searches with when the kind is none of picture,
	 * video or audio.
	 */
	private static final String[] DOC_EXTS = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt", "htm", "html"};

	// The box's state, as last read from it.
	public static String m_strFWVersion = "";
	/**
	 * Kilobytes, clamped to Integer.MAX_VALUE by getFWVersionAndDiskFreeSpaceFromHttp, and 0 when
	 * the box did not answer.
	 */
	public static int m_iDiskFreeSpaceKB = 0;
	/**
	 * This and the next three are set only by getWifiStorageStatusFromHttp; a key missing from the
	 * status leaves the field null.
	 */
	public static String m_strCurrent_SSID = "";
	/**
	 * True only when the status line "password" has the value "on".
	 */
	public static boolean m_isEnablePassword = false;
	public static String m_strCurrent_AP_SSID = "";
	public static String m_strCurrent_AP_Status = "";

	/**
	 * Set by isNetworkAvailable; the application context is kept rather than the activity, so an
	 * activity is not held alive by it.
	 */
	private static Context m_aAppContext = null;
	/**
	 * Lists read from the box, keyed by doScanFileDataTask as "path:" plus the folder or "kind:"
	 * plus the file type; the synchronized wrapper lets clearAll and the scan callbacks use it
	 * from different threads.
	 */
	private static final Map<String, List<FileData>> m_mapScanCache = Collections.synchronizedMap(new HashMap<String, List<FileData>>());
	/**
	 * Copies made by setCurrentFileDataList and setCurrentAudioFileDataList, so later changes to
	 * an adapter's list do not shift the indexes looked up here.
	 */
	private static List<FileData> m_listCurrentFileData = null;
	private static List<FileData> m_listCurrentAudioFileData = null;
	private static String m_strSelectRemoteTargetPath = "";
	/**
	 * Opened lazily by getDiskLruCache; clearAll drops the handle so the next use opens it again.
	 */
	private static DiskLruCache m_aDiskLruCache = null;
	/**
	 * The one caching thread allowed to keep going; volatile so a worker sees its replacement, or
	 * null, at its next check and returns.
	 */
	private static volatile Thread m_aThreadCacheImage = null;

	//------------------------------------------------------------------
	// Log
	//------------------------------------------------------------------
	public static void d() { d("", null); }

	public static void d(String strMsg) { d(strMsg, null); }

	public static void d(Throwable e) { d("", e); }

	/**
	 * Writes nothing in release builds; in debug ones the message is prefixed with the caller's
	 * simple class name and method, found from a fresh stack trace.
	 */
	public static void d(String strMsg, Throwable e)
	{
		if (!BuildConfig.DEBUG)
			return;
		StackTraceElement[] aTrace = new Throwable().getStackTrace();
		// The first frame outside Utils names the caller.
		String strWhere = "";
		for (StackTraceElement aElement : aTrace) {
			if (!aElement.getClassName().equals(Utils.class.getName())) {
				// For example a frame of com.velrobex.wifihd.PhotoActivity.onCreate gives
				// "PhotoActivity.onCreate() "; when every frame is in Utils the prefix stays
				// empty.
				strWhere = aElement.getClassName().substring(aElement.getClassName().lastIndexOf('.') + 1) + "." + aElement.getMethodName() + "() ";
				break;
			}
		}
		Log.d(TAG, strWhere + strMsg, e);
	}

	/**
	 * Goes through d, so it logs only in debug builds.
	 */
	public static void printSystemInfo(Activity activity)
	{
		d("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL
			+ ", densityDpi=" + activity.getResources().getDisplayMetrics().densityDpi + ", box=" + getBoxURL());
	}

	/** The tabs call the box from the UI thread, and hand downloaded files to viewers by path. */
	public static void setPolicy()
	{
		// permitAll lifts the checks that would otherwise reject network and disk access on the
		// main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	public static void clearAll()
	{
		// The thumbnail thread is stopped first; then scans, the cache handle and both play lists
		// are forgotten, so the next scan reads the box again.
		stopDownloadAndCacheImageFromListTask();
		m_mapScanCache.clear();
		m_aDiskLruCache = null;
		m_listCurrentFileData = null;
		m_listCurrentAudioFileData = null;
	}

	//------------------------------------------------------------------
	// File names and kinds
	//------------------------------------------------------------------
	private static boolean hasExtension(String strName, String[] aExts)
	{
		// A null name matches nothing, and the dot is required, so a bare "mp3" is not audio while
		// "A.MP3" is, being lowercased to "a.mp3".
		if (strName == null)
			return false;
		String strLower = strName.toLowerCase(Locale.US);
		for (String strExt : aExts) {
			if (strLower.endsWith("." + strExt))
				return true;
		}
		return false;
	}

	/** The kind is judged by the name's extension, in either case; the flag is the callers' own. */
	public static boolean isAudio(String strName, boolean isFlag) { return hasExtension(strName, AUDIO_EXTS); }

	public static boolean isVideo(String strName, boolean isFlag) { return hasExtension(strName, VIDEO_EXTS); }

	public static boolean isImage(String strName, boolean isFlag) { return hasExtension(strName, IMAGE_EXTS); }

	private static int getFileType(String strFilePathName)
	{
		// A trailing slash wins over any extension, so "Clips.mp4/" is a folder; -1 means no known
		// kind and is shown as Unknown and format_unknown.
		if (strFilePathName.endsWith("/")) return TYPE_FOLDER;
		if (isVideo(strFilePathName, false)) return TYPE_VIDEO;
		if (isAudio(strFilePathName, false)) return TYPE_AUDIO;
		if (isImage(strFilePathName, false)) return TYPE_PICTURE;
		if (hasExtension(strFilePathName, DOC_EXTS)) return TYPE_DOC;
		return -1;
	}

	public static String getFileTypeString(int iFileType)
	{
		switch (iFileType) {
			case TYPE_DOC: return "Document";
			case TYPE_VIDEO: return "Video";
			case TYPE_AUDIO: return "Audio";
			case TYPE_PICTURE: return "Picture";
			case TYPE_FOLDER: return "Folder";
			default: return "Unknown";
		}
	}

	public static void setFileTypeImageView(ImageView aImageView, int iFileType)
	{
		switch (iFileType) {
			case TYPE_DOC: aImageView.setImageResource(R.drawable.format_doc); break;
			case TYPE_VIDEO: aImageView.setImageResource(R.drawable.format_movie); break;
			case TYPE_AUDIO: aImageView.setImageResource(R.drawable.format_music); break;
			case TYPE_PICTURE: aImageView.setImageResource(R.drawable.format_photo); break;
			case TYPE_FOLDER: aImageView.setImageResource(R.drawable.format_folder); break;
			// Also taken for -1, the value getFileType gives to names of no known kind.
			default: aImageView.setImageResource(R.drawable.format_unknown);
		}
	}

	/** "Music/a.mp3" gives "a.mp3", "Music/Live/" gives "Live". */
	public static String getShortNameFromURL(String strFilePathName)
	{
		if (strFilePathName == null)
			return "";
		// Only one trailing slash is dropped; null gives "", and a name without "/" comes back
		// whole because lastIndexOf then gives -1.
		String strName = strFilePathName.endsWith("/") ? strFilePathName.substring(0, strFilePathName.length() - 1) : strFilePathName;
		return strName.substring(strName.lastIndexOf('/') + 1);
	}

	//------------------------------------------------------------------
	// The box's HTTP calls (stubs/README.md lists them)
	//------------------------------------------------------------------
	private static String getBoxURL()
	{
		// Read on every call, so setting the property changes the address of all later requests.
		return System.getProperty("wifihd.box.url", DEFAULT_BOX_URL);
	}

	private static String encode(String strValue)
	{
		try {
			// A literal "+" is already encoded as %2B, so only the "+" URLEncoder writes for
			// spaces is replaced, and "My File" becomes "My%20File", usable in a path as well as a
			// form.
			return URLEncoder.encode(strValue, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			// UTF-8 is always supported on the Java platform, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	/** The box's URL of a path relative to its share root, each part encoded. */
	public static String getHttpServerURLString(String strFilePathName)
	{
		StringBuilder aURL = new StringBuilder(getBoxURL()).append("/files/");
		// The -1 limit keeps empty parts, so "Music/Live/" splits into "Music", "Live" and "" and
		// the URL keeps its trailing slash: "/files/Music/Live/".
		String[] aParts = strFilePathName.split("/", -1);
		for (int i = 0; i < aParts.length; i++) {
			aURL.append(i > 0 ? "/" : "").append(encode(aParts[i]));
		}
		return aURL.toString();
	}

	private static HttpURLConnection openURL(String strURL) throws IOException
	{
		// openConnection does not connect yet; the request is sent on first use of the
		// connection's streams or response code.
		HttpURLConnection aConnection = (HttpURLConnection) new URL(strURL).openConnection();
		aConnection.setConnectTimeout(HTTP_TIMEOUT);
		aConnection.setReadTimeout(HTTP_TIMEOUT * 6);
		return aConnection;
	}

	private static HttpURLConnection openConnection(String strPathAndQuery) throws IOException
	{
		return openURL(getBoxURL() + strPathAndQuery);
	}

	private static byte[] readBytes(InputStream aInput) throws IOException
	{
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = aInput.read(buffer)) > 0; ) {
			aBytes.write(buffer, 0, n);
		}
		aInput.close();
		return aBytes.toByteArray();
	}

	private static String readAll(InputStream aInput) throws IOException
	{
		return new String(readBytes(aInput), "UTF-8");
	}

	/** GET, or POST of the form when one is given; the body of a 200 answer, else null. */
	private static String httpRequest(String strPath, String strForm)
	{
		try {
			HttpURLConnection aConnection = openConnection(strPath);
			if (strForm != null) {
				aConnection.setDoOutput(true);
				aConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream aOutput = aConnection.getOutputStream();
				aOutput.write(strForm.getBytes("UTF-8"));
				aOutput.close();
			}
			// getResponseCode sends the request if it has not gone yet, and waits for the answer.
			if (aConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				d("HTTP " + aConnection.getResponseCode() + " for " + strPath);
				return null;
			}
			return readAll(aConnection.getInputStream());
		} catch (IOException e) {
			d(strPath, e);
			return null;
		}
	}

	/** The box's "key=value" lines, or null when it does not answer. */
	private static Map<String, String> getStatusFromHttp()
	{
		String strBody = httpRequest("/status", null);
		if (strBody == null)
			return null;
		Map<String, String> aMap = new HashMap<String, String>();
		for (String strLine : strBody.split("\n")) {
			int iIndex = strLine.indexOf('=');
			if (iIndex > 0)
				aMap.put(strLine.substring(0, iIndex), strLine.substring(iIndex + 1).trim());
		}
		return aMap;
	}

	public static boolean getFWVersionAndDiskFreeSpaceFromHttp()
	{
		Map<String, String> aStatus = getStatusFromHttp();
		if (aStatus == null) {
			m_strFWVersion = "";
			m_iDiskFreeSpaceKB = 0;
			return false;
		}
		m_strFWVersion = aStatus.containsKey("fw") ? aStatus.get("fw") : "";
		// Values above Integer.MAX_VALUE are clamped, so "3000000000" gives 2147483647.
		m_iDiskFreeSpaceKB = (int) Math.min(Integer.MAX_VALUE, Long.parseLong(aStatus.get("free_kb")));
		return true;
	}

	/** 0 gateway, 2 bridge (ISP), -1 when the box does not answer. */
	public static int getOperationModeFromHttp()
	{
		Map<String, String> aStatus = getStatusFromHttp();
		return aStatus == null ? -1 : Integer.parseInt(aStatus.get("mode"));
	}

	public static boolean setOperationModeFromHttp(int iOperationMode)
	{
		// Success means only that the box answered 200; the body is ignored.
		return httpRequest("/mode", "mode=" + iOperationMode) != null;
	}

	public static boolean getWifiStorageStatusFromHttp()
	{
		Map<String, String> aStatus = getStatusFromHttp();
		if (aStatus == null)
			return false;
		m_strCurrent_SSID = aStatus.get("ssid");
		m_isEnablePassword = "on".equals(aStatus.get("password"));
		m_strCurrent_AP_SSID = aStatus.get("ap_ssid");
		m_strCurrent_AP_Status = aStatus.get("ap_status");
		return true;
	}

	/** Refreshes the box's current SSID in the background. */
	public static void doKeepCurrentSSIDTask()
	{
		// The result is ignored; the static fields change only when the box answers.
		new Thread(new Runnable() {
			public void run() {
				getWifiStorageStatusFromHttp();
			}
		}).start();
	}

	public static boolean setSSIDFromHttp(String strSSID)
	{
		// The SSID is encoded so "&" or "=" inside it cannot break the form.
		return httpRequest("/ssid", "ssid=" + encode(strSSID)) != null;
	}

	public static boolean setPasswordFromHttp(boolean isEnablePassword, String strPassword)
	{
		return httpRequest("/password", "enable=" + (isEnablePassword ? "on" : "off") + "&password=" + encode(strPassword)) != null;
	}

	/** The access points the box sees; null when it does not answer. */
	public static CopyOnWriteArrayList<WifiAP_Class> getSiteSurveyFromHttp()
	{
		String strBody = httpRequest("/survey", null);
		if (strBody == null)
			return null;
		CopyOnWriteArrayList<WifiAP_Class> aList = new CopyOnWriteArrayList<WifiAP_Class>();
		// One line an access point: SSID, BSSID, channel, encryption, signal, status.
		for (String strLine : strBody.split("\n")) {
			// The -1 limit keeps trailing empty fields, so a line with an empty status still has
			// six fields; lines with fewer are skipped.
			String[] aFields = strLine.split("\t", -1);
			if (aFields.length < 6)
				continue;
			WifiAP_Class aWifiAP = new WifiAP_Class();
			aWifiAP.pocketAP_ssid = aFields[0];
			aWifiAP.BSSID = aFields[1];
			aWifiAP.pocket_channel = aFields[2];
			aWifiAP.pocket_encrypt = aFields[3];
			// "no" in any case means no encryption and gives "OFF"; any other value gives "ON".
			aWifiAP.wepEnabled0 = "no".equalsIgnoreCase(aFields[3]) ? "OFF" : "ON";
			aWifiAP.iSignalStrength = Integer.parseInt(aFields[4]);
			aWifiAP.AP_STATUS = aFields[5];
			aList.add(aWifiAP);
		}
		return aList;
	}

	/** Sends every field of the access point, key or PSK included, as a form. */
	public static boolean connectAPFromHttp(WifiAP_Class aWifiAP)
	{
		StringBuilder strForm = new StringBuilder();
		try {
			// Every declared String field of WifiAP_Class is sent under its Java field name;
			// fields of other types, such as the int signal strength, are left out, and no order
			// of the fields is relied on.
			for (Field aField : WifiAP_Class.class.getDeclaredFields()) {
				if (aField.getType() == String.class)
					strForm.append(strForm.length() > 0 ? "&" : "").append(aField.getName()).append("=").append(encode((String) aField.get(aWifiAP)));
			}
		} catch (IllegalAccessException e) {
			d(e);
			return false;
		}
		return httpRequest("/connect", strForm.toString()) != null;
	}

	public static boolean rebootWifiStorageFromHttp()
	{
		// The empty form makes this a POST with no body rather than a GET.
		return httpRequest("/reboot", "") != null;
	}

	public static boolean stopSearchingFromHttp()
	{
		return httpRequest("/stop-search", "") != null;
	}

	/** The box checks fw.bin on its disk and updates itself from it. */
	public static boolean updateFirmwareByHttpURL()
	{
		return httpRequest("/firmware", "file=fw.bin") != null;
	}

	/** Bytes of a file on the box, -1 when it has none. */
	public static int getRemoteFileSizeFromHttp(String strFilePathName)
	{
		String strBody = httpRequest("/size?path=" + encode(strFilePathName), null);
		// The trimmed body is parsed as the size; no answer gives -1.
		return strBody == null ? -1 : Integer.parseInt(strBody.trim());
	}

	/** A folder of the box ("" the share page), or with a null path every file of that kind. */
	private static List<FileData> getFileDataListFromHttp(String strPath, int iFileType)
	{
		String strQuery = null;
		if (strPath != null) {
			strQuery = "/list?path=" + encode(strPath);
		} else {
			// Any kind other than picture, video or audio, TYPE_DOC included, searches the
			// document extensions.
			String[] aExts = iFileType == TYPE_PICTURE ? IMAGE_EXTS : iFileType == TYPE_VIDEO ? VIDEO_EXTS : iFileType == TYPE_AUDIO ? AUDIO_EXTS : DOC_EXTS;
			// The extensions are joined as "jpg,jpeg,png,gif,bmp,webp" and encoded, so each comma
			// is sent as %2C.
			strQuery = "/search?ext=" + encode(TextUtils.join(",", aExts));
		}
		String strBody = httpRequest(strQuery, null);
		if (strBody == null)
			return null;
		// One line an entry: size in bytes, a tab, the path (folders end with "/").
		List<FileData> aList = new ArrayList<FileData>();
		for (String strLine : strBody.split("\n")) {
			int iTab = strLine.indexOf('\t');
			// Lines without a tab are skipped, which also drops the empty line after a trailing
			// newline.
			if (iTab < 0)
				continue;
			FileData aFileData = new FileData();
			aFileData.FilePathName = strLine.substring(iTab + 1);
			// Whole kilobytes by integer division: "2048\tMusic/a.mp3" gives 2 KB and type audio,
			// and files under 1024 bytes show 0 KB.
			aFileData.FileSizeKB = Long.parseLong(strLine.substring(0, iTab)) / 1024;
			aFileData.FileType = getFileType(aFileData.FilePathName);
			aList.add(aFileData);
		}
		return aList;
	}

	/**
	 * Downloads a file of the box into a folder (null: the working download folder), at most
	 * lMaxBytes of it (-1: all) from byte lOffset; gives the local file.
	 */
	public static File downloadFile(String strFilePathName, String strLocalDir, int iBufferSize, long lMaxBytes, long lOffset) throws IOException
	{
		// The file is named after the last part of the path and overwrites a local file of that
		// name; the folder is created first if needed.
		File aDir = new File(strLocalDir != null ? strLocalDir : getWorkingDownloadDirString());
		aDir.mkdirs();
		File aFile = new File(aDir, getShortNameFromURL(strFilePathName));
		try (InputStream aInput = openURL(getHttpServerURLString(strFilePathName)).getInputStream();
			OutputStream aOutput = new FileOutputStream(aFile)) {
			// The offset is applied by skipping bytes of the answer, so the whole file is still
			// requested from the box.
			aInput.skip(lOffset);
			byte[] buffer = new byte[iBufferSize];
			long lLeft = lMaxBytes < 0 ? Long.MAX_VALUE : lMaxBytes;
			// Each read asks for at most what is left: with 10000 bytes wanted and an 8192-byte
			// buffer, reads ask for 8192 and then 1808, after which lLeft is 0 and the loop ends;
			// the cast cannot overflow since the minimum is at most the buffer length.
			for (int n; lLeft > 0 && (n = aInput.read(buffer, 0, (int) Math.min(buffer.length, lLeft))) > 0; lLeft -= n) {
				aOutput.write(buffer, 0, n);
			}
		}
		d("downloaded " + aFile + ", " + aFile.length() + " bytes");
		return aFile;
	}

	public static String getWorkingDownloadDirString()
	{
		// The phone's public Downloads folder, used by openFile through downloadFile.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	/** Sends a file of the phone to a folder of the box, keeping aCountSize[0] at the bytes sent. */
	public static boolean uploadFileToRemoteFromHttp(String strLocalFilePath, String strRemoteFolder, int[] aCountSize)
	{
		File aFile = new File(strLocalFilePath);
		// The count is an array so a caller on another thread can read progress; it starts at 0
		// for each upload.
		aCountSize[0] = 0;
		try {
			HttpURLConnection aConnection = openConnection("/upload?path=" + encode(strRemoteFolder) + "&name=" + encode(aFile.getName()));
			aConnection.setDoOutput(true);
			// Fixed-length streaming sends the body as it is written without buffering it all; the
			// bytes written must add up to that length.
			aConnection.setFixedLengthStreamingMode(aFile.length());
			InputStream aInput = new FileInputStream(aFile);
			OutputStream aOutput = aConnection.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = aInput.read(buffer)) > 0; ) {
				aOutput.write(buffer, 0, n);
				aCountSize[0] += n;
			}
			aInput.close();
			aOutput.close();
			// The box answers with the size it has stored.
			return aConnection.getResponseCode() == HttpURLConnection.HTTP_OK
				&& Long.parseLong(readAll(aConnection.getInputStream()).trim()) == aFile.length();
		} catch (IOException e) {
			d(e);
			return false;
		}
	}

	public static String getSelectRemoteTargetPath() { return m_strSelectRemoteTargetPath; }

	public static void setSelectRemoteTargetPath(String strPath) { m_strSelectRemoteTargetPath = strPath; }

	//------------------------------------------------------------------
	// The phone's network
	//------------------------------------------------------------------
	/** The phone is on Wi-Fi, the box's network. */
	public static boolean isNetworkAvailable(Context context)
	{
		// Stores the application context as a side effect, which isInternetConnected depends on;
		// only a connected Wi-Fi network counts, so mobile data gives false.
		m_aAppContext = context.getApplicationContext();
		ConnectivityManager aManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aInfo = aManager.getActiveNetworkInfo();
		return aInfo != null && aInfo.isConnected() && aInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The phone's active network reaches the internet, as the phone has validated it. */
	public static boolean isInternetConnected()
	{
		// Gives false until isNetworkAvailable has run once.
		if (m_aAppContext == null)
			return false;
		ConnectivityManager aManager = (ConnectivityManager) m_aAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities aCapabilities = aManager.getNetworkCapabilities(aManager.getActiveNetwork());
		return aCapabilities != null && aCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	/** Firmware "1.04" and later; a version that is not a number is too old. */
	private static boolean isFWVersionAtLeast104(String strVersion)
	{
		try {
			// Compared as a decimal number: "1.1" passes as 1.1, "1.10" too, "1.03" fails, and
			// "v1.05" or the empty string left by a failed status fail through the exception.
			return Double.parseDouble(strVersion.trim()) >= 1.04;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The phone is on Wi-Fi, the box answers and, unless isSkipFWCheck, its firmware is 1.04 or
	 * later; else says why and gives false.
	 */
	public static boolean checkNetworkStatus(Activity activity, boolean isSkipFWCheck)
	{
		// The checks run in order and stop at the first failure, each with its own dialog; the box
		// call in between also refreshes m_strFWVersion and m_iDiskFreeSpaceKB.
		if (!isNetworkAvailable(activity)) {
			showMyDialog(null, activity.getString(R.string.lbl_wifi_not_ready), activity);
			return false;
		}
		if (!getFWVersionAndDiskFreeSpaceFromHttp()) {
			showMyDialog(null, activity.getString(R.string.lbl_wifi_storage_not_ready), activity);
			return false;
		}
		if (!isSkipFWCheck && !isFWVersionAtLeast104(m_strFWVersion)) {
			showMyDialog(activity.getString(R.string.lbl_wifi_storage_fw_not_compatitable),
				activity.getString(R.string.lbl_wifi_storage_upgrade_104_up), activity);
			return false;
		}
		return true;
	}

	//------------------------------------------------------------------
	// Dialogs and messages, safe from any thread
	//------------------------------------------------------------------
	public static void showMyDialog(final String strTitle, final String strMessage, final Activity activity)
	{
		// Posted to the UI thread, so worker threads may call it; a null title shows the dialog
		// without one.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle(strTitle).setMessage(strMessage)
					.setPositiveButton(activity.getString(R.string.lbl_ok), null).show();
			}
		});
	}

	/** A toast; the flag is the callers' own. */
	public static void showShortMsg(final Activity activity, final String strMessage, final int iDuration, boolean isFlag)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// iDuration is passed to Toast, so it takes Toast.LENGTH_SHORT or
				// Toast.LENGTH_LONG.
				Toast.makeText(activity, strMessage, iDuration).show();
			}
		});
	}

	public static void showPageInfo(Activity activity, ArrayAdapter<FileData> aAdapter)
	{
		if (aAdapter == null || aAdapter.getCount() == 0)
			showShortMsg(activity, activity.getString(R.string.main_no_items), Toast.LENGTH_SHORT, true);
		else
			showShortMsg(activity, aAdapter.getCount() + " items", Toast.LENGTH_SHORT, true);
	}

	/** Yes closes the app: the main window with its tabs. */
	public static void showExitDialog(final Activity activity)
	{
		new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.dlg_are_you_sure_want_to_exit)).setCancelable(false)
			.setPositiveButton(activity.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// getHost finishes the window that holds the tabs, not just the tab that
					// showed the dialog.
					getHost(activity).finish();
				}
			})
			.setNegativeButton(activity.getString(R.string.lbl_no), null).show();
	}

	public static void showWiFiSetting(Activity activity)
	{
		activity.startActivity(new Intent(activity, ConnectAPStepsActivity.class));
	}

	//------------------------------------------------------------------
	// The title bar: a tab's is its parent's
	//------------------------------------------------------------------
	private static Activity getHost(Activity activity)
	{
		// A tab's activity has a parent, and the title bar buttons live in the parent's layout, so
		// every title bar helper looks its views up there.
		return activity.getParent() != null ? activity.getParent() : activity;
	}

	public static void enableUploadButton(Activity activity, boolean isEnable)
	{
		// INVISIBLE hides the button but keeps its space, so the title bar layout does not shift.
		getHost(activity).findViewById(R.id.btn_upload).setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
	}

	/** Settings shown and back hidden, or the other way round. */
	public static void enableSettingButton(Activity activity, boolean isEnable)
	{
		getHost(activity).findViewById(R.id.btn_setting).setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
		getHost(activity).findViewById(R.id.btn_back).setVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);
	}

	public static void disableLeftTopButton(Activity activity)
	{
		getHost(activity).findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
	}

	//------------------------------------------------------------------
	// File lists
	//------------------------------------------------------------------
	private static int getTabFileType(Activity activity)
	{
		// Anything other than the photo, movie and music tabs counts as documents; that kind
		// matters only for scans with a null path.
		if (activity instanceof PhotoActivity) return TYPE_PICTURE;
		if (activity instanceof MovieActivity) return TYPE_VIDEO;
		if (activity instanceof MusicActivity) return TYPE_AUDIO;
		return TYPE_DOC;
	}

	private static void fillList(List<FileData> aListFileData, List<FileData> aNewList, ArrayAdapter<FileData> aAdapter)
	{
		// The caller's list is refilled in place because its adapter was built on that very list;
		// this must run on the UI thread, as it notifies the adapter.
		aListFileData.clear();
		aListFileData.addAll(aNewList);
		Collections.sort(aListFileData, new FileDataComparator());
		aAdapter.notifyDataSetChanged();
	}

	/**
	 * Refills the list with a folder of the box, or with a null path with every file of the
	 * calling tab's kind; a list already read is reused unless isFresh.
	 */
	public static void doScanFileDataTask(final Activity activity, final ArrayAdapter<FileData> aAdapter,
			final List<FileData> aListFileData, final String strPath, boolean isFresh)
	{
		final int iFileType = getTabFileType(activity);
		// For example the folder "Music/" gives "path:Music/", and a null path on the photo tab
		// gives "kind:4".
		final String strKey = strPath != null ? "path:" + strPath : "kind:" + iFileType;
		List<FileData> aCached = m_mapScanCache.get(strKey);
		// A cached list skips the network and the progress dialog entirely.
		if (!isFresh && aCached != null) {
			fillList(aListFileData, aCached, aAdapter);
			startCacheImageTask(activity, aAdapter, aListFileData);
			return;
		}

		final ProgressDialog aDialog = ProgressDialog.show(activity, null, null, true, true);
		// The content view is set after show, and its ImageView searching_progress_bar must hold
		// an AnimationDrawable, or the cast fails.
		aDialog.setContentView(R.layout.progressbar_searching);
		((AnimationDrawable) ((ImageView) aDialog.findViewById(R.id.searching_progress_bar)).getDrawable()).start();
		new Thread(new Runnable() {
			public void run() {
				List<FileData> aNewList = getFileDataListFromHttp(strPath, iFileType);
				if (aNewList != null && activity instanceof RemoteFolderBrowserActivity) {
					// The remote folder browser keeps only folders; removal goes over a copy,
					// since removing from the list being iterated would throw.
					for (FileData aFileData : new ArrayList<FileData>(aNewList)) {
						if (aFileData.FileType != TYPE_FOLDER)
							aNewList.remove(aFileData);
					}
				}
				final List<FileData> aResult = aNewList;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						aDialog.dismiss();
						// On failure nothing is cached and the shown list is left as it was, so
						// the next call asks the box again.
						if (aResult == null) {
							showMyDialog(null, activity.getString(R.string.lbl_wifi_storage_not_ready), activity);
							return;
						}
						// The list stored is the one after folder filtering.
						m_mapScanCache.put(strKey, aResult);
						fillList(aListFileData, aResult, aAdapter);
						startCacheImageTask(activity, aAdapter, aListFileData);
					}
				});
			}
		}).start();
	}

	/** Lists a folder of the phone; paths are relative to "/", folders end with "/". */
	public static void doScanLocalFileData(Activity activity, ArrayAdapter<FileData> aAdapter, List<FileData> aListFileData, String strPath)
	{
		List<FileData> aNewList = new ArrayList<FileData>();
		// Runs on the caller's thread and is not cached; "sdcard/" lists "/sdcard/" and gives
		// entries such as "sdcard/Music/", while listFiles returning null for a missing or
		// unreadable folder gives an empty list.
		File[] aFiles = new File("/" + strPath).listFiles();
		for (int i = 0; aFiles != null && i < aFiles.length; i++) {
			FileData aFileData = new FileData();
			aFileData.FilePathName = strPath + aFiles[i].getName() + (aFiles[i].isDirectory() ? "/" : "");
			aFileData.FileSizeKB = aFiles[i].length() / 1024;
			aFileData.FileType = getFileType(aFileData.FilePathName);
			aNewList.add(aFileData);
		}
		fillList(aListFileData, aNewList, aAdapter);
	}

	/**
	 * A copy, so index lookups stay stable when the adapter's list is later refilled.
	 */
	public static void setCurrentFileDataList(List<FileData> aList) { m_listCurrentFileData = new ArrayList<FileData>(aList); }

	public static List<FileData> getCurrentFileDataList() { return m_listCurrentFileData; }

	public static String getCurrentFilePathNameByIndex(int iIndex) { return getFilePathNameByIndex(m_listCurrentFileData, iIndex); }

	public static void setCurrentAudioFileDataList(List<FileData> aList) { m_listCurrentAudioFileData = new ArrayList<FileData>(aList); }

	public static List<FileData> getCurrentAudioFileDataList() { return m_listCurrentAudioFileData; }

	public static String getCurrentAudioFilePathNameByIndex(int iIndex) { return getFilePathNameByIndex(m_listCurrentAudioFileData, iIndex); }

	private static String getFilePathNameByIndex(List<FileData> aList, int iIndex)
	{
		// A null list or an index out of range gives null rather than throwing.
		return aList != null && iIndex >= 0 && iIndex < aList.size() ? aList.get(iIndex).FilePathName : null;
	}

	//------------------------------------------------------------------
	// Opening and playing
	//------------------------------------------------------------------
	public static void playVideo(List<FileData> aList, int iIndex, Activity activity)
	{
		// The list is stored for lookups through getCurrentFilePathNameByIndex, and the index goes
		// to the player as the extra "position".
		setCurrentFileDataList(aList);
		Intent aIntent = new Intent(activity, MyVideoPlayerActivity.class);
		aIntent.putExtra("position", iIndex);
		activity.startActivity(aIntent);
	}

	/** Downloads the file into the working download folder, then hands it to the phone's viewer. */
	public static void openFile(final String strFilePathName, final Activity activity)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					// The download runs on a worker thread; the whole file is fetched into the
					// download folder before any viewer is started.
					final File aFile = downloadFile(strFilePathName, null, 8192, -1L, 0L);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							String strExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(aFile).toString());
							String strType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt.toLowerCase(Locale.US));
							Intent aIntent = new Intent(Intent.ACTION_VIEW);
							aIntent.setDataAndType(Uri.fromFile(aFile), strType != null ? strType : "*/*");
							try {
								activity.startActivity(aIntent);
							} catch (ActivityNotFoundException e) {
								d(e);
								// With no app able to open the file, its local path is shown
								// instead.
								showShortMsg(activity, aFile.getPath(), Toast.LENGTH_LONG, true);
							}
						}
					});
				} catch (IOException e) {
					d(e);
					// A failed download shows the not-ready dialog; nothing is opened.
					showMyDialog(null, activity.getString(R.string.lbl_wifi_storage_not_ready), activity);
				}
			}
		}).start();
	}

	/** The audio file's embedded picture in the drawer, or the plain one. */
	public static void setEmbeddedPictureFromURL(Activity activity, String strFilePathName)
	{
		ImageView aImageView = (ImageView) activity.findViewById(R.id.bg_playing_music);
		byte[] aPicture = null;
		MediaMetadataRetriever aRetriever = new MediaMetadataRetriever();
		try {
			// The retriever reads the audio over HTTP on the caller's thread, with no extra
			// request headers.
			aRetriever.setDataSource(getHttpServerURLString(strFilePathName), new HashMap<String, String>());
			aPicture = aRetriever.getEmbeddedPicture();
		} catch (RuntimeException e) {
			d(e);
		} finally {
			try {
				// Released in finally, so it is freed whether or not the picture was read.
				aRetriever.release();
			} catch (IOException e) {
				d(e);
			}
		}
		Bitmap aBitmap = aPicture != null ? BitmapFactory.decodeByteArray(aPicture, 0, aPicture.length) : null;
		if (aBitmap != null)
			aImageView.setImageBitmap(aBitmap);
		else
			aImageView.setImageResource(R.drawable.bg_playing_music);
	}

	//------------------------------------------------------------------
	// Pictures and the thumbnail cache
	//------------------------------------------------------------------
	/** The power of two that keeps the decoded picture at least iReqWidth x iReqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options aOptions, int iReqWidth, int iReqHeight)
	{
		// For a 4000x3000 picture and 120x120 the size doubles while half the result still covers
		// the request: 2, 4, 8, 16, then 3000/32 is 93, below 120, so 16 is returned, decoding to
		// 250x187; when bounds are unknown the loop does not run and 1 is returned.
		int iInSampleSize = 1;
		while (aOptions.outHeight / (iInSampleSize * 2) >= iReqHeight && aOptions.outWidth / (iInSampleSize * 2) >= iReqWidth) {
			iInSampleSize *= 2;
		}
		return iInSampleSize;
	}

	/** The picture read from the box, decoded to about that size; null when it cannot be read. */
	public static Bitmap decodeSampledBitmapFromHttp(String strURL, int iReqWidth, int iReqHeight)
	{
		try {
			// The whole file is read into memory once so it can be decoded twice, first for bounds
			// only and then sampled.
			byte[] aData = readBytes(openURL(strURL).getInputStream());
			BitmapFactory.Options aOptions = new BitmapFactory.Options();
			aOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(aData, 0, aData.length, aOptions);
			aOptions.inSampleSize = calculateInSampleSize(aOptions, iReqWidth, iReqHeight);
			aOptions.inJustDecodeBounds = false;
			// Gives null as well when the bytes are not a picture BitmapFactory can decode.
			return BitmapFactory.decodeByteArray(aData, 0, aData.length, aOptions);
		} catch (IOException e) {
			d(strURL, e);
			return null;
		}
	}

	private static synchronized DiskLruCache getDiskLruCache(Context context)
	{
		// A null result from openCache is not kept, so the next call tries to open the cache
		// again; the limit is 10 MB in the "thumbnails" folder.
		if (m_aDiskLruCache == null)
			m_aDiskLruCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, "thumbnails"), 10 * 1024 * 1024);
		return m_aDiskLruCache;
	}

	public static Bitmap getBitmapFromDiskCache(String strFilePathName, boolean isLargeSize)
	{
		// Does not open the cache, so it gives null until a scan or a load has opened it.
		DiskLruCache aCache = m_aDiskLruCache;
		return aCache != null ? aCache.get(strFilePathName, isLargeSize) : null;
	}

	private static Bitmap loadAndCacheImage(Context context, String strFilePathName, boolean isLargeSize)
	{
		// Thumbnails are decoded toward 120 pixels a side, large pictures toward 400; only a
		// decoded bitmap is written to the cache.
		int iSize = isLargeSize ? 400 : 120;
		Bitmap aBitmap = decodeSampledBitmapFromHttp(getHttpServerURLString(strFilePathName), iSize, iSize);
		DiskLruCache aCache = getDiskLruCache(context);
		if (aBitmap != null && aCache != null)
			aCache.put(strFilePathName, aBitmap);
		return aBitmap;
	}

	/** Photo tab: reads, decodes small and caches each picture of the list, refreshing the grid. */
	private static void startCacheImageTask(final Activity activity, final ArrayAdapter<FileData> aAdapter, List<FileData> aListFileData)
	{
		// Only the photo tab caches pictures; any earlier caching thread is stopped before the new
		// one starts.
		if (!(activity instanceof PhotoActivity))
			return;
		stopDownloadAndCacheImageFromListTask();
		final DiskLruCache aCache = getDiskLruCache(activity);
		if (aCache == null)
			return;
		// A copy, so refilling the shown list during the run does not affect which pictures are
		// fetched.
		final List<FileData> aPictures = new ArrayList<FileData>(aListFileData);
		m_aThreadCacheImage = new Thread(new Runnable() {
			public void run() {
				for (FileData aFileData : aPictures) {
					// Checked before each picture, so a stopped or replaced worker returns only
					// after the picture it is fetching.
					if (m_aThreadCacheImage != Thread.currentThread())
						return;
					// Pictures already in the cache are skipped, and the grid is refreshed only
					// after a picture was added.
					if (!aCache.containsKey(aFileData.FilePathName) && loadAndCacheImage(activity, aFileData.FilePathName, false) != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								aAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
		m_aThreadCacheImage.start();
	}

	public static void stopDownloadAndCacheImageFromListTask()
	{
		Thread aThread = m_aThreadCacheImage;
		// The field is cleared before the interrupt so the worker's identity check fails at its
		// next picture.
		m_aThreadCacheImage = null;
		if (aThread != null)
			aThread.interrupt();
	}

	/** Loads one picture into the cache and shows it in that cell. */
	public static void doLoadSingleImageTask(final String strFilePathName, final boolean isLargeSize, final Activity activity, final ImageView aImageView)
	{
		new Thread(new Runnable() {
			public void run() {
				// Always fetches from the box, even when the picture is already cached; when it
				// fails, the cell keeps its current image.
				final Bitmap aBitmap = loadAndCacheImage(activity, strFilePathName, isLargeSize);
				if (aBitmap != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							aImageView.setImageBitmap(aBitmap);
							aImageView.setTag("B");
						}
					});
				}
			}
		}).start();
	}
}

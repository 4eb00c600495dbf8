/*
 * Keeps bitmaps as compressed files in one directory and tracks them in an access-ordered map from
 * key to file path, so the least recently used files are deleted first when the item or byte limit
 * is exceeded. openCache checks the directory and free space, picks the byte limit, and is the
 * only way to build an instance. put writes a bitmap file, registers it and trims the cache. get
 * and containsKey also register a key's file when it is on disk but not yet in the map. All of
 * them build file names with createFilePath, so one key maps to the same path in every call.
 */
package com.velrobex.wifihd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskLruCache {
	private static final String TAG = "DiskLruCache";
	private static final String CACHE_FILENAME_PREFIX = "c_";
	private static final int INITIAL_CAPACITY = 32;
    private static final float LOAD_FACTOR = 0.75f;
    /**
     * Number of entries in the map, refreshed after each insert and removal.
     */
    private int cacheSize = 0;
    /**
     * Running total of the lengths of registered files; it grows in the private put and shrinks in
     * flushCache.
     */
    private int cacheByteSize = 0;
    /**
     * Item limit; flushCache trims while cacheSize is above it.
     */
    private final int maxCacheItemSize = 5000;
    /**
     * Default byte limit, always replaced by the constructor value chosen in openCache.
     */
    private long maxCacheByteSize = 1024 * 1024 * 5; // 5 MB
    /**
     * Caps deletions per flushCache call, so one put can leave the cache still over its limits
     * until later puts trim further.
     */
    private static final int MAX_REMOVALS = 4;
    private final File mCacheDir;
    /**
     * With access order (third argument true), each get or put moves a key to the end, so
     * iteration starts at the least recently used key. The synchronized wrapper guards single
     * calls, and compound steps lock on the map itself.
     */
    private final Map<String, String> mLinkedHashMap =
    		Collections.synchronizedMap(new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));
	    
	/**
	 * Matches only files with the cache prefix, so clearCache leaves other files in the directory
	 * alone.
	 */
	private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(CACHE_FILENAME_PREFIX);
        }
    };
    
	/**
	 * Format and quality used by writeBitmapToFile until setCompressParams changes them.
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 80;
	     
    private DiskLruCache(File cacheDir, long maxByteSize) {
    	mCacheDir = cacheDir;
    	maxCacheByteSize = maxByteSize;
    }
    
  //Open a previous created cache, or creates one if no previous cache exists.
    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
    	// mkdir creates only the last path element; if the parent is missing, the directory check
    	// below fails and null is returned.
    	if (!cacheDir.exists()) {
    		cacheDir.mkdir();
    	}
    	
    	if (cacheDir.isDirectory() && cacheDir.canWrite()) {
    		// Falls back to half the requested limit when space is short. For a 5 MB request with
    		// 3 MB usable, 3 MB is more than 2.5 MB, so the limit becomes 2.5 MB; with 2 MB
    		// usable, null is returned.
    		if (cacheDir.getUsableSpace() > maxByteSize) {
    			return new DiskLruCache(cacheDir, maxByteSize);
    		} else if (cacheDir.getUsableSpace() > (maxByteSize / 2)) {
    			return new DiskLruCache(cacheDir, (maxByteSize / 2));
    		}
    	}
    	return null;
    }
    
  //Add an image to the disk cache
    public void put(String key, Bitmap data) {
    	// Holding the map lock makes the absent check, the file write and the trim one step, so
    	// two threads cannot both write the same key.
    	synchronized (mLinkedHashMap) {
    		// A key that is already present is kept as it is, and the new bitmap is not written.
    		if (mLinkedHashMap.get(key) == null) {
                try {
                	String temp = createFilePath(mCacheDir, key);
                	// Only a compress that returns true registers the file and trims the cache.
                	if (writeBitmapToFile(data, temp)) {
	                	put(key, temp);
	                	flushCache();
	                }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Error in put: " + e.getMessage());
                } catch (IOException e) {
                	Log.e(TAG, "Error in put: " + e.getMessage());
                }
            }
    	}
    }
    
  //Add a file to the disk cache
    private void put(String key, String file) {
    	mLinkedHashMap.put(key, file);
        cacheSize = mLinkedHashMap.size();
        // The length is read from the written file, so the byte total follows the compressed size
        // on disk.
        cacheByteSize += new File(file).length();
    }
    
  //Flush the cache, removing oldest entries if the total size is over the specified cache size
  //Note that this isn't keeping track of stale files in the cache directory that aren't in the HashMap.
    private void flushCache() {
        Map.Entry<String, String> eldestEntry;
        File eldestFile;
        long eldestFileSize;
        int count = 0;
        
        // Example: with a 5 MB limit and 5.3 MB registered, each pass deletes the least recently
        // used file and subtracts its length, stopping once the total is 5 MB or less or after
        // four removals.
        while (count < MAX_REMOVALS && 
        		(cacheSize > maxCacheItemSize || (cacheByteSize > maxCacheByteSize))) {
        	eldestEntry = mLinkedHashMap.entrySet().iterator().next();
            eldestFile = new File(eldestEntry.getValue());
            // The length is read before the delete because a deleted file reports length 0.
            eldestFileSize = eldestFile.length();
            mLinkedHashMap.remove(eldestEntry.getKey());
            eldestFile.delete();
            cacheSize = mLinkedHashMap.size();
            cacheByteSize -= eldestFileSize;
            count++;
            
            Utils.d("Removed cache file, " + eldestFile + ", " + eldestFileSize);
        }
    }
   
   //get a photo bitmap from mLinkedHashMap
    public Bitmap get(String key, boolean isLargeSize) {
    	Bitmap aBitmap = null;
    	final int iScreenWidth = 400, iScreenHeight = 400;
    	final int iThumbScreenWidth = 120, iThumbScreenHeight = 120;
    	final BitmapFactory.Options aBitmapOption = new BitmapFactory.Options();
    	InputStream aInputStream = null;
		
        // The lock covers both the lookup and the late registration; the recursive call takes the
        // same lock again, which Java allows.
        synchronized (mLinkedHashMap) {
            final String file = mLinkedHashMap.get(key);
            final String keyFile = createFilePath(key);
            if(file != null) {	
	    		try {
	    			aInputStream = new FileInputStream(file);
	    		    // The first pass reads only the image bounds into the options, without
	    		    // allocating pixels, so the sample size can be based on the real dimensions.
	    		    aBitmapOption.inJustDecodeBounds = true;  
	    			BitmapFactory.decodeStream(aInputStream, null, aBitmapOption);
	    			aInputStream.close();
	    			
	    			// Calculate inSampleSize
	    			if(isLargeSize) {
	    				// inSampleSize comes from Utils.calculateInSampleSize, using the bounds
	    				// just read and the target size.
	    				aBitmapOption.inSampleSize = Utils.calculateInSampleSize(aBitmapOption,
		        					iScreenWidth, iScreenHeight);
	    			}
	    			else {
	    				aBitmapOption.inSampleSize = Utils.calculateInSampleSize(aBitmapOption,
	    						iThumbScreenWidth, iThumbScreenHeight);
	    			}
			        
	
	    			// Decode bitmap with inSampleSize set
			        aBitmapOption.inJustDecodeBounds = false;
			        aBitmapOption.inInputShareable = true;
			        aBitmapOption.inPurgeable = true;
			        aBitmapOption.inScaled = true;
			        // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of the
			        // decoded bitmap.
			        aBitmapOption.inPreferredConfig= Bitmap.Config.RGB_565;

					// The stream is reopened because the bounds pass used up the first one.
					aInputStream = new FileInputStream(file);
					aBitmap = BitmapFactory.decodeStream(aInputStream, null, aBitmapOption);
	    		} catch (FileNotFoundException e1){
	    			Utils.d("File Not Found !", e1);
	    		}
	    		catch(Exception e2) {
	    			Utils.d("Exception !", e2);
	    		}
	    		finally { 
	    			// Closes the second stream; the first was closed after the bounds pass.
	    			if (aInputStream != null) {
	    				try {
	    					aInputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	    			}
	    		}
            } else {
            	// A file already on disk for this key is registered and the lookup retried. The
            	// retry then finds the map entry, so the recursion goes only one level deep.
            	if (new File(keyFile).exists()) {
		        	put(key, keyFile);
		        	return get(key, isLargeSize);
		        }
            }
        }
        return aBitmap;
    }
    
    /**
     * Returns true for keys in the map and for keys whose file exists on disk. Such a file is
     * registered as a side effect, so later get calls find it in the map.
     */
    public boolean containsKey(String key) {
    	if(!mLinkedHashMap.containsKey(key)) {
    		final String temp = createFilePath(mCacheDir, key);
    		if (new File(temp).exists()) {
    			put(key, temp);
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return true;
    	}
    }
    
  //Remove all the items from the cache
    public void clearCache() {
        clearCache(mCacheDir);
    }

    public static void clearCache(final Context context, final String uniqueName) {
        File fileDeleted = getDiskCacheDir(context, uniqueName);
        clearCache(fileDeleted);
    }

    /**
     * Deletes only prefixed files in the directory; the map and size counters of an open instance
     * are not changed.
     */
    private static void clearCache(final File cacheDir) {
        final File[] files = cacheDir.listFiles(cacheFileFilter);
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }
    
  //Get a usable cache directory (external if available, internal otherwise).
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Internal cache storage is used only when external storage is both not mounted and
        // removable; in every other case the external storage root is the base path.
        final String cachePath =
        		(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
        		Environment.isExternalStorageRemovable()) ? context.getCacheDir().getPath() : Environment.getExternalStorageDirectory().getPath();

        return new File(cachePath +File.separator +uniqueName);
    }
    
   //build the cache file path for a key, prefixed and with unsafe characters replaced
    public static String createFilePath(File pDir, String pURL) {
    	String strFilePathName = null;
    	try {
	        strFilePathName = pDir.getAbsolutePath() +File.separator +
	        						CACHE_FILENAME_PREFIX +pURL.replace("*", "").replace("/", "_").replace(" ", "+");
    	} catch(Exception e) {
    		// A failure such as a null key is logged, and null is returned.
    		Log.e(TAG, "createFilePath - " +e);
    	}
        return strFilePathName;
    }
    
   //build the cache file path for a key inside this cache's directory
    public String createFilePath(String pURL) {
        return createFilePath(mCacheDir, pURL);
    }

    
    //sets compressed file format
    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
    }
    
   //Write a bitmap to a file. Call setCompressParams() to set file format and quality.
    private boolean writeBitmapToFile(Bitmap bitmap, String filePathAndName) throws IOException, FileNotFoundException {
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filePathAndName), 1024);
            // Returns the result of compress; the finally block closes the stream whether compress
            // succeeds, fails or throws.
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }  
}

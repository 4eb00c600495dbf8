/*
 * Supplies square image cells for a list or grid of FileData entries. Each cell shows the bitmap
 * that Utils.getBitmapFromDiskCache returns for the entry's FilePathName, or a placeholder icon
 * when that call returns null. getView reads from the list given to the constructor, so addAll
 * changes items through the parent adapter to keep that list and the adapter's count the same.
 */
package com.velrobex.wifihd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends ArrayAdapter<FileData> {
	/**
	 * Tag set on a cell that shows a cached bitmap and cleared to null when it shows the
	 * placeholder, so a cell's tag tells which of the two it holds.
	 */
	private String FLAG_STRING = "B";
	private Context m_Context = null;	
	private List<FileData> m_listFileData = null;

	public PhotoAdapter(Context ctx, int textViewResourceId, List<FileData> aListFileData) {
		super(ctx, 0, aListFileData);
		this.m_Context = ctx;
		this.m_listFileData = aListFileData;
	}
    
	public void addAll(List<FileData> aRemoteFileDataList){
		// Replaces the items of the list given to the constructor, which the parent ArrayAdapter
		// counts and getView reads; the copy keeps them when that same list is passed in.
		List<FileData> aNewList = new ArrayList<FileData>(aRemoteFileDataList);
		clear();
		super.addAll(aNewList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		String strFilePathName = this.m_listFileData.get(position).FilePathName;
		
		int densityDpi = this.m_Context.getResources().getDisplayMetrics().densityDpi;
		ImageView aImageView = null;
		
		if (convertView == null) {			
			aImageView = new ImageView(this.m_Context);			
			aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// API levels 11 to 14 subtract 30 from densityDpi and the others subtract 90, used as
			// pixels: at 240 dpi a cell is 210 by 210 on API 12 and 150 by 150 on API 16.
			if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 15) {
				aImageView.setLayoutParams(new AbsListView.LayoutParams(densityDpi - 30, densityDpi - 30));	
			} else {
				aImageView.setLayoutParams(new AbsListView.LayoutParams(densityDpi - 90, densityDpi - 90));		
			}			
			aImageView.setPadding(10, 10, 10, 10);
			aImageView.setImageResource(R.drawable.icon_photo);
		} else {
			// A recycled cell keeps the size and padding it was given when it was created; only
			// its image and tag are replaced below.
			aImageView = (ImageView) convertView;
		}

		Bitmap aBitmap = Utils.getBitmapFromDiskCache(strFilePathName, true);
		
		if (aBitmap != null) {			
			aImageView.setImageBitmap(aBitmap);
			aImageView.setTag(FLAG_STRING);
		} else {
			// Both the tag and the image are reset because a recycled cell may still show another
			// row's bitmap.
			aImageView.setTag(null);
			aImageView.setImageResource(R.drawable.icon_photo);
		}
		
        return aImageView;
	}
}

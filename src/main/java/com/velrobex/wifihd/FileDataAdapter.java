/*
 * Binds each FileData to a row of the list_view_detail layout, showing a type icon, the short name
 * taken from the path, and the type name with the size. Rows are read from the same list given to
 * the ArrayAdapter constructor, so changes to that list show up when the adapter refreshes.
 */
package com.velrobex.wifihd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileDataAdapter extends ArrayAdapter<FileData>
{
	private List<FileData> m_listFileData;

	public FileDataAdapter(Context context, int textViewResourceId, List<FileData> listFileData) {
		super(context, textViewResourceId, listFileData);
		m_listFileData = listFileData; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; a new one is inflated only when none is given.
		View cvrtView = convertView; //a view we want to reuse

		if (cvrtView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cvrtView = inflater.inflate(R.layout.list_view_detail, null);
		}
		
		if (m_listFileData != null) {
			final FileData aRemoteFileObj = m_listFileData.get(position);
			if (aRemoteFileObj != null) {
                final ImageView pImageView = (ImageView)cvrtView.findViewById(R.id.icon_file_format);
                Utils.setFileTypeImageView(pImageView, aRemoteFileObj.FileType);
                
                final TextView pTopTextView = (TextView)cvrtView.findViewById(R.id.toptext);
                pTopTextView.setText(Utils.getShortNameFromURL(aRemoteFileObj.FilePathName));

                final TextView pBottomTextView = (TextView)cvrtView.findViewById(R.id.bottomtext);
                // A FileSizeKB of 0 is shown as 1KB; any other value is shown as stored.
                pBottomTextView.setText(Utils.getFileTypeString(aRemoteFileObj.FileType)
                		+ ", "+ ((aRemoteFileObj.FileSizeKB == 0) ? 1 : aRemoteFileObj.FileSizeKB) +"KB");
			}	
		}
		return cvrtView;
	}
}

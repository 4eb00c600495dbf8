package com.velrobex.wifihd;

import java.util.Comparator;

//Sort directories first, then by name (a to z, case-insensitive)
public class FileDataComparator implements Comparator<FileData> 
{
	/**
	 * Utils.TYPE_FOLDER counts as a directory here. Any exception, such as a null path, yields -1,
	 * which can make the ordering inconsistent.
	 */
	public int compare(FileData lhs, FileData rhs) {
		int iRS = -1;
		try {
			boolean isDirectory1 = lhs.FileType == Utils.TYPE_FOLDER;
			boolean isDirectory2 = rhs.FileType == Utils.TYPE_FOLDER;
			
			if(!isDirectory1 && isDirectory2){ //lhs is the file, rhs is the dir
		        iRS = 999999;
			} else if(isDirectory1 && !isDirectory2) { //lhs is the dir, rhs is the file
				iRS = -999999;
			} else {
				iRS = lhs.FilePathName.toLowerCase().compareTo(rhs.FilePathName.toLowerCase());
			}
		} catch(Exception e) {
			Utils.d(e);
		}
		return iRS;
	}
}

/*
 * Record for one listed file: path, a type code with -1 meaning unknown, and size in KB; two
 * records are equal when path and type match, whatever the size.
 */
package com.velrobex.wifihd;

public class FileData
{
	public String FilePathName = "";
	public int FileType = -1; //unknown file type
	public long FileSizeKB = 0;
	
	public FileData() {
	}
	
	@Override
    public boolean equals(Object o) {
		boolean bResult = false;
		if((FilePathName != null) && (o != null) && (o instanceof FileData)
					&& (FilePathName.equals(((FileData)o).FilePathName)) 
					&& (FileType == ((FileData)o).FileType)) {
			bResult = true;
		}
        return bResult;
    }
}

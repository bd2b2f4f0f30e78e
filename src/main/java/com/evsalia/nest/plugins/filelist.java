/*
 * Lists the entries of a directory that are not hidden, using external storage when no path is
 * given. Entries are sorted with directories first and then by name, ignoring case. Each entry
 * becomes a map with path, date, type and, for files, size.
 */
package com.evsalia.nest.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("NewApi")
public class filelist extends AbstractPlugin
{
	@Override
	public void execute(String[] data) 
	{
		File dir = Environment.getExternalStorageDirectory();
		if(data != null && data.length > 0 && data[0] != null)
			dir = new File(data[0]);
		
		if(!dir.exists()) {
			super.callbackWithMessage(1, "NotFoundError");
			return;
		}

		File[] files = dir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File f) {
				return !f.isHidden();
			}
		});
		// listFiles returns null when the path is not a directory or cannot be read.
		if(files == null) {
			super.callbackWithMessage(1, "NotReadableError");
			return;
		}
		
		Arrays.sort(files, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() && f2.isFile())
					return -1;
				else if (f1.isFile() && f2.isDirectory())
					return 1;
				// Example: a folder "Zed" with the files "b.txt" and "A.txt" sorts as Zed, A.txt,
				// b.txt.
				return f1.getName().compareToIgnoreCase(f2.getName());
			}});
		
		ArrayList<Object> list = new ArrayList<Object>();
		for(File f : files) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("path", f.getAbsolutePath());
			if(f.isFile())
				m.put("size", f.length());
			m.put("type", f.isDirectory() ?  "<dir>" : "< file>");
			m.put("date", f.lastModified());
			list.add(m);
		}
		
		super.callbackWithObject(0, list);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}

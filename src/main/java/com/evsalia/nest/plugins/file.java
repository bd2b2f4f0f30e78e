/*
 * Reports metadata for, or deletes, the path in data[0] according to the command in data[1], which
 * is "load" or "remove". A missing path fails with NotFoundError.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

public class file extends AbstractPlugin
{
	@Override
	public void execute(String[] data) 
	{
		if(data == null || data.length < 2) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}
		
		File f = new File(data[0]);
		if(!f.exists()) {
			super.callbackWithMessage(1, "NotFoundError");
			return;
		}
		if("load".equals(data[1])) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("path", f.getAbsolutePath());
			// size is set only for regular files, and date is the last-modified time in
			// milliseconds, as in filelist.
			if(f.isFile())
				m.put("size", f.length());
			m.put("type", f.isDirectory() ?  "<dir>" : "< file>");
			m.put("date", f.lastModified());
			callbackWithObject(0, m);
		}
		else if("remove".equals(data[1])) {
			f.delete();
			super.callbackWithMessage(0, "");
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}

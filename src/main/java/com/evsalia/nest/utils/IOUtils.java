/*
 * Static file helpers for recursive deletion, for shrinking an image file in place, and for
 * closing streams while only printing any IOException.
 */
package com.evsalia.nest.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IOUtils {

	public static boolean deleteDirectory(File dir) {
	    // Children are deleted depth-first, and the first failure stops the walk and leaves the
	    // rest in place. A plain file goes straight to delete.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDirectory(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    
	    return dir.delete();
	}
	
	public static void resizeImageFile(File file) {
		OutputStream out = null;
		
		Bitmap src = null;
		Bitmap dst = null;
		try {
			final int MAX_WIDTH = 1024;
			final int MAX_HEIGHT = 768;
			
			// 사진이 1024x768보다 크면 줄여서 PNG로 덮어쓴다.
			src = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (src.getWidth() > MAX_WIDTH || src.getHeight() > MAX_HEIGHT) {
				// Compares aspect ratios. For 2048x1024, s=2.0 against d≈1.33, so the width stays
				// 1024 and the height becomes 1024/2=512. For 1000x1000, s=1.0, so the height
				// stays 768 and the width becomes 768.
				double s = (float)src.getWidth() / (float)src.getHeight();
				double d = (float)MAX_WIDTH / (float)MAX_HEIGHT;
				
				int newWidth = MAX_WIDTH;
				int newHeight = MAX_HEIGHT;
				if (s < d) {
					newWidth = (int)(MAX_HEIGHT * s);
				} else {
					newHeight = (int)(MAX_WIDTH / s);
				}
				
				dst = Bitmap.createScaledBitmap(src, newWidth, newHeight, false);
				out = new FileOutputStream(file);
				// The scaled image replaces the file's content as PNG whatever its original
				// format. Any failure is only printed, and the finally block recycles both
				// bitmaps.
				dst.compress(CompressFormat.PNG, 80, out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
			
			if (src != null) {
				src.recycle();
			}
			
			if (dst != null) {
				dst.recycle();
			}
		}
	}
	
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
}

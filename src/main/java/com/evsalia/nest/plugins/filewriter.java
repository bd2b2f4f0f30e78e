/*
 * Writes a string to the file at args[0] when the caller asks for "writeAsText", then reports
 * status 0 on success or 1 with an error name or exception message.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class filewriter extends AbstractPlugin {

	@Override
	public void execute(String[] args) {
		if (args == null || args.length < 5) {
			super.callbackWithMessage(1, "ArgumentError");
		} else {
			File file = new File(args[0]);
			
			// Only the exact lowercase "true" sets either flag, so an existing file with args[3]
			// "false" ends in ExistError without being opened.
			boolean overwrite = "true".equals(args[3]);
			boolean append = "true".equals(args[4]);
			if (!file.exists() || overwrite) {
				if ("writeAsText".equals(args[1])) {
					FileOutputStream os = null;

					try {
						os = new FileOutputStream(file, append);
						// The text is encoded with the platform default charset.
						os.write(args[2].getBytes());
						
						super.callbackWithMessage(0, "");
					} catch (Exception e) {
						super.callbackWithMessage(1, e.getMessage());
						e.printStackTrace();
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					super.callbackWithMessage(1, "NoSuchMethodError");
				}
			} else {
				super.callbackWithMessage(1, "ExistError");
			}
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
}

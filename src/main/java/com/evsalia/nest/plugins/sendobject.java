/*
 * Shares its single argument through an ACTION_SEND activity. An image data URL is decoded, saved
 * as a timestamped file and sent as a stream, while any other text is sent as plain text. A failed
 * image save calls back with the error and returns early, so only one callback is made.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class sendobject extends AbstractPlugin {

	@Override
	public void execute(String[] args) {
		if (args == null || args.length == 0) {
			callbackWithMessage(1, "No data");
		} else {
			String data = args[0];
			
			if (data.startsWith("data:image/")) {
				int separatorIndex = data.indexOf(",");
				if (separatorIndex > 0) {
					// For "data:image/png;base64,AAA", header is "data:image/png;base64" and
					// base64 is "AAA".
					String header = data.substring(0, separatorIndex);
					String base64 = data.substring(separatorIndex + 1); 
					
					// 파일포맷을 구함
					int formatBegin = header.indexOf('/');
					int formatEnd = header.indexOf(';');
					// Takes the text between the first slash and the first semicolon ("png" in
					// that example), which serves as both the file extension and the MIME subtype.
					String format = header.substring(formatBegin + 1, formatEnd);
					
					// 사진 저장
					File file = new File(Environment.getExternalStoragePublicDirectory(Environment.MEDIA_MOUNTED), 
							String.format("%s.%s", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), format));
					file.getParentFile().mkdirs();
					
					byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(file);
						os.write(bytes);
						
						Uri uri = Uri.fromFile(file);
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						sendIntent.setType("image/" + format);
						// NEW_TASK lets the activity start in its own task, and MULTIPLE_TASK
						// allows a further task even if a matching one exists.
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						
						startActivity(sendIntent);
					} catch (Exception e) {
						e.printStackTrace();
						callbackWithMessage(1, e.getMessage());
						return;
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, data);
				sendIntent.setType("text/plain");
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				
				startActivity(sendIntent);
			}
			
			callbackWithMessage(0, null);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}

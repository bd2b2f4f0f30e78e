/*
 * Reads a whole file into memory and returns it as a data URL or as text, chosen by data[1]:
 * "readAsDataURL" or "readAsText". The result comes back in a map under the key "result". An I/O
 * error becomes a failure callback with the exception message.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class filereader extends AbstractPlugin
{
	@Override
	public void execute(String[] data) 
	{
		if(data == null || data.length < 2) {
			super.callbackWithMessage(1, "ArgumentError");
			return;
		}

		File f = new File(data[0]);
		if (!f.exists()) {
			super.callbackWithMessage(1, "NotFoundError");
			return;
		}

		FileInputStream is = null;
		try {
			is = new FileInputStream(f);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] bb = new byte[4096];
			int read = 0;
			// read returns -1 at end of file, which ends the loop. The whole content is buffered
			// before either format is built.
			while ((read = is.read(bb)) > 0)
				os.write(bb, 0, read);
			
			if ("readAsDataURL".equals(data[1])) {
				// Example: the three-byte file "abc" gives data:<type>;base64,YWJj, where the type
				// comes from ContentType. NO_WRAP keeps the Base64 on one line.
				String dataURL = String.format("data:%s;base64,",
						ContentType.getContentType(f));
				dataURL = dataURL.concat(Base64.encodeToString(
						os.toByteArray(), Base64.NO_WRAP));
				
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("result", dataURL);
				callbackWithObject(0, result);
			}
			else if("readAsText".equals(data[1])) {
				// toString decodes the bytes with the platform default charset.
				String text = os.toString();
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("result", text);
				callbackWithObject(0, result);
			}
		} catch (Exception ex) {
			super.callbackWithMessage(1, ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return false;
	}
}

package com.evsalia.nest.plugins;

import java.io.File;
import java.net.URLConnection;

public class ContentType {
	/**
	 * The MIME type that the file's name gives, or application/octet-stream.
	 */
	public static String getContentType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}
}

/*
 * Sends a stream of CSV text in one HTTP POST to a collector URL, with the auth key and client id,
 * set beforehand, as request headers. A system property can replace the URL. A non-200 reply has
 * its body copied to standard error and becomes an IOException; a 200 reply's body goes to
 * standard output.
 */
package com.evsalia.nest.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpAdapter {
	private String authKey;
    private String clientId;
    
	private final static String COLLECTOR_URL = "https://apm.collector.example/apm/client/collect/";


	/**
	 * The caller keeps ownership of content: it is read to the end but not closed here.
	 */
	void post(InputStream content) throws Exception {
		URL url = new URL(System.getProperty("nest.apm.url", COLLECTOR_URL));
		
		HttpURLConnection connection = null;
		OutputStream ostream = null;
		InputStream istream = null;
		try {
			// Content-Length comes from available() before any read; for a file stream this is the
			// rest of the file.
			int length = content.available();
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			// Connecting and reading each fail with an exception after 5000 ms.
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/csv");
			connection.setRequestProperty("Content-Length", String.valueOf(length));
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("X-AUTH-KEY",getAuthKey());
	        connection.setRequestProperty("X-CLIENT-ID",getClientId());
			
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();
			
			// Stream to the destination.
			ostream = connection.getOutputStream();
			pipe(content, ostream);
			
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				istream = connection.getErrorStream();
				pipe(istream, System.err);
				throw new IOException(String.format("HTTP status : %d - %s", connection.getResponseCode(), connection.getResponseMessage()));
			}
			istream = connection.getInputStream();
			pipe(istream, System.out);
		} finally {
			if (ostream != null){
				ostream.close();
			}
			if (istream != null){
				istream.close();
			}
			
			// If openConnection throws, connection is still null and this line throws in place of the
			// original error.
			connection.disconnect();
		}
	}

	/**
	 * Copies 2048-byte chunks until read returns 0 or -1. A null input, which getErrorStream can
	 * return, copies nothing.
	 */
	private void pipe(InputStream istream, OutputStream ostream) throws IOException {
		if (istream != null) {
			int n;
			byte[] bb = new byte[2048];
			while( (n = istream.read(bb)) > 0) {
				ostream.write(bb, 0, n);
			}
		}
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}

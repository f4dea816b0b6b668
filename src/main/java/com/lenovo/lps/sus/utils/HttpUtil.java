package com.lenovo.lps.sus.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	private static final String TAG = "SUS";

	/** The update server the client code names. */
	public static final String SERVER_HOST = "http://update-server.example";

	/**
	 * The system property that points the client at another update server
	 * (for example "http://127.0.0.1:8080"); unset, the named server is used.
	 */
	public static final String SERVER_PROPERTY = "sus.server";

	/**
	 * GETs the url and returns the body, or null when the request fails, the
	 * status is not 200 or readResponse is false.
	 */
	public static String request(String url, Boolean readResponse, int timeout) {
		// readResponse must not be null; a null one ends in the catch below and gives null.
		HttpURLConnection conn = null;
		try {
			// Only URLs on SERVER_HOST are redirected; path and query are kept, so SERVER_HOST +
			// "/x" becomes the property's value + "/x".
			if (url.startsWith(SERVER_HOST)) {
				url = System.getProperty(SERVER_PROPERTY, SERVER_HOST)
						+ url.substring(SERVER_HOST.length());
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The timeout is in milliseconds and applies to connecting and to each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			int code = conn.getResponseCode();
			// Non-200 answers and calls that do not want the body return null without reading it.
			if (code != HttpURLConnection.HTTP_OK || !readResponse.booleanValue()) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// Decoded only after all bytes are read, so UTF-8 characters split across buffers stay
			// whole.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "request failed: " + url + " : " + e);
			return null;
		} finally {
			// Runs on every path, including the early returns and failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Looks up the id resource of that name in the package.
	 */
	public static int getResourceId(Context context, String packageName, String name) {
		return context.getResources().getIdentifier(name, "id", packageName);
	}
}

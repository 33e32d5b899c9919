/*
 * Holds two I/O helpers. read drains a stream into a byte array. The POST helper builds a form
 * body and sends it through HttpURLConnection to the address Utils.serverUrl gives. It then
 * decodes the answer with the caller's encoding, using read for the bytes.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stream reading and a plain form POST.
 */
public class StreamUtil {

	/** All the bytes left in the stream; the stream is not closed. */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in 8 KB chunks until read returns -1; an empty stream gives an empty array.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * POSTs params as an application/x-www-form-urlencoded form in the given encoding and
	 * returns the answer's body read in that encoding. The URL goes through Utils.serverUrl (with
	 * the address of an earlier call that had a Context). Throws on a failed request or an HTTP
	 * status other than 200.
	 */
	public static String sendHttpClientPOSTRequestString(String url, Map<String, String> params, String encoding)
			throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Pairs are joined with '&' in the map's iteration order, and a null value gives
				// "key=" with nothing after it.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), encoding)).append('=');
				if (entry.getValue() != null) {
					form.append(URLEncoder.encode(entry.getValue(), encoding));
				}
			}
		}
		byte[] data = form.toString().getBytes(encoding);
		// A null Context makes serverUrl use the address stored by an earlier call, and throw
		// IllegalStateException if none was stored yet.
		HttpURLConnection conn = (HttpURLConnection) new URL(Utils.serverUrl(null, url)).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			// Fixed-length mode sends the exact byte count as Content-Length instead of buffering
			// or chunking the body.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(read(in), encoding);
			} finally {
				in.close();
			}
		} finally {
			// Runs after the body is read or after any throw, so the connection is dropped on
			// every path.
			conn.disconnect();
		}
	}
}

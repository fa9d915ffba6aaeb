package com.raldabex.nad.apps;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class HttpHelper {
	/**
	 * An HTTP or HTTPS connection to the URI, or null for any other scheme. A null accept header
	 * or user agent is not sent.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		if (!URLUtil.isHttpUrl(uri) && !URLUtil.isHttpsUrl(uri)) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/**
	 * True when the response's content type, without parameters such as charset, is one of the
	 * given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			contentType = contentType.substring(0, semicolon);
		}
		return types.contains(contentType.trim().toLowerCase());
	}

	/**
	 * Where the transfer to a file is written until it is complete.
	 */
	static File tempFile(File file) {
		return new File(file.getPath() + ".part");
	}

	/**
	 * Writes the response body to the file, reporting the bytes so far and the content length.
	 * An HTTP error status fails with an IOException. The body goes to a temporary file that is
	 * renamed once complete, so a failed or cancelled transfer leaves no file behind.
	 */
	public static void download(HttpURLConnection connection, File file, ProgressReporter reporter) throws IOException {
		File temp = tempFile(file);
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (!reporter.cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					reporter.reportProgress(done, total);
				}
			}
			if (!reporter.cancelled && !temp.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			connection.disconnect();
			temp.delete();
		}
	}
}

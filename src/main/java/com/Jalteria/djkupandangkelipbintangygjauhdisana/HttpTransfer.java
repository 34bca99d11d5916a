/*
 * Opens GET connections, checks a response's content type against a list, and streams a response
 * body to disk. A caller opens the connection, may screen it with hasUnacceptableContentType, then
 * passes it to downloadToFile, which always disconnects it whatever happens. Progress reporting
 * and stopping go through the caller's ProgressListener, which also sets how often reports come.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads over HttpURLConnection. A download is written to its file's temporary path, the
 * file's path with TEMP_SUFFIX, and moved to the file once it is complete.
 */
public final class HttpTransfer {
	static final String TEMP_SUFFIX = ".part";

	/** Told how much has been read after each chunk; answering true stops the transfer. */
	public interface ProgressListener {
		int getChunkSize();

		boolean onProgress(long readLength);

		void setTotalBytes(long totalBytes);
	}

	private HttpTransfer() {
	}

	/** A GET connection with the given timeouts and, where not null, Accept and User-Agent headers. */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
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

	/** True when the response's content type, without its parameters, is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are cut off and case is ignored: "Text/HTML; charset=UTF-8" becomes
		// "text/html" and matches a listed "text/html".
		contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : types) {
			if (contentType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to the file, reporting progress after each chunk. An HTTP error
	 * status throws IOException; a stop asked for by the listener leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		try {
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// getContentLengthLong gives -1 when the server sends no length, so the listener may
			// be told -1.
			listener.setTotalBytes(connection.getContentLengthLong());
			File temp = new File(file.getPath() + TEMP_SUFFIX);
			long read = 0;
			long reported = 0;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					read += n;
					// A report is made once at least a chunk's worth has arrived since the last
					// one. With a chunk size of 16384 and full 8192-byte reads, reports fall at
					// 16384, 32768 and so on.
					if (read - reported >= listener.getChunkSize()) {
						reported = read;
						stopped = listener.onProgress(read);
					}
				}
			}
			// Reports the tail left over after the last full chunk, so the listener sees the whole
			// length even when it is not a multiple of the chunk size: 20000 bytes with chunks of
			// 16384 give reports at 16384 and 20000.
			if (!stopped && read > reported) {
				stopped = listener.onProgress(read);
			}
			if (stopped) {
				temp.delete();
			} else {
				// The old file is removed first because the way renameTo treats an existing target
				// depends on the platform.
				file.delete();
				if (!temp.renameTo(file)) {
					throw new IOException("Unable to move " + temp + " to " + file);
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Moves files between the device and the provisioned content server over HttpURLConnection.
 * upload() streams a chunked multipart/form-data POST carrying the transfer id, the optional
 * thumbnail and the file, then reads the whole answer into memory. download() GETs a URL into a
 * file. Both go through copy(), which reports progress after each buffer and stops with an
 * IOException once the calling thread is interrupted, and both disconnect the connection whatever
 * happens.
 */
package com.brasavik.rcs.core.ims.protocol.http;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessageConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File transfer over HTTP through the content server provisioned as ftHTTPCSURI: a file (and its
 * thumbnail) is POSTed as multipart/form-data and the server answers with the file-info document
 * that names the download URLs; a received file is fetched with a GET of its URL.
 */
public class HttpManager {

	/**
	 * Told how many bytes of a transfer have passed
	 */
	public interface ProgressListener {
		void onProgress(long done, long total);
	}

	/**
	 * Milliseconds, applied both to connecting and to each read.
	 */
	private static final int TIMEOUT = 30000;

	private static final int BUFFER_SIZE = 8192;

	private final ImsModule imsModule;

	public HttpManager(ImsModule imsModule) {
		this.imsModule = imsModule;
	}

	public final InstantMessageConfiguration getConfiguration() {
		return imsModule.getConfig().getProvisioning();
	}

	/**
	 * Uploads a file with its optional thumbnail to the content server.
	 *
	 * @return the file-info document the server answered
	 * @throws IOException when no server is provisioned or it refuses the upload
	 */
	public final byte[] upload(String transferId, File file, String contentType, byte[] thumbnail,
			String thumbnailType, ProgressListener listener) throws IOException {
		String url = getConfiguration().getFtUrl();
		if (url == null || url.trim().length() == 0) {
			throw new IOException("No content server provisioned");
		}
		// A new boundary is made from the clock for each upload.
		String boundary = "boundary" + Long.toHexString(System.nanoTime());
		HttpURLConnection connection = open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked streaming sends the body as it is written, so the file is never held in
			// memory and its length need not be known first.
			connection.setChunkedStreamingMode(BUFFER_SIZE);
			OutputStream out = connection.getOutputStream();
			// Parts go in this order: tid, then Thumbnail when one is given, then File.
			writePartHeader(out, boundary, "tid", null, "text/plain");
			out.write(transferId.getBytes(StandardCharsets.UTF_8));
			if (thumbnail != null) {
				writePartHeader(out, boundary, "Thumbnail", "thumbnail", thumbnailType);
				out.write(thumbnail);
			}
			writePartHeader(out, boundary, "File", file.getName(), contentType);
			// The file's length serves only as the total given to the listener.
			long total = file.length();
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out, total, listener);
			} finally {
				in.close();
			}
			// The leading CRLF of the closing delimiter ends the file content, as writePartHeader
			// does for the parts before it.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			// The request body is closed before the status code is asked for.
			out.close();
			int code = connection.getResponseCode();
			// Only 200 counts as success; any other code, another 2xx included, throws.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload refused: " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream response = connection.getInputStream();
			try {
				// The answer is buffered whole, without progress reports.
				copy(response, body, -1, null);
			} finally {
				response.close();
			}
			return body.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Downloads a file from the content server into the target file.
	 */
	public final void download(String url, File target, long size, ProgressListener listener) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download refused: " + code);
			}
			InputStream in = connection.getInputStream();
			// The target is created or truncated; if the copy fails, whatever was already written
			// stays in it.
			OutputStream out = new FileOutputStream(target);
			try {
				// size goes only to the listener; the copy runs until the stream ends, whatever
				// that size is.
				copy(in, out, size, listener);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private static void writePartHeader(OutputStream out, String boundary, String name, String fileName,
			String contentType) throws IOException {
		StringBuilder header = new StringBuilder();
		// Every part but the first starts with CRLF, which ends the content of the part before it
		// as the multipart delimiter requires. The first part, tid, follows nothing.
		if (!"tid".equals(name)) {
			header.append("\r\n");
		}
		header.append("--").append(boundary).append("\r\n");
		header.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			header.append("; filename=\"").append(fileName).append('"');
		}
		// A missing content type is sent as application/octet-stream.
		header.append("\r\nContent-Type: ").append(contentType == null ? "application/octet-stream" : contentType);
		header.append("\r\n\r\n");
		out.write(header.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		int n;
		// A read that returns 0 or -1 ends the copy.
		while ((n = in.read(buffer)) > 0) {
			// Cancelling works by interrupting the thread. isInterrupted leaves the flag set, and
			// the check runs after each read, so the buffer just read is not written, and a read
			// that is blocked ends only through the read timeout.
			if (Thread.currentThread().isInterrupted()) {
				throw new IOException("Transfer canceled");
			}
			out.write(buffer, 0, n);
			done += n;
			if (listener != null) {
				// done counts all bytes so far; total is the caller's figure, -1 when unknown.
				listener.onProgress(done, total);
			}
		}
	}
}

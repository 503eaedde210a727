/*
 * Runs one MSRP session over a single TCP connection. The offering side calls listen, writes
 * buildSdp into its offer, sets the peer's path with setRemotePath, then calls accept. The
 * answering side sets the remote path and calls connect. Either way, open starts a daemon reader
 * thread that parses incoming transactions and reports chunks, REPORTs, error responses and the
 * end of the connection to the MsrpEventListener. Sending runs on the caller's thread. Writes and
 * connection state share the object's lock, and close may be called from any thread.
 */
package com.brivavex.rcs.core.ims.protocol.msrp;

import com.brasavik.rcs.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One MSRP session (RFC 4975) over TCP: the side that offers listens on a port of its own and the
 * side that answers connects to the path of the offer. Data goes out as SEND requests in chunks;
 * each SEND is answered by a transaction response, and a REPORT tells the sender how much was
 * delivered when it asked for a success report.
 */
public class MsrpSession {

	private static final Logger LOG = Logger.forClass(MsrpSession.class.getName());

	/**
	 * Largest body of one SEND
	 */
	public static final int CHUNK_SIZE = 10 * 1024;

	/**
	 * Told what comes in on the session.
	 */
	public interface MsrpEventListener {

		/**
		 * A chunk of a message has come
		 *
		 * @param offset position of the chunk in the message, from 0
		 * @param total size of the whole message, or -1 when unknown
		 * @param last true when it is the last chunk of the message
		 */
		void onChunkReceived(String messageId, String contentType, long offset, byte[] data, long total, boolean last);

		/**
		 * A REPORT has come for a message this side sent
		 *
		 * @param status its status code (200 when delivered)
		 * @param delivered bytes the report covers
		 */
		void onReportReceived(String messageId, int status, long delivered);

		/**
		 * A SEND of this side was answered with an error, or could not be sent
		 */
		void onTransferError(String messageId, int status, String reason);

		/**
		 * The connection is gone; error is false when this side closed it
		 */
		void onSessionClosed(boolean error);
	}

	/**
	 * Shared by all sessions; randomId draws from it under its lock.
	 */
	private static final Random RANDOM = new SecureRandom();

	private final String localHost;

	/**
	 * Twelve random characters chosen once; they end the local path, which therefore stays the
	 * same for the whole session.
	 */
	private final String sessionId = randomId(12);

	private final MsrpEventListener listener;

	private ServerSocket serverSocket;

	private Socket socket;

	private OutputStream out;

	private String remotePath;

	/**
	 * 0 until listen or connect sets it; buildSdp writes 9 in its place.
	 */
	private int localPort;

	/**
	 * volatile so the reader thread sees a close at once; once true it never goes back to false.
	 */
	private volatile boolean closed;

	/**
	 * Message-IDs of the SENDs waiting for their response, by transaction id
	 */
	private final Map<String, String> pending = new ConcurrentHashMap<String, String>();

	public MsrpSession(String localHost, MsrpEventListener listener) {
		this.localHost = localHost;
		this.listener = listener;
	}

	/**
	 * @return the path of this side, as written in the SDP
	 */
	public final String getLocalPath() {
		return "msrp://" + localHost + ":" + localPort + "/" + sessionId + ";tcp";
	}

	public final int getLocalPort() {
		return localPort;
	}

	public final void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public final boolean isConnected() {
		// True from open until close or the end of the reader, and never true again afterwards.
		return socket != null && !closed;
	}

	/**
	 * The offering side: opens the port the other side will connect to.
	 *
	 * @return the local port
	 */
	public final synchronized int listen() throws IOException {
		// Port 0 lets the system pick a free port. The backlog of 1 holds the single expected
		// connection, bound only to localHost's address.
		serverSocket = new ServerSocket(0, 1, InetAddress.getByName(localHost));
		localPort = serverSocket.getLocalPort();
		return localPort;
	}

	/**
	 * The offering side: waits for the other side's connection, then reads from it.
	 */
	public final void accept(int timeoutMillis) throws IOException {
		ServerSocket server = serverSocket;
		if (server == null) {
			throw new IOException("MSRP session not listening");
		}
		try {
			// The timeout covers accept only; when nobody connects in time, the resulting
			// SocketTimeoutException reaches the caller.
			server.setSoTimeout(timeoutMillis);
			Socket s = server.accept();
			open(s);
		} finally {
			// The server socket is closed after one accept, whether or not it worked, so later
			// connection attempts are refused.
			server.close();
		}
	}

	/**
	 * The answering side: connects to the path of the offer, then reads from it.
	 */
	public final void connect(int timeoutMillis) throws IOException {
		if (remotePath == null) {
			throw new IOException("No remote MSRP path");
		}
		String authority = remotePath.substring(remotePath.indexOf("://") + 3);
		authority = authority.substring(0, authority.indexOf('/'));
		int colon = authority.lastIndexOf(':');
		String host = authority.substring(0, colon);
		int port = Integer.parseInt(authority.substring(colon + 1));
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeoutMillis);
		// The port is this socket's own local port, which getLocalPath reports from now on.
		localPort = s.getLocalPort();
		open(s);
	}

	private void open(Socket s) throws IOException {
		// Checked under the lock, so a close that ran during accept or connect wins: the new
		// socket is closed instead of kept.
		synchronized (this) {
			if (closed) {
				s.close();
				throw new IOException("MSRP session closed");
			}
			socket = s;
			out = s.getOutputStream();
		}
		final InputStream in = s.getInputStream();
		// One reader thread per connection; as a daemon it does not keep the process alive.
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read(in);
			}
		}, "MSRP reader");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Closes the connection; the listener hears onSessionClosed(false).
	 */
	public final void close() {
		Socket s;
		ServerSocket server;
		// The fields are copied under the lock and closed outside it. A write blocked on the
		// socket holds the lock, and closing the socket is what releases it.
		synchronized (this) {
			if (closed) {
				return;
			}
			// The reader then fails or sees the end of the stream, finds this flag set and reports
			// onSessionClosed(false).
			closed = true;
			s = socket;
			server = serverSocket;
		}
		try {
			if (server != null) {
				server.close();
			}
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			LOG.logError("Unable to close the MSRP connection", e);
		}
	}

	/**
	 * Sends a whole message in one or more chunks.
	 */
	public final void sendMessage(String messageId, String contentType, byte[] data, boolean successReport) throws IOException {
		// The whole array is the message, so the total is its length and sending starts at offset
		// 0.
		sendChunks(messageId, contentType, new java.io.ByteArrayInputStream(data), 0, data.length, successReport);
	}

	/**
	 * Sends the bytes of a message from offset on, in chunks read from the stream.
	 *
	 * @param in the data from offset on
	 * @param offset position of the first byte sent, from 0
	 * @param total size of the whole message
	 */
	public final void sendChunks(String messageId, String contentType, InputStream in, long offset, long total,
			boolean successReport) throws IOException {
		// position counts bytes of the whole message, so a send resumed at offset 20480 writes
		// Byte-Range 20481 onward, just as an uninterrupted send would.
		long position = offset;
		byte[] buffer = new byte[CHUNK_SIZE];
		do {
			int length = 0;
			// Fills up to one chunk and never reads past total, since the stream may hold more
			// than the message.
			while (length < buffer.length && position + length < total) {
				int n = in.read(buffer, length, (int) Math.min(buffer.length - length, total - position - length));
				// An early end of the stream leaves a short chunk; the next round then reads
				// nothing, which makes that empty chunk the last.
				if (n < 0) {
					break;
				}
				length += n;
			}
			// An empty message still sends one SEND: total 0 gives Byte-Range 1-0/0 with an empty
			// body and the end flag $.
			boolean last = position + length >= total || length == 0;
			byte[] chunk = new byte[length];
			System.arraycopy(buffer, 0, chunk, 0, length);
			// Each chunk is its own transaction with its own id, so its response can be matched to
			// the message through pending.
			String transactionId = randomId(8);
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("Message-ID", messageId);
			if (successReport) {
				headers.put("Success-Report", "yes");
			}
			// Byte-Range is 1-based and inclusive: the first 10240 bytes of a 25600-byte message
			// give 1-10240/25600.
			headers.put("Byte-Range", (position + 1) + "-" + (position + length) + "/" + total);
			// Content-Type and a body go with every non-empty chunk, and with the first chunk even
			// when it is empty; an empty later chunk goes without a body.
			if (length > 0 || position == 0) {
				headers.put("Content-Type", contentType);
			}
			// Registered before the write, so a fast response handled on the reader thread finds
			// the entry.
			pending.put(transactionId, messageId);
			// $ ends the message, and + says that more chunks follow.
			write(transactionId, "SEND", headers, length > 0 || position == 0 ? chunk : null, last ? '$' : '+');
			position += length;
			if (last) {
				break;
			}
		} while (true);
	}

	/**
	 * Builds the whole transaction in memory and writes it in one piece under the lock. This keeps
	 * transactions from the sender and responses from the reader from interleaving on the wire.
	 */
	private void write(String transactionId, String startLine, Map<String, String> headers, byte[] body, char flag)
			throws IOException {
		StringBuilder head = new StringBuilder("MSRP ").append(transactionId).append(' ').append(startLine).append("\r\n");
		head.append("To-Path: ").append(remotePath).append("\r\n");
		head.append("From-Path: ").append(getLocalPath()).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(head.toString().getBytes(StandardCharsets.UTF_8));
		// A body is framed by a blank line before it and CRLF after it, which readBody on the
		// other side strips; without a body, the end line follows the headers directly.
		if (body != null) {
			message.write("\r\n".getBytes(StandardCharsets.UTF_8));
			message.write(body);
			message.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The end line is seven dashes, the transaction id and the continuation flag.
		message.write(("-------" + transactionId + flag + "\r\n").getBytes(StandardCharsets.UTF_8));
		synchronized (this) {
			if (out == null || closed) {
				throw new IOException("MSRP session not connected");
			}
			out.write(message.toByteArray());
			out.flush();
		}
	}

	// ---- reading

	private void read(InputStream in) {
		// Stays true unless the loop ends while closed is set, so only a close from this side
		// reports false.
		boolean error = true;
		try {
			while (!closed) {
				String startLine = readLine(in);
				if (startLine == null) {
					// null means the peer closed the connection; this counts as an error unless
					// close ran first.
					break;
				}
				// Blank lines between transactions are skipped.
				if (startLine.isEmpty()) {
					continue;
				}
				// At most four parts, so a response such as MSRP t1 481 No Such Session keeps No
				// Such Session whole in parts[3].
				String[] parts = startLine.split(" ", 4);
				if (parts.length < 3 || !"MSRP".equals(parts[0])) {
					// Anything but an MSRP start line ends the connection, and the failure is
					// handled by the catch below.
					throw new IOException("Bad MSRP start line: " + startLine);
				}
				String transactionId = parts[1];
				String endLine = "-------" + transactionId;
				Map<String, String> headers = new LinkedHashMap<String, String>();
				byte[] body = null;
				char flag = '$';
				String line;
				while ((line = readLine(in)) != null) {
					// An end line before any blank line marks a transaction without a body, such
					// as a response or a REPORT; its flag is the character after the id.
					if (line.startsWith(endLine)) {
						flag = line.length() > endLine.length() ? line.charAt(endLine.length()) : '$';
						break;
					}
					// A blank line starts the body, which runs up to CRLF and the end line;
					// readBody returns the flag.
					if (line.isEmpty()) {
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						flag = readBody(in, ("\r\n" + endLine).getBytes(StandardCharsets.UTF_8), data);
						body = data.toByteArray();
						break;
					}
					// Header names are lower-cased for lookup, a repeated header keeps its last
					// value, and lines without a colon are ignored.
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
					}
				}
				// The connection ended inside a transaction, so that transaction is dropped
				// unhandled.
				if (line == null) {
					break;
				}
				handle(parts, headers, body, flag);
			}
			// The loop ends without error only when close stopped it.
			error = !closed;
		} catch (IOException e) {
			if (!closed) {
				LOG.logError("MSRP connection failed", e);
			}
			error = !closed;
		}
		// Set here too, so isConnected turns false and later writes fail once the peer is gone.
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
			// closed anyway
		}
		// Called once per reader, on its own thread, after the socket is closed.
		listener.onSessionClosed(error);
	}

	private void handle(String[] startLine, Map<String, String> headers, byte[] body, char flag) throws IOException {
		String transactionId = startLine[1];
		String method = startLine[2];
		if ("SEND".equals(method)) {
			String messageId = headers.get("message-id");
			// Without a Byte-Range, the chunk is taken as the whole body starting at byte 1, with
			// an unknown total.
			long[] range = parseRange(headers.get("byte-range"), body == null ? 0 : body.length);
			// A 200 OK goes back unless the sender asked for no failure reports, in which case no
			// response is sent.
			if (!"no".equals(headers.get("failure-report"))) {
				Map<String, String> none = new LinkedHashMap<String, String>();
				writeResponse(transactionId, headers.get("from-path"), "200 OK", none);
			}
			boolean last = flag == '$';
			// The report goes before the last chunk is handed on: the receiver ends the session then
			if (last && "yes".equals(headers.get("success-report"))) {
				Map<String, String> report = new LinkedHashMap<String, String>();
				report.put("Message-ID", messageId);
				// The report covers the whole message: its total, or the end of this chunk when
				// the total is *, e.g. 1-25600/25600.
				long size = range[2] >= 0 ? range[2] : range[1];
				report.put("Byte-Range", "1-" + size + "/" + size);
				// The first field of Status is the namespace 000, followed by the code and the
				// phrase.
				report.put("Status", "000 200 OK");
				writeRequest(randomId(8), "REPORT", headers.get("from-path"), report);
			}
			// A chunk flagged # was abandoned by the sender; it is still answered but not handed
			// on.
			if (flag != '#') {
				// The offset becomes 0-based, e.g. Byte-Range 10241-20480 gives 10240.
				listener.onChunkReceived(messageId, headers.get("content-type"), range[0] - 1,
						body == null ? new byte[0] : body, range[2], last);
			}
		} else if ("REPORT".equals(method)) {
			// A Status of 000 200 OK has its code in the second word; a missing Status counts as
			// 200.
			String status = headers.get("status");
			int code = 200;
			if (status != null) {
				String[] s = status.split(" ");
				if (s.length > 1) {
					code = Integer.parseInt(s[1]);
				}
			}
			long[] range = parseRange(headers.get("byte-range"), 0);
			// The end of the range is the count of bytes delivered, e.g. 1-20480/25600 reports
			// 20480.
			listener.onReportReceived(headers.get("message-id"), code, range[1]);
		} else if (method.matches("\\d{3}")) {
			// A response is matched to its SEND by transaction id. A 2xx only clears the entry,
			// and an unknown id is ignored.
			String messageId = pending.remove(transactionId);
			int code = Integer.parseInt(method);
			if (code >= 300 && messageId != null) {
				listener.onTransferError(messageId, code, startLine.length > 3 ? startLine[3] : null);
			}
		} else {
			// Unknown methods are answered 501, and the connection stays up.
			writeResponse(transactionId, headers.get("from-path"), "501 Not Implemented", new LinkedHashMap<String, String>());
		}
	}

	private void writeResponse(String transactionId, String toPath, String status, Map<String, String> headers)
			throws IOException {
		// The response goes to the known remote path. Only when none is set yet is the request's
		// From-Path used, and it is then kept as the remote path.
		String saved = remotePath;
		if (remotePath == null) {
			remotePath = toPath;
		}
		write(transactionId, status, headers, null, '$');
		remotePath = saved == null ? toPath : saved;
	}

	private void writeRequest(String transactionId, String method, String toPath, Map<String, String> headers) throws IOException {
		// Same rule as writeResponse: toPath is used only when no remote path is set yet, and it
		// is then kept.
		if (remotePath == null) {
			remotePath = toPath;
		}
		write(transactionId, method, headers, null, '$');
	}

	/**
	 * @return start (from 1), end and total of a Byte-Range; a total of "*" is -1
	 */
	static long[] parseRange(String range, int length) {
		// The defaults stand for a missing header: start 1, end at the body length, total -1. A
		// part that fails to parse keeps its default, as do the parts after it, and the failure is
		// only logged.
		long[] result = { 1, length, -1 };
		if (range == null) {
			return result;
		}
		int dash = range.indexOf('-');
		int slash = range.indexOf('/');
		try {
			result[0] = Long.parseLong(range.substring(0, dash).trim());
			String end = range.substring(dash + 1, slash).trim();
			result[1] = "*".equals(end) ? result[0] + length - 1 : Long.parseLong(end);
			String total = range.substring(slash + 1).trim();
			result[2] = "*".equals(total) ? -1 : Long.parseLong(total);
		} catch (RuntimeException e) {
			LOG.error("Bad Byte-Range: " + range);
		}
		return result;
	}

	/**
	 * Reads bytes up to LF, drops one trailing CR and decodes the rest as UTF-8. Returns null when
	 * the stream ends first, even after a partial line.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				byte[] bytes = line.toByteArray();
				int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String(bytes, 0, length, StandardCharsets.UTF_8);
			}
			line.write(c);
		}
		return null;
	}

	/**
	 * Reads the body up to CRLF and the end line; returns its continuation flag.
	 */
	private static char readBody(InputStream in, byte[] end, ByteArrayOutputStream body) throws IOException {
		// Keeps the last end.length bytes in a sliding window, and bytes pushed out of the window
		// belong to the body. When the window equals CRLF plus the end line, the next byte is the
		// flag and the rest of that line is skipped. The body thus never includes its closing
		// CRLF.
		byte[] window = new byte[end.length];
		int filled = 0;
		int c;
		while ((c = in.read()) >= 0) {
			if (filled == window.length) {
				body.write(window[0]);
				System.arraycopy(window, 1, window, 0, window.length - 1);
				filled--;
			}
			window[filled++] = (byte) c;
			if (filled == window.length && java.util.Arrays.equals(window, end)) {
				int flag = in.read();
				readLine(in);
				return (char) flag;
			}
		}
		// The stream ended before the end line, which ends the reader as a failure.
		throw new IOException("MSRP connection closed in a body");
	}

	/**
	 * @return a random id of letters and digits
	 */
	public static String randomId(int length) {
		// 36 letters and digits, so 8 characters give 36^8, about 2.8 * 10^12 different ids.
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		synchronized (RANDOM) {
			for (int i = 0; i < length; i++) {
				sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
			}
		}
		return sb.toString();
	}

	// ---- SDP of an MSRP media

	/**
	 * @param setup "actpass" for the offer, "active" for the answer
	 * @param attributes further a= lines (without "a="), or null
	 * @return an SDP with one message media for this session
	 */
	public final String buildSdp(String setup, String acceptTypes, String wrappedTypes, String[] attributes) {
		// Seconds since the epoch serve as both the session id and the version in the o= line.
		long now = System.currentTimeMillis() / 1000;
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=- ").append(now).append(' ').append(now).append(" IN IP4 ").append(localHost).append("\r\n");
		sdp.append("s=-\r\n");
		sdp.append("c=IN IP4 ").append(localHost).append("\r\n");
		sdp.append("t=0 0\r\n");
		// The media line carries the local port, or 9 while localPort is still 0.
		sdp.append("m=message ").append(localPort == 0 ? 9 : localPort).append(" TCP/MSRP *\r\n");
		sdp.append("a=accept-types:").append(acceptTypes).append("\r\n");
		if (wrappedTypes != null) {
			sdp.append("a=accept-wrapped-types:").append(wrappedTypes).append("\r\n");
		}
		if (attributes != null) {
			for (String attribute : attributes) {
				sdp.append("a=").append(attribute).append("\r\n");
			}
		}
		sdp.append("a=setup:").append(setup).append("\r\n");
		// The path embeds the port, so on the offering side listen must run before this, or the
		// path holds port 0.
		sdp.append("a=path:").append(getLocalPath()).append("\r\n");
		return sdp.toString();
	}

	/**
	 * @return the value of the first a=name: line of an SDP, or null
	 */
	public static String getAttribute(String sdp, String name) {
		if (sdp == null) {
			return null;
		}
		// Accepts CRLF or LF line ends and returns the first match, e.g. a=setup:active with name
		// setup gives active; an attribute without a value gives an empty string.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("a=" + name + ":")) {
				return line.substring(name.length() + 3).trim();
			} else if (line.equals("a=" + name)) {
				return "";
			}
		}
		return null;
	}
}

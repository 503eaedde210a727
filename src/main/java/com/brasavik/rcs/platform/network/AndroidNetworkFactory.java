/*
 * Android NetworkFactory that hands out connections over the default plain or TLS socket factory.
 * A connection does nothing until open is called. open connects with a timeout, and for TLS it
 * runs the handshake and checks the certificate against the host name before setting up the
 * buffered input stream. Before open, the stream getters throw IOException and close does nothing.
 */
package com.brasavik.rcs.platform.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TCP and TLS client connections over the platform's sockets.
 */
public class AndroidNetworkFactory extends NetworkFactory {

	/**
	 * Milliseconds allowed for the TCP connect only; the TLS handshake and later reads are not
	 * bounded by it.
	 */
	private static final int CONNECT_TIMEOUT = 20000;

	@Override
	public final SocketClientConnection createSocketClientConnection() {
		return new ClientConnection(SocketFactory.getDefault());
	}

	@Override
	public final SocketClientConnection createSecureSocketClientConnection() {
		return new ClientConnection(SSLSocketFactory.getDefault());
	}

	private static final class ClientConnection implements SocketClientConnection {

		private final SocketFactory socketFactory;

		private Socket socket;

		private InputStream in;

		ClientConnection(SocketFactory socketFactory) {
			this.socketFactory = socketFactory;
		}

		@Override
		public void open(String host, int port) throws IOException {
			// The socket is created unconnected so that connect can be given the timeout.
			socket = socketFactory.createSocket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			if (socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				// A plain SSLSocket checks the certificate chain but not the host name. So the
				// handshake is run here, and the name is checked with the default HTTPS verifier
				// before any data flows.
				sslSocket.startHandshake();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
					// Closed before throwing, so a failed open leaves no connected socket even
					// when the caller never calls close.
					socket.close();
					throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
				}
			}
			// One buffered stream for the life of the socket, so bytes read ahead for one message
			// stay there for the next
			in = new BufferedInputStream(socket.getInputStream());
		}

		@Override
		public InputStream getInputStream() throws IOException {
			if (in == null) {
				throw new IOException("Connection is not open");
			}
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (socket == null) {
				throw new IOException("Connection is not open");
			}
			// Output is not buffered here; each write goes to the socket stream as given.
			return socket.getOutputStream();
		}

		@Override
		public void close() throws IOException {
			// Closing the socket also ends the buffered input stream handed out earlier.
			if (socket != null) {
				socket.close();
			}
		}
	}
}

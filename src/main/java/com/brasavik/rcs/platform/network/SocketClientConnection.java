/*
 * Client connection made by NetworkFactory: open it first, then use its streams, then close it.
 */
package com.brasavik.rcs.platform.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A client stream connection to a remote host.
 */
public interface SocketClientConnection {

	void open(String host, int port) throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}

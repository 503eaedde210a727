/*
 * Abstract base for pingers that stores the target host and port given to the constructor, while
 * each subclass supplies connect, ping, close and isClosed over its own transport.
 */
package jibe.api.ping;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base class for all ping connection implementations.
 */
public abstract class PingConnection {

    protected final String host;

    protected final int port;

    public PingConnection(final String host, final int port) throws MalformedURLException {
        this.host = host;
        this.port = port;
    }

    public abstract boolean ping() throws IOException;
    
    public abstract void connect() throws IOException;

    public abstract void close();
    
    public abstract boolean isClosed();
}

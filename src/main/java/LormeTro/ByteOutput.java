/*
 * Contract for a connection transport. write sends bytes, and the setters attach a logger,
 * listener and handler and switch TCP_NODELAY, security and keep-alive. isOpen and close manage
 * its lifetime.
 */
package LormeTro;

import java.io.IOException;

/**
 * A byte transport to the server; what it receives goes to its TransportListener.
 */
public interface ByteOutput
{
    void write(byte[] data, int offset, int length) throws IOException;

    void setLogger(Logger logger);

    void setListener(TransportListener listener);

    void setHandler(TransportHandler handler);

    void setTcpNoDelay(boolean on);

    void enableSecurity();

    void enableKeepAlive();

    boolean isOpen();

    void close() throws IOException;
}

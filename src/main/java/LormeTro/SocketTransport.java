/*
 * Sends bytes over a socket that it opens on the first write. It then starts a reader thread that
 * passes incoming bytes to the listener until the end of the stream or an error, and afterwards
 * reports the end once to the handler. TLS, no-delay and keep-alive are read only when the socket
 * opens, and the listener and handler must be set before the first write.
 */
package LormeTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TCP transport. It connects on first use (over TLS when enableSecurity was called), and a
 * reader thread hands what arrives to the listener and reports the end to the handler.
 */
public class SocketTransport implements ByteOutput
{
    private final String host;
    private final int port;
    private Logger logger;
    private TransportListener listener;
    private TransportHandler handler;
    private boolean noDelay;
    private boolean secure;
    private boolean keepAlive;
    private Socket socket;
    private OutputStream out;
    /**
     * Volatile because close sets it on the caller's thread while the reader thread checks it.
     */
    private volatile boolean closed;

    public SocketTransport(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws IOException
    {
        if (socket == null)
            open();
        out.write(data, offset, length);
        // Flushed on every write so that a request is not held back in the stream.
        out.flush();
    }

    private void open() throws IOException
    {
        socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        socket.setTcpNoDelay(noDelay);
        socket.setKeepAlive(keepAlive);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> read(in), "drda-transport-reader");
        // A daemon thread, so it does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private void read(InputStream in)
    {
        IOException failure = null;
        try
        {
            byte[] buffer = new byte[8192];
            // The buffer is reused for the next read, so the listener must copy the bytes before
            // it returns.
            for (int n; (n = in.read(buffer)) >= 0; )
                listener.received(buffer, 0, n);
        }
        catch (IOException e)
        {
            // An exception after close was requested counts as a normal end and is reported as
            // null.
            failure = closed ? null : e;
        }
        closed = true;
        if (failure != null && logger != null)
            logger.log(1, "DRDA Error: ", "Transport failed: " + failure);
        // Called after closed is set, with null for the end of the stream or a requested close.
        handler.closed(failure);
    }

    @Override
    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public void setListener(TransportListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setHandler(TransportHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void setTcpNoDelay(boolean on)
    {
        noDelay = on;
    }

    @Override
    public void enableSecurity()
    {
        secure = true;
    }

    @Override
    public void enableKeepAlive()
    {
        keepAlive = true;
    }

    @Override
    public boolean isOpen()
    {
        return socket != null && !closed;
    }

    @Override
    public void close() throws IOException
    {
        // Set before the socket is closed, so the reader's resulting exception is not reported as
        // a failure.
        closed = true;
        if (socket != null)
            socket.close();
    }
}

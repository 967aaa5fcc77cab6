/*
 * Gathers encoded bytes in a fixed buffer and hands them to the sink only when the buffer is full
 * or flush is called. Callers must therefore flush after their last write, or the tail never
 * reaches the sink.
 */
package LormeTro;

import java.nio.charset.Charset;

/**
 * Encodes strings in a charset and pushes the bytes to a sink in chunks of at most the buffer
 * size.
 */
public class StringEncoder
{
    private final byte[] buffer;
    private final Charset charset;
    private final ByteSink sink;
    private int count;

    public StringEncoder(int bufferSize, Charset charset, ByteSink sink)
    {
        this.buffer = new byte[bufferSize];
        this.charset = charset;
        this.sink = sink;
    }

    public void write(String value) throws Exception
    {
        byte[] bytes = value.getBytes(charset);
        for (int off = 0; off < bytes.length; )
        {
            // A full buffer is flushed before the next copy rather than after it, so a write that
            // exactly fills the buffer leaves those bytes pending. For example, with bufferSize 4
            // and a 10-byte value, the sink gets 4 bytes and then 4 more, and the last 2 stay
            // buffered.
            if (count == buffer.length)
            {
                flush();
            }
            int n = Math.min(buffer.length - count, bytes.length - off);
            System.arraycopy(bytes, off, buffer, count, n);
            count += n;
            off += n;
        }
    }

    public void flush() throws Exception
    {
        // An empty buffer produces no sink call, so calling flush twice in a row writes nothing
        // the second time.
        if (count > 0)
        {
            sink.write(buffer, 0, count);
            count = 0;
        }
    }
}

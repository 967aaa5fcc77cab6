package LormeTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements an input stream that works as a Tee, all read data is written
 * <p/>
 * to a LogSink.
 */
class TeeInputStream extends InputStream
{

    private String tag = "";
    private LogSink sink = null;
    private InputStream stream = null;

    /**
     * Creates a new TeeInputStream.
     *
     * @param in      The stream with the data to be read.
     * @param logSink The LogSink to use.
     * @param label   A label passed to the LogSink when data is written to it.
     * @param params  Text written to the sink immediately, ended by an empty line.
     */
    public TeeInputStream(InputStream in, LogSink logSink, String label, String params)
    {
        stream = in;
        sink = logSink;

        if (label == null)
        {
            label = "";
        }

        tag = label;

        logHeaders(params);
    }

    @Override
    public int available() throws IOException
    {
        return stream.available();
    }

    @Override
    public int read() throws IOException
    {
        int value = stream.read();
        // End of stream (-1) is not logged.
        if (value != -1)
        {
            byte[] data = new byte[]{(byte) (value & 0xFF)};
            logBytes(data, 0, data.length);
        }
        return value;
    }

    @Override
    public int read(byte[] data, int offset, int len) throws IOException
    {
        int result = stream.read(data, offset, len);
        // Only reads that returned data are logged. End of stream and zero-length reads are not.
        if (result > 0)
        {
            logBytes(data, offset, result);
        }
        return result;
    }


    @Override
    public void close() throws IOException
    {
        // Closes only the wrapped stream. The sink is left open.
        stream.close();
    }


    private void logHeaders(String params)
    {
        byte[] data;

        if (sink == null || !sink.isEnabled())
        {
            return;
        }

        if (params == null || params.length() == 0)
        {
            return;
        }

        // Ensures the header text ends with a blank line. For example, "a" and "a\r\n" both become
        // "a\r\n\r\n".
        if (!params.endsWith("\r\n\r\n"))
        {
            if (params.endsWith("\r\n"))
            {
                params += "\r\n";
            }
            else
            {
                params += "\r\n\r\n";
            }
        }

        data = StringUtil.toBytes(params);
        sink.write(tag, data, 0, data.length);
    }


    private void logBytes(byte[] data, int offset, int len)
    {
        if (sink == null || !sink.isEnabled())
        {
            return;
        }

        sink.write(tag, data, offset, len);
    }
}

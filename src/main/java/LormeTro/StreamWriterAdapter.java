/*
 * Adapts a ByteOutput to the DrdaCorrelator interface, passing each write straight through to it.
 */
package LormeTro;

import java.io.IOException;

public class StreamWriterAdapter implements DrdaCorrelator
{

    private ByteOutput output;

    public StreamWriterAdapter(ByteOutput output)
    {
        this.output = output;
    }


    @Override
    public void write(byte[] data, int offset, int len) throws IOException
    {
        this.output.write(data, offset, len);
    }
}

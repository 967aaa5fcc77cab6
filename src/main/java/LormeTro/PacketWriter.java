/*
 * Collects a payload in memory for PacketOutput's writers. toByteArray returns a copy of what was
 * written so far, and reset empties the buffer for the next packet.
 */
package LormeTro;

import java.io.ByteArrayOutputStream;

/**
 * A packet payload written into a growing byte buffer.
 */
public class PacketWriter extends PacketOutput
{
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void writeByte(int value)
    {
        buffer.write(value);
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
    {
        buffer.write(bytes, offset, length);
    }

    @Override
    public byte[] toByteArray()
    {
        return buffer.toByteArray();
    }

    public void reset()
    {
        buffer.reset();
    }
}

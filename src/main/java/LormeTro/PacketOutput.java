/*
 * Base for writing a MySQL payload. Subclasses supply the single-byte and range writes, and the
 * multi-byte integer writers break values into bytes, low byte first, on top of writeByte.
 */
package LormeTro;

import java.nio.charset.Charset;

/**
 * Writes the parts of a MySQL payload; integers are little-endian.
 */
public abstract class PacketOutput
{
    public abstract void writeByte(int value);

    public abstract void write(byte[] bytes, int offset, int length);

    public abstract byte[] toByteArray();

    public static byte[] encode(String value, Charset charset)
    {
        return value.getBytes(charset);
    }

    public void writeInt2(int value)
    {
        writeLittleEndian(value, 2);
    }

    public void writeInt3(int value)
    {
        writeLittleEndian(value, 3);
    }

    public void writeInt4(int value)
    {
        writeLittleEndian(value, 4);
    }

    public void writeInt8(long value)
    {
        writeLittleEndian(value, 8);
    }

    public void writeBytes(byte[] bytes)
    {
        write(bytes, 0, bytes.length);
    }

    /**
     * The encoded bytes only, with no length or terminator.
     */
    public void writeString(String value, Charset charset)
    {
        writeBytes(encode(value, charset));
    }

    private void writeLittleEndian(long value, int size)
    {
        for (int i = 0; i < size; i++)
        {
            // Each shifted value is cast to int and passed to writeByte, which in PacketWriter
            // keeps the low eight bits. So writeInt3 of 0x010203 writes 03 02 01, and bits above
            // size bytes are dropped.
            writeByte((int) (value >>> (8 * i)));
        }
    }
}

/*
 * Reads a MySQL payload front to back with one cursor: every read advances position. Integers are
 * built low byte first from readUnsignedByte, and strings are taken at a given length. The reader
 * never goes back, so fields must be read in the order they appear.
 */
package LormeTro;

import java.io.EOFException;
import java.nio.charset.Charset;

/**
 * Reads a MySQL payload from a byte array; integers are little-endian.
 */
public class PacketReader
{
    private final byte[] data;
    private int position;

    public PacketReader(byte[] data)
    {
        this.data = data;
    }

    public static String decode(byte[] bytes, int offset, int length, Charset charset)
    {
        return new String(bytes, offset, length, charset);
    }

    public boolean hasRemaining()
    {
        return position < data.length;
    }

    public int readUnsignedByte() throws EOFException
    {
        if (!hasRemaining())
        {
            throw new EOFException("End of packet");
        }
        // Reading past the end throws EOFException rather than an index error.
        return data[position++] & 0xff;
    }

    public int readInt2() throws EOFException
    {
        return (int) readLittleEndian(2);
    }

    public int readInt3() throws EOFException
    {
        return (int) readLittleEndian(3);
    }

    public long readInt8() throws EOFException
    {
        return readLittleEndian(8);
    }

    public String readString(int length, Charset charset)
    {
        position += length;
        // Unlike the integer reads, this has no EOFException check. Position moves first, and the
        // decode reads the length bytes that end at the new position.
        return decode(data, position - length, length, charset);
    }

    private long readLittleEndian(int size) throws EOFException
    {
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            // A short payload throws partway, after the bytes already read were consumed. An
            // eight-byte value whose last byte has its high bit set comes out negative.
            value |= (long) readUnsignedByte() << (8 * i);
        }
        return value;
    }
}

/*
 * Holds a section number, a database name and a block size, and converts to and from the fixed
 * 64-byte package name; only the database and the number are read back from it.
 */
package LormeTro;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A package section; the server keys a prepared statement by its number. */
public class SectionInfo
{
    private final int number;
    private final String database;
    private final int blockSize;

    public SectionInfo(int number, String database, int blockSize)
    {
        this.number = number;
        this.database = database;
        this.blockSize = blockSize;
    }

    public int getNumber()
    {
        return number;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    /** PKGNAMCSN: database, collection and package names, consistency token and section number. */
    byte[] toPackageName()
    {
        byte[] name = new byte[64];
        // Bytes 0-53 start as spaces so that short names are padded; bytes 54-61 get the last part
        // and bytes 62-63 the number.
        Arrays.fill(name, 0, 54, (byte) ' ');
        String[] parts = {database, "NULLID", "SYSSH200", "SYSLVL01"};
        for (int i = 0; i < parts.length; i++)
        {
            byte[] part = parts[i].getBytes(StandardCharsets.US_ASCII);
            // The names go at offsets 0, 18, 36 and 54, cut to 18 bytes each except the last,
            // which is cut to 8.
            System.arraycopy(part, 0, name, 18 * i, Math.min(part.length, i == 3 ? 8 : 18));
        }
        // Big-endian, low 16 bits only: section 3 gives 0x00 0x03.
        name[62] = (byte) (number >> 8);
        name[63] = (byte) number;
        return name;
    }

    static SectionInfo fromPackageName(ByteBuffer data)
    {
        byte[] name = new byte[64];
        data.get(name);
        // trim drops the space padding. The block size is not in the name, so it comes back as 0.
        return new SectionInfo((name[62] & 0xFF) << 8 | name[63] & 0xFF,
                new String(name, 0, 18, StandardCharsets.US_ASCII).trim(), 0);
    }
}

/*
 * Builds the DSS segments of a DRDA request. A DssRequest collects one object's parameters in a
 * body buffer through its write methods, in the order they are called. writeTo then frames that
 * body behind a DSS header and an object header via writeDss. Each parameter goes out as a
 * two-byte length that counts its own four-byte header, then a two-byte code point, then the data,
 * all big-endian. The body is never cleared, so a request is filled once and may be written out
 * again unchanged.
 */
package LormeTro;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** One DSS of a request chain with its one DDM object, whose body the write methods fill. */
public class DssRequest
{
    private static final String PRODUCT = "LRM01000";
    /**
     * Low bits of the DSS format byte; writeTo ORs in 0x40 when another DSS follows and 0x10 when
     * the next one shares the correlation id.
     */
    final int type;
    final int codePoint;
    /**
     * Cast to 16 bits when written, so only its low two bytes reach the wire.
     */
    final int correlationId;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    DssRequest(int type, int codePoint, int correlationId)
    {
        this.type = type;
        this.codePoint = codePoint;
        this.correlationId = correlationId;
    }

    /** The DSS header and the object, with the chain flags for what follows it. */
    void writeTo(ByteArrayOutputStream out, boolean more, boolean sameId)
    {
        writeDss(out, type | (more ? 0x40 : 0) | (sameId ? 0x10 : 0), correlationId, codePoint, body.toByteArray());
    }

    /**
     * One DSS holding one object. An object over 32,767 bytes gives its size in the extended form
     * (0x8008, the code point, four bytes of size); a DSS over 32,767 bytes goes on in continuation
     * segments, each after a two-byte length that counts itself and whose high bit says another
     * follows, as the high bit of the DSS length says the first does.
     */
    static void writeDss(ByteArrayOutputStream out, int format, int correlationId, int codePoint, byte[] body)
    {
        int n = body.length;
        // The 14 extra bytes cover the six-byte DSS header plus the longer, eight-byte object
        // header. The DSS length at offset 0 is a placeholder until the size is known.
        ByteBuffer dss = ByteBuffer.allocate(n + 14).putShort((short) 0).put((byte) 0xD0).put((byte) format)
                .putShort((short) correlationId);
        // The added four counts the object header itself: a 10-byte body gives an object length of
        // 14, while a 32,764-byte body already needs the extended form.
        if (n + 4 > 32767)
            dss.putShort((short) 0x8008).putShort((short) codePoint).putInt(n);
        else
            dss.putShort((short) (n + 4)).putShort((short) codePoint);
        // size is the whole segment before splitting: 10 plus n in the short form, 14 plus n in
        // the extended one.
        int size = dss.put(body).position();
        int first = Math.min(size, 32767);
        // Example: an n of 40,000 takes the extended form and gives a size of 40,014. The first
        // segment is then 32,767 bytes, and its length field reads 0xFFFF with the continuation
        // bit set.
        dss.putShort(0, (short) (first | (size > first ? 0x8000 : 0)));
        out.write(dss.array(), 0, first);
        // The remaining 7,247 bytes of that example fit one continuation, whose length field is
        // 7,249 with no high bit. Each continuation holds at most 32,765 data bytes, so its
        // self-counting length never passes 32,767.
        for (int at = first; at < size; at += 32765)
        {
            int part = Math.min(size - at, 32765);
            int head = part + 2 | (at + part < size ? 0x8000 : 0);
            out.write(head >> 8);
            out.write(head);
            out.write(dss.array(), at, part);
        }
    }

    public void writeByte(int value)
    {
        body.write(value);
    }

    public void writeShort(int value)
    {
        // ByteArrayOutputStream keeps only the low eight bits, so writing the high byte first
        // gives big-endian order.
        body.write(value >> 8);
        body.write(value);
    }

    public void writeInt(int value)
    {
        // Two big-endian shorts, high half first, make a four-byte big-endian int.
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeBytes(byte[] data)
    {
        body.writeBytes(data);
    }

    public byte[] encode(String text)
    {
        // A null text becomes an empty array, so its parameter goes out with only its four header
        // bytes.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private void param(int codePoint, byte[] data)
    {
        // The length includes the four header bytes: a three-byte value is written with length 7.
        writeShort(4 + data.length);
        writeShort(codePoint);
        writeBytes(data);
    }

    private void param(int codePoint, String text)
    {
        param(codePoint, encode(text));
    }

    private void param16(int codePoint, int value)
    {
        // A two-byte big-endian value, giving a parameter length of 6.
        param(codePoint, new byte[] {(byte) (value >> 8), (byte) value});
    }

    private void flag(int codePoint, boolean value)
    {
        // A flag is a one-byte parameter: 0xF1 for true, 0xF0 for false.
        writeScalar(codePoint, value ? 0xF1 : 0xF0);
    }

    /** A one-byte parameter. */
    public void writeScalar(int codePoint, int value)
    {
        // Only the low byte of value is kept, so a negative byte passed by the callers below keeps
        // its bit pattern.
        param(codePoint, new byte[] {(byte) value});
    }

    /** EXCSAT: our names and the manager levels we ask for. */
    public void writeExchangeAttributes()
    {
        param(0x115E, "LormeTro");
        param(0x116D, "LormeTro");
        param(0x1147, "LormeTro");
        param(0x115A, PRODUCT);
        // Twelve shorts fill the 24 bytes exactly; the values go in as pairs of a manager and its
        // level.
        ByteBuffer levels = ByteBuffer.allocate(24);
        for (int v : new int[] {0x1403, 7, 0x2407, 7, 0x240F, 7, 0x1440, 7, 0x1474, 5, 0x1C08, 1208})
            levels.putShort((short) v);
        param(0x1404, levels.array());
    }

    /** ACCRDB. */
    public void writeAccessDatabase(String database, String accessOptions)
    {
        param(0x2110, database);
        param16(0x210F, 0x2407);
        param(0x112E, PRODUCT);
        param(0x002F, "QTDSQL370");
        // Eight big-endian bytes of System.nanoTime(), taken at the time of the call.
        param(0x2135, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
        // A null database name still goes out as an empty parameter, but a null option leaves its
        // parameter out entirely.
        if (accessOptions != null)
            param(0x2104, accessOptions);
    }

    /** ACCSEC. */
    public void write(SecurityCheckCommand command)
    {
        param16(0x11A2, command.securityMechanism);
        param(0x2110, command.databaseName);
        param(0x11DC, command.securityToken);
        param16(0x1909, command.encryptionAlgorithm);
    }

    /** SECCHK with the encrypted user and password. */
    public void writeSecurityCheck(String database, byte[] user, byte[] password)
    {
        param16(0x11A2, 9);
        param(0x2110, database);
        // User and password share one code point, so only their order, user first, tells them
        // apart.
        param(0x11DC, user);
        param(0x11DC, password);
    }

    /** PKGNAMCSN. */
    public void writeSection(SectionInfo section)
    {
        param(0x2113, section.toPackageName());
    }

    /** SQLSTT body. */
    public void writeSqlText(String sql)
    {
        byte[] text = encode(sql);
        // Layout: a zero byte, the four-byte text length, the UTF-8 text, then 0xFF. Eight bytes
        // of SQL give a 14-byte body, and null SQL is sent with a length of 0.
        writeByte(0);
        writeInt(text.length);
        writeBytes(text);
        writeByte(0xFF);
    }

    /** PRPSQLSTT. */
    public void writePrepare(SectionInfo section, boolean describe, byte option)
    {
        // The section parameter comes first in each of these statement requests.
        writeSection(section);
        flag(0x2116, describe);
        writeScalar(0x2146, option);
    }

    /** OPNQRY. */
    public void writeOpenQuery(SectionInfo section, boolean closeImplicitly, byte option)
    {
        writeSection(section);
        // The block size as a four-byte big-endian int, making this parameter eight bytes long.
        param(0x2114, ByteBuffer.allocate(4).putInt(section.getBlockSize()).array());
        flag(0x215D, closeImplicitly);
        writeScalar(0x2146, option);
    }

    /** EXCSQLSTT. */
    public void writeExecuteStatement(SectionInfo section, int maxResultSets, byte resultSetFlags,
            boolean outputExpected, byte option, boolean returnSetStatement)
    {
        writeSection(section);
        param16(0x2140, maxResultSets);
        writeScalar(0x2142, resultSetFlags);
        flag(0x2111, outputExpected);
        writeScalar(0x2146, option);
        flag(0x2150, returnSetStatement);
    }

    /** RDBRLLBCK carries no parameters. */
    public void writeRollback()
    {
    }
}

/*
 * Byte-exact tests of a packet builder and reader for a length-prefixed wire protocol. Each packet
 * carries a three-byte little-endian payload length and a sequence byte before its payload, and
 * results are compared as lower-case hex. Helpers build result rows from column definitions in
 * text or binary form, and read values back from hex input through PacketReader.
 */
package LormeTro;

import static java.nio.charset.StandardCharsets.*;
import static LormeTro.MysqlPacketBuilder.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.time.*;
import java.util.*;
import org.junit.jupiter.api.Test;

class MysqlPacketBuilderTest
{
    private static final ColumnDefinition ID = new ColumnDefinition(3, "t", "t", "id", "id", 63, 11, 0, 0);
    private static final ColumnDefinition NAME = new ColumnDefinition(253, "t", "t", "nm", "nm", 33, 80, 0, 0);

    private static String hex(byte[] b)
    {
        return HexFormat.of().formatHex(b);
    }

    private static String hex(String s)
    {
        return hex(s.getBytes(UTF_8));
    }

    private static PacketReader reader(String hex)
    {
        // Parses hex into a reader, so test input is written in the same notation as the expected
        // output.
        return new PacketReader(HexFormat.of().parseHex(hex));
    }

    private static String row(boolean binary, int row, ColumnDefinition[] cols, List<Object[]> rows,
                              PacketStringWriter escaper) throws Exception
    {
        PacketWriter w = new PacketWriter();
        ResultRows r = new ResultRows(binary, cols, rows);
        // A negative row index still positions the rows at 0, but it is passed on unchanged to
        // writeResultRows.
        r.setRow(Math.max(row, 0));
        writeResultRows(w, r, row, UTF_8, escaper);
        return hex(w.toByteArray());
    }

    private static String binaryRow(int[] types, Object... values) throws Exception
    {
        ColumnDefinition[] cols = new ColumnDefinition[types.length];
        for (int i = 0; i < cols.length; i++)
        {
            cols[i] = new ColumnDefinition(types[i], "t", "t", "c", "c", 33, 10, 0, 0);
        }
        // Each type gets one column with identical names and fixed other fields, and the values
        // form a single binary row.
        return row(true, 0, cols, Collections.singletonList(values), null);
    }

    @Test
    void okErrorAndEofPackets() throws Exception
    {
        // The sequence number given to each builder appears as the fourth byte of its packet: 1,
        // 2, 1 and 5 here.
        assertEquals("1e000001" + "00030002000000" + "16" + hex("Records: 3 Warnings: 0"),
                hex(buildOkPacket((byte) 1, 3, 0, 0, null, false, UTF_8)));
        assertEquals("080000020001050a00020000", hex(buildOkPacket((byte) 2, 1, 5, 2, "", true, UTF_8)));
        String msg = "Table 'test.t' doesn't exist";
        assertEquals("25000001ff7a0423" + hex("42S02" + msg),
                hex(buildErrorPacket((byte) 1, new ErrorPayload(1146, "42S02", msg), UTF_8)));
        assertEquals("05000005fe00000a00", hex(buildEofPacket(new PacketWriter(), (byte) 5, 0, 2, true)));
    }

    @Test
    void resultSetHeaderFieldsAndRows() throws Exception
    {
        // The second header is one byte longer because it carries the array's 7 after the column
        // count 2. With null, only the count is written.
        assertEquals("0100000102", hex(buildResultSetHeader(new PacketWriter(), (byte) 1, 2, null)));
        assertEquals("020000010207", hex(buildResultSetHeader(new PacketWriter(), (byte) 1, 2, new int[]{7})));
        String field = "1e000002" + "03646566" + "00" + "0174" + "0174" + "026964" + "026964" + "0c3f000b000000" + "030000000000" + "0130";
        // The field packet takes the given sequence 2, and the packet that follows it takes 3.
        assertEquals(field + "05000003fe00000800",
                hex(buildFieldPackets((byte) 2, new FieldList(ID), true, UTF_8, 0)));
        ColumnDefinition[] cols = {ID, NAME};
        List<Object[]> rows = List.of(new Object[]{1, null}, new Object[]{2, "bo"});
        // As the expected strings show, a null column adds fb to a text row, while present values
        // are written length-prefixed.
        assertEquals("0131fb", row(false, 0, cols, rows, null));
        assertEquals("013202626f", row(false, 1, cols, rows, new PacketStringWriter(UTF_8)));
        assertEquals("00" + "08" + "01000000", row(true, 0, cols, rows, null));
        ColumnDefinition[] typed = {new ColumnDefinition(12, "t", "t", "d", "d", 63, 19, 0, 0),
                new ColumnDefinition(11, "t", "t", "d", "d", 63, 10, 0, 0),
                new ColumnDefinition(246, "t", "t", "d", "d", 63, 10, 0, 0)};
        // The negative Duration of 26h 3m 4s is printed with hours past 24 and a leading minus.
        // BigDecimal 1E+3 is printed in plain notation as 1000.
        List<Object[]> values = Collections.singletonList(new Object[]{LocalDateTime.of(2024, 3, 5, 14, 30),
                Duration.ofSeconds(-(26 * 3600 + 3 * 60 + 4)), new java.math.BigDecimal("1E+3")});
        assertEquals("13" + hex("2024-03-05 14:30:00") + "09" + hex("-26:03:04") + "04" + hex("1000"),
                row(false, 0, typed, values, null));
    }

    @Test
    void textRowBranches() throws Exception
    {
        // 5000 two-byte characters make 10000 bytes, which is past the one-byte length range, so
        // the expected prefix comes from writeLengthEncodedString itself.
        String longText = "é".repeat(5000);
        PacketWriter expected = new PacketWriter();
        writeLengthEncodedString(expected, longText, UTF_8);
        List<Object[]> rows = Collections.singletonList(new Object[]{longText, "", null});
        assertEquals(hex(expected.toByteArray()) + "00fb", row(false, 0, new ColumnDefinition[]{NAME, NAME, NAME}, rows, new PacketStringWriter(UTF_8)));
        ColumnDefinition blob = new ColumnDefinition(252, "t", "t", "b", "b", 63, 10, 0, 0);
        // Blob columns are written as raw bytes with a length prefix, and the row index -1 is
        // passed through unchanged.
        assertEquals("020102fb", row(false, -1, new ColumnDefinition[]{blob, blob},
                Collections.singletonList(new Object[]{new byte[]{1, 2}, null}), null));
        ColumnDefinition bit = new ColumnDefinition(16, null, null, null, null, 63, 1, 0, 0);
        assertEquals(3, buildFieldPacket(new PacketWriter(), (byte) 0, bit, null, false, UTF_8)[20]);
    }

    @Test
    void binaryRowBitmapAndTypes() throws Exception
    {
        // After the 00 header, the expected binary output holds the null bitmap and then each
        // non-null value in little-endian order, as with 2024 written as e807. Null columns add no
        // value bytes.
        assertEquals("00" + "0401" + "ff" + "e807" + "0000000000010000" + "0000c03f" + "000000000000f83f"
                        + "07e8070102030405" + "080101000000010203",
                binaryRow(new int[]{1, 1, 13, 8, 4, 5, 12, 12, 11}, null, -1, 2024, 1L << 40, 1.5f, 1.5,
                        null, LocalDateTime.of(2024, 1, 2, 3, 4, 5), Duration.ofSeconds(-(86400 + 3723))));
        assertEquals("00" + "00" + "04e8070102" + "04e8070102" + "0be8070102030405" + "40e20100",
                binaryRow(new int[]{10, 7, 12}, LocalDateTime.of(2024, 1, 2, 3, 4, 5), LocalDate.of(2024, 1, 2),
                        LocalDateTime.of(2024, 1, 2, 3, 4, 5, 123456000)));
        assertEquals("00" + "00" + "00" + "0c000000000000000140e20100" + "06" + hex("héllo") + "020102",
                binaryRow(new int[]{11, 11, 253, 252}, Duration.ZERO, Duration.ofSeconds(1, 123456000), "héllo",
                        new byte[]{1, 2}));
    }

    @Test
    void preparedStatementResponse() throws Exception
    {
        byte[] b = buildResultSetPackets((byte) 1,
                new ResultSetMeta(7, new ColumnDefinition[]{NAME}, new ColumnDefinition[]{ID}), false, UTF_8, 0);
        // Only the first 32 hex characters, which make up the first packet, are compared exactly.
        assertEquals("0c000001" + "000700000001000100000000", hex(b).substring(0, 32));
        List<Integer> seqs = new ArrayList<>();
        // Walks the packets by their headers: the three length bytes form the payload size, so p
        // advances by 4 plus that size, and byte p+3 is the sequence.
        for (int p = 0; p < b.length; p += 4 + (b[p] & 0xff | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16))
        {
            seqs.add((int) b[p + 3]);
        }
        // The full response has five packets numbered 1 to 5, totalling 16 + 32 + 9 + 32 + 9
        // bytes. With the first column array empty, one field packet and the one after it drop
        // out, leaving 16 + 32 + 9.
        assertEquals(List.of(1, 2, 3, 4, 5), seqs);
        assertEquals(16 + 32 + 9 + 32 + 9, b.length);
        assertEquals(16 + 32 + 9, buildResultSetPackets((byte) 1,
                new ResultSetMeta(7, new ColumnDefinition[0], new ColumnDefinition[]{ID}), false, UTF_8, 0).length);
    }

    @Test
    void authSwitchAndSeeds() throws Exception
    {
        byte[] seed = new byte[20];
        // The 20-byte seed is the 8-byte short seed followed by the 12-byte long seed. The request
        // frames it with the plugin name and zero terminators.
        System.arraycopy(generateAuthSeed(), 0, seed, 0, 8);
        System.arraycopy(generateAuthSeedLong(), 0, seed, 8, 12);
        assertEquals("2c000002fe" + hex("mysql_native_password") + "00" + hex(seed) + "00",
                hex(buildAuthSwitchRequest((byte) 2, seed, "mysql_native_password")));
        // 2000 draws check that long-seed bytes stay within 1..127, so none is zero or negative.
        for (int i = 0; i < 2000; i++)
        {
            byte s = generateAuthSeedLong()[i % 12];
            assertTrue(s >= 1 && s <= 127);
        }
        // Name matching ignores case, and null never matches.
        assertTrue(isCachingSha2Password("Caching_SHA2_Password"));
        assertFalse(isCachingSha2Password("mysql_native_password"));
        assertFalse(isCachingSha2Password(null));
    }

    @Test
    void readLengthEncoded() throws Exception
    {
        PacketReader r = reader("fafc2c01fd701101fe0100000000000000ff03616263");
        // One reader holds five length-encoded integers followed by a length-prefixed string, and
        // they are read back in order.
        for (long v : new long[]{250, 300, 70000, 1, 0})
        {
            assertEquals(v, readLengthEncodedInteger(r));
        }
        assertEquals("abc", readLengthEncodedString(r, UTF_8));
        PacketWriter w = new PacketWriter();
        for (long v : new long[]{250, 251, 65535, 16777215})
        {
            writeLengthEncodedInteger(w, v);
        }
        assertEquals("fa" + "fcfb00" + "fdffff00" + "feffffff0000000000", hex(w.toByteArray()));
    }

    @Test
    void readNullTerminated() throws Exception
    {
        PacketReader r = new PacketReader("abc\0de".getBytes(UTF_8));
        // The unit width sets the terminator: one zero byte for UTF-8, two for UTF-16 and four for
        // UTF-32. The reader stops just past the terminator, so the 7a that follows is the next
        // byte read.
        assertEquals("abc", readNullTerminatedString(r, UTF_8, 1));
        assertEquals("de", readNullTerminatedString(r, UTF_8, 1));
        r = reader("610062000000" + "7a");
        assertEquals("ab", readNullTerminatedString(r, UTF_16LE, 2));
        assertEquals(0x7a, r.readUnsignedByte());
        r = reader("0061" + "0000");
        assertEquals("a", readNullTerminatedString(r, UTF_16BE, 2));
        r = reader("00000041" + "00000000");
        assertEquals("A", readNullTerminatedString(r, Charset.forName("UTF-32BE"), 4));
    }
}

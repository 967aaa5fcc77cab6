/*
 * Static helpers behind DRDA reply parsing and request typing. handleReply and checkSqlca turn
 * SQLCAs and reply messages into errors or logged warnings. describeParameterTypes picks a type
 * code and length entry for each Java parameter value. readSqlca, readDescriptor, readRow and
 * readValue decode reply bodies from a ByteBuffer, each advancing it past what it reads so calls
 * chain in wire order. Text is decoded as UTF-8 and graphic strings as UTF-16BE.
 */
package LormeTro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

/** Reply checks, parameter typing and the decoding of SQLCAs, descriptors and values. */
final class DrdaProtocol
{
    private DrdaProtocol()
    {
    }

    /**
     * An error SQLCARD or a reply message with SVRCOD 8 or more adds its text to errors; an SQL
     * warning is logged. Other replies are ignored.
     */
    public static void handleReply(DdmObject reply, LogWriter log, StringBuilder errors)
    {
        String text = null;
        // An object with code point 9224 is parsed as an SQLCARD; only other objects of type 2 go
        // to the reply-message branch.
        if (reply.getCodePoint() == 9224)
        {
            ErrorDescriptor descriptor = new ErrorDescriptor();
            reply.readErrorDescriptor(descriptor);
            // A negative SQLCODE is an error. Zero or positive goes to warn, which logs only
            // positive codes other than 100. A null SQLCA is neither.
            if (descriptor.sqlca != null && descriptor.sqlca.sqlcode < 0)
                text = describe(descriptor.sqlca);
            else
                warn(descriptor.sqlca, log);
        }
        else if (reply.getType() == 2)
        {
            String diagnostic = reply.text(0x1153);
            // For example, code point 0x2204 with diagnostic X reads "RDBNACRM (0x2204): X";
            // unknown code points show as Reply.
            String name = String.format("%s (0x%04X)%s", name(reply.getCodePoint()), reply.getCodePoint(),
                    diagnostic == null ? "" : ": " + diagnostic);
            // An SVRCOD below 8, or a missing one read as 0, is only logged at debug level.
            if (reply.number(0x1149) >= 8)
                text = name;
            else
                log.logDebug(name);
        }
        if (text != null)
            errors.append(errors.length() > 0 ? "\n" : "").append(text);
    }

    private static String name(int codePoint)
    {
        return switch (codePoint)
        {
            case 0x1219 -> "SECCHKRM";
            case 0x1250 -> "CMDNSPRM";
            case 0x2204 -> "RDBNACRM";
            case 0x2212 -> "OPNQFLRM";
            case 0x221A -> "RDBAFLRM";
            default -> "Reply";
        };
    }

    private static String describe(Sqlca sqlca)
    {
        return "SQLSTATE " + sqlca.sqlstate + ", SQLCODE " + sqlca.sqlcode + ": " + sqlca.message;
    }

    /** A positive SQLCODE other than 100 (no more data) is a warning. */
    private static void warn(Sqlca sqlca, LogWriter log)
    {
        if (sqlca != null && sqlca.sqlcode > 0 && sqlca.sqlcode != 100)
            log.logWarning(describe(sqlca));
    }

    public static void checkSqlca(Sqlca sqlca, LogWriter log) throws DrdaException
    {
        // A negative SQLCODE throws; a null SQLCA passes without a log.
        if (sqlca != null && sqlca.sqlcode < 0)
            throw new DrdaException("DRDA", describe(sqlca));
        warn(sqlca, log);
    }

    public static void logValue(Object value, LogWriter log)
    {
        log.logDebug(String.valueOf(value));
    }

    /**
     * The nullable DRDA type and length entry of each parameter's Java value; text or bytes over
     * 32,767 bytes, more than a VARCHAR or VARBINARY holds, go as a CLOB or BLOB.
     */
    public static void describeParameterTypes(ParameterList parameters, int[] types, int[] scales,
            ConnectionState initState, ConnectionState sessionInfo)
    {
        for (int i = 0; i < types.length; i++)
        {
            Object v = parameters.get(i).getValue();
            // Types are tested in order. Any value not listed, null included, falls through to the
            // last test, and a String or anything else within 32,767 UTF-8 bytes gets 51. For
            // example, 20,000 three-byte characters make 60,000 bytes and get 199.
            int type = v instanceof Integer ? 3 : v instanceof Short ? 5 : v instanceof Byte ? 7
                    : v instanceof Long ? 23 : v instanceof Double ? 11 : v instanceof Float ? 13
                    : v instanceof BigDecimal ? 15 : v instanceof Boolean ? 191
                    : v instanceof byte[] ? ((byte[]) v).length > 32767 ? 201 : 41
                    : v instanceof java.sql.Date ? 33 : v instanceof Time ? 35 : v instanceof Timestamp ? 37
                    : v instanceof String && ((String) v).getBytes(StandardCharsets.UTF_8).length > 32767 ? 199 : 51;
            types[i] = type;
            // The second array gets the length entry. For 15 it is precision and scale packed
            // together. Date, time and timestamp text get fixed sizes, the variable types 32767,
            // the CLOB and BLOB codes 0x8004, and all others 0.
            scales[i] = switch (type)
            {
                case 15 -> decimalLength((BigDecimal) v);
                case 33 -> 10;
                case 35 -> 8;
                case 37 -> 26;
                case 41, 51 -> 32767;
                case 199, 201 -> 0x8004;
                default -> 0;
            };
        }
    }

    private static int decimalLength(BigDecimal value)
    {
        // A negative scale is raised to 0 first so that all digits are counted. For example,
        // 123.45 has precision 5 and scale 2, giving 5 << 8 | 2 = 1282, and 1E+3 becomes 1000,
        // giving 1024. 0.001 has precision 1 and scale 3, so the length byte is 3 to fit the
        // scale, giving 771.
        BigDecimal d = value.scale() < 0 ? value.setScale(0) : value;
        return Math.max(d.precision(), d.scale()) << 8 | d.scale();
    }

    public static ParameterMetaData toParameterMetaData(ParameterDescriptor.Item item, int index,
            VersionFactory.Version version, Object typeOptions)
    {
        return new ParameterMetaData(index, item.name, item.type, item.precision, item.scale, item.mode);
    }

    public static byte[] toBinary(Object value)
    {
        // Any value that is not a byte array, null included, becomes the UTF-8 bytes of its
        // String.valueOf text, so null gives the bytes of "null".
        return value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    public static String toHexString(byte[] data, int offset, int length)
    {
        // Lowercase hex without separators, two characters per byte.
        return HexFormat.of().formatHex(data, offset, offset + length);
    }

    static byte[] bytes(ByteBuffer b, int n)
    {
        byte[] r = new byte[n];
        // Throws BufferUnderflowException when fewer than n bytes remain.
        b.get(r);
        return r;
    }

    /** The body size of a DDM object with length field ll: ll - 4, or with the high bit, the extended size that follows the code point. */
    static int objectLength(ByteBuffer b, int ll)
    {
        // For example, ll 0x0010 gives 12 and reads nothing, while ll 0x8008 reads the 4 following
        // bytes as a big-endian size.
        long size = ll < 0x8000 ? ll - 4 : 0;
        for (int i = ll < 0x8000 ? 0 : (ll & 0x7FFF) - 4; i > 0; i--)
            size = size << 8 | b.get() & 0xFF;
        return (int) size;
    }

    static String text(ByteBuffer b, int n)
    {
        return new String(bytes(b, n), StandardCharsets.UTF_8);
    }

    private static int u16(ByteBuffer b)
    {
        return b.getShort() & 0xFFFF;
    }

    /** An SQLCA; null for the null SQLCA. */
    static Sqlca readSqlca(ByteBuffer b)
    {
        // A first byte other than 0 marks the null SQLCA, and only that byte is consumed.
        if (b.get() != 0)
            return null;
        Sqlca sqlca = new Sqlca();
        sqlca.sqlcode = b.getInt();
        sqlca.sqlstate = text(b, 5);
        // Skips 9 bytes after SQLSTATE that are not kept.
        b.position(b.position() + 9);
        sqlca.details = new Sqlca.Details();
        for (int i = 0; i < 6; i++)
            sqlca.details.sqlerrd[i] = b.getInt();
        // Skips 11 more bytes, then the RDB name with its 2-byte length prefix.
        b.position(b.position() + 11);
        int rdbName = u16(b);
        b.position(b.position() + rdbName);
        // The message has a 2-byte length prefix; the single byte after it is read and dropped.
        sqlca.message = text(b, u16(b));
        b.get();
        return sqlca;
    }

    /** An FD:OCA descriptor: each entry as {type, length entry}. */
    static int[][] readDescriptor(ByteBuffer b)
    {
        int trailer = DrdaConstants.DESCRIPTOR_TRAILER.length;
        // end is where the entries stop. The 2-byte length, read from the current position, counts
        // the whole descriptor including itself and the trailer, so the trailer size is
        // subtracted.
        int end = b.position() + u16(b) - trailer;
        b.getShort();
        List<int[]> entries = new ArrayList<>();
        while (b.position() < end)
        {
            // Each group starts with a size byte: 3 header bytes plus 3 per entry, so 9 means 2
            // entries. The 2 bytes after the size byte are skipped.
            int n = ((b.get() & 0xFF) - 3) / 3;
            b.getShort();
            for (int i = 0; i < n; i++)
                entries.add(new int[] {b.get() & 0xFF, u16(b)});
        }
        // Jumps past the trailer without checking its content.
        b.position(end + trailer);
        return entries.toArray(new int[0][]);
    }

    static Object[] readRow(ByteBuffer b, int[][] descriptor, Iterator<?> extras) throws DrdaException
    {
        Object[] row = new Object[descriptor.length];
        for (int i = 0; i < row.length; i++)
            row[i] = readValue(b, descriptor[i][0], descriptor[i][1], extras);
        return row;
    }

    private static Object readValue(ByteBuffer b, int type, int length, Iterator<?> extras) throws DrdaException
    {
        // Odd type codes are nullable and start with an indicator byte; a nonzero indicator means
        // SQL NULL and nothing more is read. Even codes have no indicator.
        if (type % 2 == 1 && b.get() != 0)
            return null;
        Charset graphic = StandardCharsets.UTF_16BE;
        // Matching on type & ~1 lets each nullable code share its even partner's case; for
        // example, 3 and 2 both read a 4-byte int.
        return switch (type & ~1)
        {
            case 2 -> b.getInt();
            case 4 -> b.getShort();
            case 6 -> b.get();
            case 22 -> b.getLong();
            case 10 -> b.getDouble();
            case 12 -> b.getFloat();
            case 14 -> {
                // Packed decimal: the high byte of the length entry is precision and the low byte
                // is scale. precision/2 + 1 bytes hold two digits each plus a sign nibble. For
                // example, precision 5, scale 2 and bytes 12 34 5d give hex "12345d", digits
                // 12345, and the value -123.45.
                String hex = HexFormat.of().formatHex(bytes(b, (length >> 8) / 2 + 1));
                BigDecimal d = new BigDecimal(new BigInteger(hex.substring(0, hex.length() - 1)), length & 0xFF);
                yield hex.endsWith("d") ? d.negate() : d;
            }
            case 16 -> {
                // Zoned decimal: one digit in the low nibble of each byte, and a high nibble of
                // 0xD in the last byte makes the value negative.
                byte[] zoned = bytes(b, length >> 8);
                StringBuilder digits = new StringBuilder();
                for (byte z : zoned)
                    digits.append(z & 0x0F);
                BigDecimal d = new BigDecimal(new BigInteger(digits.toString()), length & 0xFF);
                yield (zoned[zoned.length - 1] & 0xF0) == 0xD0 ? d.negate() : d;
            }
            case 32 -> java.sql.Date.valueOf(text(b, 10));
            // Time text separates its parts with dots, which become colons for Time.valueOf; for
            // example, 12.30.45 becomes 12:30:45.
            case 34 -> Time.valueOf(text(b, 8).replace('.', ':'));
            case 36 -> {
                String t = text(b, 26);
                // Timestamp text is 26 characters. The date comes first, then a separator that
                // becomes a space, then a dotted time made colon-separated, and the fraction from
                // index 19 is kept as is.
                yield Timestamp.valueOf(
                        t.substring(0, 10) + " " + t.substring(11, 19).replace('.', ':') + t.substring(19));
            }
            // Fixed-length bytes of the declared length.
            case 38, 192 -> bytes(b, length);
            // Variable-length types carry a 2-byte length prefix.
            case 40, 42, 194 -> bytes(b, u16(b));
            case 48, 54 -> text(b, length);
            case 50, 52, 56, 58 -> text(b, u16(b));
            // Graphic lengths count characters, two bytes each in UTF-16BE.
            case 60 -> new String(bytes(b, 2 * length), graphic);
            case 62, 64 -> new String(bytes(b, 2 * u16(b)), graphic);
            case 186 -> new BigDecimal(text(b, u16(b)));
            case 190 -> b.get() != 0;
            case 198, 200, 202, 204, 206 -> {
                // The 4 bytes in the row are read and ignored. The value's bytes come from the
                // next EXTDTA object, so extras must hold one object per LOB value, in column
                // order.
                b.getInt();
                byte[] data = ((DdmObject) extras.next()).body;
                int t = type & ~1;
                // 200 stays as bytes, 202 and 206 decode as UTF-16BE, and the rest decode as
                // UTF-8.
                yield t == 200 ? data : new String(data, t == 202 || t == 206 ? graphic : StandardCharsets.UTF_8);
            }
            // Any other code, 44 for example, ends the whole row with a DrdaException.
            default -> throw new DrdaException("DRDA", "Unsupported data type " + type + ".");
        };
    }
}

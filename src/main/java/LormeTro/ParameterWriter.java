/*
 * Turns one execution's parameter values into bytes in a growable buffer. Each write method
 * converts its value and appends it at the current position through the put helpers, which grow
 * the buffer and raise the high-water length. LOB writers put only a 4-byte length inline and
 * queue the bytes themselves. copyTo then sends the first count data bytes, followed by one object
 * for each queued LOB. setPosition lets a caller move back and overwrite earlier bytes without
 * lowering length.
 */
package LormeTro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Buffers parameter values as FD:OCA data. A LOB leaves its length in the data and its bytes
 * for an EXTDTA object that copyTo adds after the data.
 */
public class ParameterWriter
{
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH.mm.ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");
    /**
     * Starts at 256 bytes and at least doubles whenever a write would pass its end; finish trims
     * it to length.
     */
    private byte[] buffer = new byte[256];
    /**
     * Where the next write goes; setPosition can move it back.
     */
    private int position;
    /**
     * Highest offset ever written, so overwriting earlier bytes never lowers it.
     */
    private int length;
    /**
     * LOB bytes in the order they were written; copyTo sends each one as its own object.
     */
    private final List<byte[]> lobs = new ArrayList<>();
    /**
     * Only the output from the latest LOB write is kept, so every queued LOB goes to that one.
     */
    private DrdaOutput lobOutput;

    public ParameterWriter(ConnectionState initState, ConnectionState sessionInfo, DrdaConnection connection)
    {
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getLength()
    {
        return length;
    }

    /** Trims the buffer to the data written. */
    public void finish()
    {
        buffer = Arrays.copyOf(buffer, length);
    }

    public void copyTo(DssRequest request, int count)
    {
        // copyOf cuts the data to count bytes, or pads it with zeros when count is past the
        // buffer's end.
        request.writeBytes(Arrays.copyOf(buffer, count));
        // The loop runs only when a LOB was written, and in that case lobOutput has been set.
        for (byte[] lob : lobs)
            lobOutput.addObject((byte) 3, 5228).writeBytes(lob);
    }

    private void put(byte[] data)
    {
        // Example: a 256-byte buffer with position 250 and 10 new bytes grows to max(512, 260) =
        // 512.
        if (position + data.length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, position + data.length));
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
        length = Math.max(length, position);
    }

    private void put(int size, long value)
    {
        byte[] data = new byte[size];
        // Big-endian, keeping only the low size bytes: put(2, 0x1234) writes 0x12 0x34, and put(1,
        // 0xFF) writes 0xFF.
        for (int i = 0; i < size; i++)
            data[i] = (byte) (value >> 8 * (size - 1 - i));
        put(data);
    }

    private void putFixed(byte[] data, int size, int pad)
    {
        // Cuts data to size or pads it: "AB" with size 4 and a space pad gives "AB  ".
        byte[] fixed = Arrays.copyOf(data, size);
        Arrays.fill(fixed, Math.min(data.length, size), size, (byte) pad);
        put(fixed);
    }

    private void putVar(byte[] data, int count)
    {
        // The count keeps only its low 16 bits, so the count of a longer value wraps.
        put(2, count);
        put(data);
    }

    private static byte[] utf8(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] utf16(String text)
    {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    private void putLob(byte[] data, DrdaOutput output)
    {
        // Only the length goes into the data; the bytes stay queued until copyTo.
        put(4, data.length);
        lobs.add(data);
        lobOutput = output;
    }

    public void writeNull()
    {
        // A one-byte null indicator: 0xFF for null here, and 0 from writeNotNull for a present
        // value.
        put(1, 0xFF);
    }

    public void writeNotNull()
    {
        put(1, 0);
    }

    public void writeInt(int value)
    {
        put(4, value);
    }

    public void writeShort(short value)
    {
        put(2, value);
    }

    public void writeByte(byte value)
    {
        put(1, value);
    }

    public void writeLong(long value)
    {
        put(8, value);
    }

    public void writeDouble(double value)
    {
        // IEEE 754 bits, written big-endian like the integers.
        put(8, Double.doubleToLongBits(value));
    }

    public void writeFloat(float value)
    {
        put(4, Float.floatToIntBits(value));
    }

    /** precision / 2 + 1 bytes of BCD digits, the last nibble the sign (0xC or 0xD). */
    public void writePackedDecimal(BigDecimal value, int precision, int scale)
    {
        // The sign comes from the value before rounding, so -0.04 at scale 1 rounds to zero but
        // still gets the negative sign.
        String digits = value.setScale(scale, RoundingMode.HALF_UP).unscaledValue().abs().toString();
        // Example: -12.345 with precision 5 and scale 2 rounds to 1235. 5 / 2 + 1 = 3 bytes hold 5
        // digits, so one zero is added, giving "01235d" and the bytes 01 23 5D. Extra digits are
        // not cut, and a hex string of odd length makes parseHex throw.
        String hex = "0".repeat(Math.max(0, 2 * (precision / 2 + 1) - 1 - digits.length())) + digits
                + (value.signum() < 0 ? "d" : "c");
        put(HexFormat.of().parseHex(hex));
    }

    /** precision bytes of 0xF0 | digit, the last with the sign zone (0xC0 or 0xD0). */
    public void writeZonedDecimal(BigDecimal value, int precision, int scale)
    {
        String digits = value.setScale(scale, RoundingMode.HALF_UP).unscaledValue().abs().toString();
        // Example: -1.5 with precision 4 and scale 1 gives "0015", written as the bytes F0 F0 F1
        // F5.
        digits = "0".repeat(Math.max(0, precision - digits.length())) + digits;
        byte[] zoned = new byte[digits.length()];
        for (int i = 0; i < zoned.length; i++)
            zoned[i] = (byte) (0xF0 | digits.charAt(i) - '0');
        // Clearing bits turns a last byte of 0xF5 into 0xD5 for a negative value, or into 0xC5
        // otherwise.
        zoned[zoned.length - 1] &= value.signum() < 0 ? 0xDF : 0xCF;
        put(zoned);
    }

    public void writeDate(LocalDateTime value)
    {
        // LocalDate.toString gives the ISO form yyyy-MM-dd.
        put(utf8(value.toLocalDate().toString()));
    }

    public void writeTime(LocalDateTime value)
    {
        put(utf8(value.format(TIME)));
    }

    public void writeTimestamp(Timestamp value, int size)
    {
        writeTimestampValue(value.toLocalDateTime(), size);
    }

    public void writeTimestampValue(LocalDateTime value, int size)
    {
        // The pattern yields 26 characters. Size 19 keeps everything up to the seconds, and a
        // larger size pads with '0' digits.
        putFixed(utf8(value.format(STAMP)), size, '0');
    }

    public void writeFixedBytes(byte[] value, int size)
    {
        putFixed(value, size, 0);
    }

    public void writeVarBytes(byte[] value)
    {
        putVar(value, value.length);
    }

    public void writeLongVarBytes(byte[] value)
    {
        putVar(value, value.length);
    }

    public void writeFixedBinary(byte[] value, int size)
    {
        putFixed(value, size, 0);
    }

    public void writeVarBinary(byte[] value)
    {
        putVar(value, value.length);
    }

    public void writeFixedChar(String value, int size)
    {
        // size counts UTF-8 bytes, so a cut can fall inside a multi-byte character.
        putFixed(utf8(value), size, ' ');
    }

    public void writeVarChar(String value)
    {
        byte[] data = utf8(value);
        putVar(data, data.length);
    }

    public void writeLongVarChar(String value)
    {
        writeVarChar(value);
    }

    public void writeFixedMixed(String value, int size)
    {
        writeFixedChar(value, size);
    }

    public void writeVarMixed(String value)
    {
        writeVarChar(value);
    }

    public void writeLongVarMixed(String value)
    {
        writeVarChar(value);
    }

    /** size characters of UTF-16BE, space padded. */
    public void writeFixedGraphic(String value, int size)
    {
        // size counts UTF-16 units, so the result is 2 * size bytes when every character fits in
        // one unit.
        String text = value.length() > size ? value.substring(0, size) : value;
        put(utf16(text + " ".repeat(size - text.length())));
    }

    public void writeVarGraphic(String value)
    {
        // The count is in characters, not bytes: "AB" writes a count of 2 followed by 4 bytes.
        putVar(utf16(value), value.length());
    }

    public void writeLongVarGraphic(String value)
    {
        writeVarGraphic(value);
    }

    public void writeDecFloat(BigDecimal value)
    {
        // toPlainString avoids exponent notation, so 1E+3 is sent as "1000".
        writeVarChar(value.toPlainString());
    }

    public void writeBoolean(boolean value)
    {
        put(1, value ? 1 : 0);
    }

    public void writeClob(String value, DrdaOutput output, boolean nullable)
    {
        // CLOB and mixed LOBs are sent as UTF-8, DBCLOB and graphic LOBs as UTF-16BE, and a BLOB
        // as its raw bytes.
        putLob(utf8(value), output);
    }

    public void writeMixedLob(String value, DrdaOutput output, boolean nullable)
    {
        putLob(utf8(value), output);
    }

    public void writeBlob(byte[] value, DrdaOutput output, boolean nullable)
    {
        putLob(value, output);
    }

    public void writeDbclob(String value, DrdaOutput output, boolean nullable)
    {
        putLob(utf16(value), output);
    }

    public void writeGraphicLob(String value, DrdaOutput output, boolean nullable)
    {
        putLob(utf16(value), output);
    }
}

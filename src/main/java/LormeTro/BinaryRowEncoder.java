/*
 * Encodes one column value of a binary-protocol result row into a PacketOutput, picking the wire
 * layout from the MySQL type code. Numbers become fixed-width integers or IEEE bit patterns. Dates
 * and times become a length byte plus only the fields that are needed. Everything else becomes a
 * length-encoded byte or string value through MysqlPacketBuilder. NULL values write nothing
 * because the caller marks them in the row's null bitmap.
 */
package LormeTro;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Writes one value of a row in MySQL's binary protocol, by the column's type code.
 */
public final class BinaryRowEncoder
{
    /**
     * Writes the current row's value of a column. NULL writes nothing: the row's bitmap has it.
     */
    public static void writeValue(int type, PacketOutput out, Charset charset, int column, ResultRows rows)
            throws Exception
    {
        Object value = rows.getValue(column);
        if (value == null)
        {
            return;
        }
        switch (type)
        {
            case 1: // TINY
                // Values that are not Numbers, such as strings, are parsed through BigDecimal
                // first; a value out of range is narrowed by intValue, keeping only its low bits.
                out.writeByte(number(value).intValue());
                break;
            case 2: // SHORT
            case 13: // YEAR
                out.writeInt2(number(value).intValue());
                break;
            case 3: // LONG
            case 9: // INT24
            case 16: // BIT, which the field packet announces as LONG
                out.writeInt4(number(value).intValue());
                break;
            case 8: // LONGLONG
                out.writeInt8(number(value).longValue());
                break;
            case 4: // FLOAT
                // The float goes out as its IEEE 754 bit pattern in a 4-byte integer; DOUBLE below
                // does the same in 8 bytes.
                out.writeInt4(Float.floatToIntBits(number(value).floatValue()));
                break;
            case 5: // DOUBLE
                out.writeInt8(Double.doubleToLongBits(number(value).doubleValue()));
                break;
            case 7: // TIMESTAMP
            case 10: // DATE
            case 12: // DATETIME
                writeDateTime(out, type == 10, value);
                break;
            case 11: // TIME
                writeTime(out, value);
                break;
            default:
                if (value instanceof byte[])
                {
                    MysqlPacketBuilder.writeLengthEncodedInteger(out, ((byte[]) value).length);
                    out.writeBytes((byte[]) value);
                }
                else
                {
                    // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 goes out as
                    // 1000.
                    MysqlPacketBuilder.writeLengthEncodedString(out,
                            value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString(), charset);
                }
        }
    }

    private static Number number(Object value)
    {
        // A non-numeric string makes BigDecimal throw NumberFormatException, which stops the row.
        return value instanceof Number ? (Number) value : new BigDecimal(value.toString());
    }

    private static void writeDateTime(PacketOutput out, boolean dateOnly, Object value)
    {
        // A LocalDate becomes midnight of that day; any type other than LocalDate or LocalDateTime
        // fails with ClassCastException.
        LocalDateTime t = value instanceof LocalDate ? ((LocalDate) value).atStartOfDay() : (LocalDateTime) value;
        int micros = t.getNano() / 1000;
        // The length picks the shortest form. A time of 10:30:00 with zero nanos gives 7, midnight
        // gives 4, and 500 microseconds gives 11. A DATE always gives 4, which drops any time
        // part.
        int len = dateOnly ? 4 : micros != 0 ? 11 : t.toLocalTime().toSecondOfDay() != 0 ? 7 : 4;
        out.writeByte(len);
        out.writeInt2(t.getYear());
        out.writeByte(t.getMonthValue());
        out.writeByte(t.getDayOfMonth());
        if (len > 4)
        {
            out.writeByte(t.getHour());
            out.writeByte(t.getMinute());
            out.writeByte(t.getSecond());
        }
        if (len > 7)
        {
            // Microseconds run from 0 to 999999; nanoseconds below a microsecond were truncated by
            // the division above.
            out.writeInt4(micros);
        }
    }

    private static void writeTime(PacketOutput out, Object value)
    {
        // A LocalTime is treated as a positive duration since midnight; any type other than
        // Duration or LocalTime fails with ClassCastException.
        Duration d = value instanceof Duration ? (Duration) value : Duration.ofNanos(((LocalTime) value).toNanoOfDay());
        Duration a = d.abs();
        int micros = a.toNanosPart() / 1000;
        // A zero duration writes only the 0 length byte. Otherwise the length is 8, or 12 when
        // there are microseconds. For example, minus 26 hours gives length 8, sign 1, days 1 and
        // hours 2.
        int len = a.isZero() ? 0 : micros != 0 ? 12 : 8;
        out.writeByte(len);
        if (len == 0)
        {
            return;
        }
        out.writeByte(d.isNegative() ? 1 : 0);
        // Days come from the absolute value, so only the sign byte carries negativity; hours,
        // minutes and seconds are the parts left after whole days.
        out.writeInt4((int) a.toDays());
        out.writeByte(a.toHoursPart());
        out.writeByte(a.toMinutesPart());
        out.writeByte(a.toSecondsPart());
        if (len > 8)
        {
            out.writeInt4(micros);
        }
    }
}

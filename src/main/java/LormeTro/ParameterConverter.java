/*
 * Converts a statement parameter's Java value to the numeric, boolean, text or date-time form the
 * caller asks for. All the numeric conversions go through number, which yields a BigDecimal or
 * null, and null makes each of them return its fallback. Booleans, text and date-times have their
 * own paths.
 */
package LormeTro;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/** Turns a parameter's Java value into what its DRDA type takes, or the fallback when it cannot. */
public class ParameterConverter
{
    /**
     * The day on which time-only values are placed when a date-time is needed.
     */
    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);

    public ParameterConverter(Object converterSettings)
    {
    }

    private static BigDecimal number(Object value)
    {
        if (value instanceof BigDecimal d)
            return d;
        if (value instanceof Boolean b)
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        try
        {
            // Other values are parsed from their trimmed text, so both " 12.5 " and an Integer
            // work.
            return new BigDecimal(value.toString().trim());
        }
        catch (RuntimeException e)
        {
            // Any failure, including a null value's NullPointerException, yields null, so callers
            // fall back instead of throwing.
            return null;
        }
    }

    public int toInt(Object value, int fallback)
    {
        BigDecimal n = number(value);
        // The narrowing conversions drop the fraction and keep only the low bits: "12.9" gives 12
        // from toInt, and 300 gives 44 from toByte.
        return n == null ? fallback : n.intValue();
    }

    public short toShort(Object value, short fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n.shortValue();
    }

    public byte toByte(Object value, byte fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n.byteValue();
    }

    public long toLong(Object value, long fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n.longValue();
    }

    public double toDouble(Object value, double fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n.doubleValue();
    }

    public float toFloat(Object value, float fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n.floatValue();
    }

    public BigDecimal toBigDecimal(Object value, BigDecimal fallback)
    {
        BigDecimal n = number(value);
        return n == null ? fallback : n;
    }

    public boolean toBoolean(Object value, boolean fallback)
    {
        if (value instanceof Boolean b)
            return b;
        // Any non-zero number is true. Text other than true or false in any case, such as "1",
        // gives the fallback.
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        return value == null ? fallback : FunctionUtils.toBoolean(value.toString().trim(), fallback);
    }

    public String toText(Object value, String fallback)
    {
        // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 comes out as 1000.
        return value == null ? fallback : value instanceof BigDecimal d ? d.toPlainString() : value.toString();
    }

    /** A date, time or timestamp value; a text is read as type says, or by its length when type is null. */
    public LocalDateTime toDateTime(Object value, ValueType type)
    {
        if (value instanceof Timestamp t)
            return t.toLocalDateTime();
        if (value instanceof java.sql.Date d)
            return d.toLocalDate().atStartOfDay();
        if (value instanceof Time t)
            return t.toLocalTime().atDate(EPOCH);
        if (value instanceof LocalDateTime t)
            return t;
        // Text is parsed with java.time, whose parse errors are not caught here, unlike in the
        // number conversions. A null value becomes the text null and fails to parse.
        String text = String.valueOf(value).trim();
        // With no type, the length decides: 10 characters is a date, 8 is a time, and anything
        // else is a full date-time.
        if (type == ValueType.DATE || type == null && text.length() == 10)
            return LocalDate.parse(text).atStartOfDay();
        if (type == ValueType.TIME || type == null && text.length() == 8)
            return LocalTime.parse(text).atDate(EPOCH);
        // A space between the date and time is turned into T so that the ISO parser accepts it.
        return LocalDateTime.parse(text.replace(' ', 'T'));
    }
}

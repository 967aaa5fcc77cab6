/*
 * Holds decoded rows with their column definitions and a cursor that setRow moves. getValue and
 * getString read from the cursor row, and getString renders dates, times, decimals and bytes as
 * text.
 */
package LormeTro;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Rows of values for a result set; the caller picks the current row with setRow.
 */
public class ResultRows
{
    private final boolean binaryProtocol;
    private final ColumnDefinition[] columns;
    private final List<Object[]> rows;
    /**
     * Not checked against the row count; an index out of range fails at the next read.
     */
    private int row;

    public ResultRows(boolean binaryProtocol, ColumnDefinition[] columns, List<Object[]> rows)
    {
        this.binaryProtocol = binaryProtocol;
        this.columns = columns;
        this.rows = rows;
    }

    public void setRow(int row)
    {
        this.row = row;
    }

    public boolean isBinaryProtocol()
    {
        return binaryProtocol;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public ColumnDefinition getColumn(int col)
    {
        return columns[col];
    }

    /**
     * The current row's value.
     */
    public Object getValue(int col)
    {
        return rows.get(row)[col];
    }

    /**
     * The text form of a value, null for NULL; row -1 is the current row.
     */
    public String getString(int row, int col)
    {
        // Any negative row, not just -1, reads the cursor row.
        Object value = rows.get(row < 0 ? this.row : row)[col];
        if (value instanceof LocalDateTime)
        {
            LocalDateTime t = (LocalDateTime) value;
            // Prints the date, a space, and then the time in the same form as a time value.
            return t.toLocalDate() + " " + time(Duration.ofNanos(t.toLocalTime().toNanoOfDay()));
        }
        if (value instanceof LocalTime || value instanceof Duration)
        {
            return time(value instanceof Duration ? (Duration) value : Duration.ofNanos(((LocalTime) value).toNanoOfDay()));
        }
        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof byte[])
        {
            // Bytes are decoded with Charsets.DEFAULT.
            return new String((byte[]) value, Charsets.DEFAULT);
        }
        return value == null ? null : value.toString();
    }

    /**
     * MySQL's text form of a time: [-]HH:mm:ss, hours past 24 for long durations, and .ffffff only
     * when there are fractional seconds.
     */
    private static String time(Duration d)
    {
        Duration a = d.abs();
        // Nanoseconds below a microsecond are dropped, and a value with no microseconds prints no
        // fraction.
        int micros = a.toNanosPart() / 1000;
        // Example: 26 h 3 min 4.5 s gives "26:03:04.500000", and minus one minute gives
        // "-00:01:00".
        return String.format("%s%02d:%02d:%02d", d.isNegative() ? "-" : "", a.toHours(), a.toMinutesPart(),
                a.toSecondsPart()) + (micros != 0 ? String.format(".%06d", micros) : "");
    }
}

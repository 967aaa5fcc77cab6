package LormeTro;

import java.util.List;

/**
 * Rows of values for a result set; the caller picks the current row with setRow.
 */
public class ResultRows
{
    private final boolean binaryProtocol;
    private final ColumnDefinition[] columns;
    private final List<Object[]> rows;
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
        Object value = rows.get(row < 0 ? this.row : row)[col];
        return value == null ? null : value.toString();
    }
}

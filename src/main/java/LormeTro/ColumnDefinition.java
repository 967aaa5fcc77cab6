/*
 * Immutable record of one field packet's values: the type code, the table and column names both as
 * aliased and as original, charset number, length, flags and decimals. Each is set once in the
 * constructor and read through a getter.
 */
package LormeTro;

/**
 * A column or parameter as a field packet describes it; type is the MySQL type code.
 */
public class ColumnDefinition
{
    /**
     * The MySQL type code, the same kind of code BinaryRowEncoder switches on.
     */
    private final int type;
    private final String table;
    private final String originalTable;
    private final String name;
    private final String originalName;
    /**
     * The charset number as the field packet gives it, not a Java Charset.
     */
    private final int charsetNumber;
    private final int columnLength;
    private final int flags;
    private final int decimals;

    public ColumnDefinition(int type, String table, String originalTable, String name, String originalName,
                            int charsetNumber, int columnLength, int flags, int decimals)
    {
        this.type = type;
        this.table = table;
        this.originalTable = originalTable;
        this.name = name;
        this.originalName = originalName;
        this.charsetNumber = charsetNumber;
        this.columnLength = columnLength;
        this.flags = flags;
        this.decimals = decimals;
    }

    public int getType()
    {
        return type;
    }

    public String getTable()
    {
        return table;
    }

    public String getOriginalTable()
    {
        return originalTable;
    }

    public String getName()
    {
        return name;
    }

    public String getOriginalName()
    {
        return originalName;
    }

    public int getCharsetNumber()
    {
        return charsetNumber;
    }

    public int getColumnLength()
    {
        return columnLength;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getDecimals()
    {
        return decimals;
    }
}

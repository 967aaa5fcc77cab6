/*
 * A fixed list of column definitions, indexed from zero; the array passed in is kept, not copied.
 */
package LormeTro;

public class FieldList
{
    private final ColumnDefinition[] fields;

    public FieldList(ColumnDefinition... fields)
    {
        this.fields = fields;
    }

    public int getFieldCount()
    {
        return fields.length;
    }

    public ColumnDefinition getField(int index)
    {
        return fields[index];
    }
}

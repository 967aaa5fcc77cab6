/*
 * Builds one query result inside its constructor. The column descriptions come from the column
 * descriptor object. The rows are decoded from the data object with the row descriptor, and the
 * extras list is passed to the row reader as an iterator.
 */
package LormeTro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** The columns and rows of one query result, the rows decoded as its QRYDSC describes them. */
public class ResultSetInfo implements QueryResult
{
    private final List<Object[]> rows = new ArrayList<>();
    private ParameterMetaData[] columns;

    public ResultSetInfo(DrdaContext context, DrdaConnection connection, SectionInfo section,
            ColumnDescriptor descriptor, DdmObject columnDescription, DdmObject rowDescription, ResultSetState data,
            LinkedList extras) throws Exception
    {
        // The same as the full constructor, with no options.
        this(context, connection, section, descriptor, columnDescription, rowDescription, data, extras, null);
    }

    public ResultSetInfo(DrdaContext context, DrdaConnection connection, SectionInfo section,
            ColumnDescriptor descriptor, DdmObject columnDescription, DdmObject rowDescription, ResultSetState data,
            LinkedList extras, CommandOptions options) throws Exception
    {
        columns = ExecutionResult.fromDescriptor(context.getResultSettings(), columnDescription,
                connection.getDatabaseProperties(), connection.getSessionInfo().sqlamLevel);
        // Without both a row descriptor and a data object, the result has columns but no rows.
        if (rowDescription != null && data != null)
            rows.addAll(data.readRows(DrdaProtocol.readDescriptor(ByteBuffer.wrap(rowDescription.body)),
                    extras == null ? Collections.emptyIterator() : extras.iterator()));
    }

    public List<Object[]> getRows()
    {
        // Returns the live list, not a copy.
        return rows;
    }

    public ParameterMetaData[] getColumns()
    {
        return columns;
    }

    public void setColumns(ParameterMetaData[] columns)
    {
        this.columns = columns;
    }
}

/*
 * An immutable holder that pairs a statement ID with its parameter and column definitions, each
 * read by zero-based array index.
 */
package LormeTro;

/**
 * A prepared statement's ID with its parameter and column definitions.
 */
public class ResultSetMeta
{
    private final int statementId;
    private final ColumnDefinition[] parameters;
    private final ColumnDefinition[] columns;

    public ResultSetMeta(int statementId, ColumnDefinition[] parameters, ColumnDefinition[] columns)
    {
        this.statementId = statementId;
        this.parameters = parameters;
        this.columns = columns;
    }

    public int getStatementId()
    {
        return statementId;
    }

    public int getParameterCount()
    {
        // Counts come from the arrays, so a null array throws here, and an index out of range
        // throws ArrayIndexOutOfBoundsException.
        return parameters.length;
    }

    public ColumnDefinition getParameter(int index)
    {
        return parameters[index];
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public ColumnDefinition getColumn(int index)
    {
        return columns[index];
    }
}

/*
 * Immutable carrier of the SQL text that a statement is built from.
 */
package LormeTro;

public class StatementText
{
    private final String sql;

    public StatementText(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }
}

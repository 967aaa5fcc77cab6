/*
 * Runs a short end-to-end demo against a DRDA server. It builds connection Properties from system
 * properties with defaults, connects a TcpDrdaConnection, then prepares and executes a CREATE, two
 * INSERTs and a SELECT through one helper, and prints each returned row. The transport is closed
 * in a finally block even when a statement fails.
 */
package LormeTro;

import java.util.Properties;

/**
 * The README's example: connects to a DRDA server, creates a table, inserts two rows with
 * parameters and reads them back with a parameterized query. Settings come from the system
 * properties drda.host, drda.port, drda.database, drda.user and drda.password.
 */
public class DrdaExample
{
    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("host", System.getProperty("drda.host", "localhost"));
        settings.setProperty("port", System.getProperty("drda.port", "50000"));
        settings.setProperty("database", System.getProperty("drda.database", "TESTDB"));
        settings.setProperty("user", System.getProperty("drda.user", "db2user"));
        settings.setProperty("password", System.getProperty("drda.password", "secret"));
        // The null logger goes into DrdaContext as is.
        DrdaConnection connection = new TcpDrdaConnection(new DrdaContext(settings, null));
        connection.connect();
        try
        {
            run(connection, "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(40))");
            run(connection, "INSERT INTO people VALUES (?, ?)", 1, "Ada");
            run(connection, "INSERT INTO people VALUES (?, ?)", 2, "Grace");
            // Only the SELECT's result is cast to ResultSetInfo; the results of the other
            // statements are dropped.
            ResultSetInfo rows = (ResultSetInfo) run(connection, "SELECT id, name FROM people WHERE id >= ? ORDER BY id", 1);
            for (Object[] row : rows.getRows())
            {
                System.out.println(row[0] + " " + row[1]);
            }
        }
        finally
        {
            connection.closeTransport();
        }
    }

    /**
     * Wraps each value in a Parameter in argument order, so the i-th value binds to the i-th
     * placeholder; with no values the list is empty.
     */
    private static QueryResult run(DrdaConnection connection, String sql, Object... values) throws Exception
    {
        ParameterList parameters = new ParameterList();
        for (Object value : values)
        {
            parameters.add(new Parameter(value));
        }
        // Every call prepares its statement anew, and nothing is reused between statements.
        return connection.execute(connection.prepareStatement(new StatementText(sql)), parameters);
    }
}

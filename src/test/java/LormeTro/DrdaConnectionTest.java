package LormeTro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DrdaConnectionTest
{
    /**
     * JUnit makes a new instance per test method, so the log starts empty in each test.
     */
    private final List<String> log = new ArrayList<>();
    private DrdaStandInServer server;
    private int port;

    /**
     * The user, password and database here must match the ones connect sends, so that only an
     * overridden password is refused.
     */
    private void start(String serverClass) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("user", "app");
        settings.setProperty("password", "s3cret");
        settings.setProperty("database", "SAMPLE");
        settings.setProperty("serverClass", serverClass);
        server = new DrdaStandInServer(settings);
        port = server.start();
    }

    @AfterEach
    void stop() throws Exception
    {
        server.close();
    }

    private DrdaConnection connect(String... extra) throws Exception
    {
        // Starts the default server lazily, so a test that needs another server class can call
        // start before its first connect.
        if (server == null)
            start("QDB2/LINUX");
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("database", "SAMPLE");
        p.setProperty("user", "app");
        p.setProperty("password", "s3cret");
        // Extra arguments are name/value pairs applied after the defaults, so they can override
        // any of them. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2)
            p.setProperty(extra[i], extra[i + 1]);
        // The logger records every message it receives. Which messages arrive depends on the
        // Verbosity property, as loggingFollowsVerbosity checks.
        DrdaConnection c = new TcpDrdaConnection(new DrdaContext(p, (level, prefix, text) -> log.add(prefix + text)));
        c.connect();
        return c;
    }

    private static QueryResult run(DrdaConnection c, String sql, Object... values) throws Exception
    {
        // Each run prepares the text afresh and executes it with the given values. No result
        // description is set, so the statement never counts as prepared.
        return c.execute(c.prepareStatement(new StatementText(sql)), params(values));
    }

    private static ParameterList params(Object... values)
    {
        ParameterList list = new ParameterList();
        for (Object v : values)
            list.add(v instanceof Parameter p ? p : new Parameter(v));
        return list;
    }

    private static List<Object[]> rows(DrdaConnection c, String sql, Object... values) throws Exception
    {
        // The casts in rows and count throw ClassCastException when execution returns another
        // result kind, so a wrong kind fails the test.
        return ((ResultSetInfo) run(c, sql, values)).getRows();
    }

    private static int count(QueryResult r)
    {
        return ((ExecutionCount) r).getCount();
    }

    private static DrdaConnection withTable(DrdaConnection c) throws Exception
    {
        run(c, "CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20))");
        return c;
    }

    @Test
    void connectTakesServerAttributes() throws Exception
    {
        DrdaConnection c = connect();
        assertTrue(c.isConnected());
        assertEquals("QDB2/LINUX", c.getSessionInfo().serverClassName);
        assertEquals(7, c.getSessionInfo().sqlamLevel);
        assertEquals(1208, c.getSessionInfo().mixedByteCcsid);
        assertEquals("HSQ02070", c.getSessionInfo().productId);
        c.closeTransport();
        assertFalse(c.isConnected());
    }

    @Test
    void immediateStatementGivesUpdateCount() throws Exception
    {
        DrdaConnection c = withTable(connect());
        run(c, "INSERT INTO t VALUES (?, ?)", 1, "a");
        run(c, "INSERT INTO t VALUES (?, ?)", 2, "b");
        // An UPDATE without a WHERE touches both inserted rows, so the count is 2.
        assertEquals(2, count(run(c, "UPDATE t SET name = UPPER(name)")));
    }

    @Test
    void preparedInsertRoundTripsValues() throws Exception
    {
        DrdaConnection c = connect();
        run(c, "CREATE TABLE v (id INT, amount DECIMAL(9,2), big BIGINT, day DATE, stamp TIMESTAMP, ok BOOLEAN,"
                + " data VARBINARY(8), note VARCHAR(10), x DOUBLE)");
        // One value per column type, including a null VARCHAR. Each value must come back equal to
        // what was sent.
        Object[] row = {7, new BigDecimal("-12.50"), 1L << 40, Date.valueOf("2024-02-29"),
                Timestamp.valueOf("2024-02-29 13:14:15.123456"), true, new byte[] {1, 2}, null, 0.5};
        assertEquals(1, count(run(c, "INSERT INTO v VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", row)));
        Object[] back = rows(c, "SELECT * FROM v").get(0);
        // The binary column is turned into hex text on both sides before the arrays are compared.
        row[6] = HexFormat.of().formatHex((byte[]) row[6]);
        back[6] = HexFormat.of().formatHex((byte[]) back[6]);
        assertArrayEquals(row, back);
    }

    @Test
    void queryWithAndWithoutParameters() throws Exception
    {
        DrdaConnection c = withTable(connect());
        run(c, "INSERT INTO t VALUES (?, ?)", 1, "a");
        run(c, "INSERT INTO t VALUES (?, ?)", 2, "b");
        ResultSetInfo all = (ResultSetInfo) run(c, "SELECT id, name FROM t ORDER BY id");
        assertEquals(2, all.getRows().size());
        // The column name is expected in upper case even though the SQL wrote it in lower case.
        assertEquals("NAME", all.getColumns()[1].getName());
        assertEquals("b", rows(c, "SELECT name FROM t WHERE id = ?", 2).get(0)[0]);
    }

    @Test
    void preparedQueryRunsWithItsDescription() throws Exception
    {
        DrdaConnection c = withTable(connect());
        run(c, "INSERT INTO t VALUES (?, ?)", 5, "e");
        SqlStatement s = c.prepareStatement(new StatementText("SELECT name FROM t WHERE id = ?"));
        // Handing the description from executePrepare back makes isPrepared true, so execute runs
        // the statement without preparing it again.
        s.setResultDescription(c.executePrepare(s));
        ResultSetInfo r = (ResultSetInfo) c.execute(s, params(5));
        assertEquals("e", r.getRows().get(0)[0]);
        assertEquals(51, r.getColumns()[0].getType());
    }

    @Test
    void dataOver32KbTravelsInContinuedDsses() throws Exception
    {
        DrdaConnection c = connect();
        run(c, "CREATE TABLE r (id INT, txt VARCHAR(50))");
        // 3000 rows of 50 characters plus an int come to far more than 32K, so the reply has to
        // span continued segments.
        run(c, "INSERT INTO r SELECT n, REPEAT('x', 50) FROM UNNEST(SEQUENCE_ARRAY(1, 3000, 1)) AS s(n)");
        assertEquals(3000, rows(c, "SELECT id, txt FROM r").size());
        // text is 70,000 characters and half is its first 30,000, so a single insert's parameter
        // data alone exceeds 32K.
        String text = "0123456789".repeat(7000), half = text.substring(0, 30000);
        run(c, "CREATE TABLE big (id INT, txt VARCHAR(70000))");
        run(c, "INSERT INTO big VALUES (1, ?), (2, ?), (3, ?)", text, half, half);
        List<Object[]> back = rows(c, "SELECT txt FROM big ORDER BY id");
        assertEquals(List.of(text, half, half), List.of(back.get(0)[0], back.get(1)[0], back.get(2)[0]));
    }

    @Test
    void callGivesOutParameterAndDescribesIt() throws Exception
    {
        DrdaConnection c = connect();
        run(c, "CREATE PROCEDURE twice(IN x INT, OUT y INT) BEGIN ATOMIC SET y = x * 2; END");
        // The OUT slot goes in as null and comes back as 21 * 2 = 42 at index 1.
        SimpleExecution r = (SimpleExecution) run(c, "CALL twice(?, ?)", 21, new Parameter(null, Parameter.OUT));
        assertEquals(42, r.getValues()[1]);
        assertEquals(4, r.getParameters()[1].getMode());
    }

    @Test
    void callReturnsResultSet() throws Exception
    {
        DrdaConnection c = withTable(connect());
        run(c, "INSERT INTO t VALUES (?, ?)", 3, "c");
        run(c, "CREATE PROCEDURE names() READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
                + " DECLARE r CURSOR WITH RETURN FOR SELECT name FROM t; OPEN r; END");
        // A CALL whose procedure opens a cursor declared WITH RETURN yields a BatchExecution that
        // carries that cursor's rows and column names.
        ResultSetInfo[] sets = ((BatchExecution) run(c, "CALL names()")).getResultSets();
        assertEquals("c", sets[0].getRows().get(0)[0]);
        assertEquals("NAME", sets[0].getColumns()[0].getName());
    }

    @Test
    void commitKeepsAndRollbackUndoes() throws Exception
    {
        DrdaConnection c = withTable(connect());
        // With autocommit off, the first insert persists only through commit and the second is
        // discarded by rollback, leaving exactly one row.
        c.setAutoCommit(false);
        run(c, "INSERT INTO t VALUES (?, ?)", 1, "kept");
        c.commit();
        run(c, "INSERT INTO t VALUES (?, ?)", 2, "undone");
        c.rollback();
        List<Object[]> left = rows(c, "SELECT name FROM t");
        assertEquals(1, left.size());
        assertEquals("kept", left.get(0)[0]);
    }

    @Test
    void serverTypeOneRunsDelimidentAndInitStatements() throws Exception
    {
        // A server class starting with IDS maps to serverType 1 in VersionFactory. The server has
        // to be started with it before connect would start the default one.
        start("IDS/UNIX64");
        // Verbosity 5 is expected to log sent data as hex. The blank middle entry in
        // initStatements is dropped when the property is split.
        DrdaConnection c = connect("Verbosity", "5", "initStatements",
                "CREATE TABLE a (x INT); ; CREATE TABLE b (y INT)");
        // The statement text is searched for as hex because that is how sent data appears in the
        // log.
        String sent = HexFormat.of().formatHex("SET ENVIRONMENT DELIMIDENT ON;".getBytes());
        assertTrue(log.stream().anyMatch(line -> line.contains(sent)));
        // Table b exists and is empty, which shows that the init statement after the blank entry
        // still ran.
        assertTrue(rows(c, "SELECT * FROM b").isEmpty());
    }

    @Test
    void loggingFollowsVerbosity() throws Exception
    {
        // With no Verbosity property nothing is logged. At 3, exactly one info line appears, whose
        // version text is the server class name plus the release level, as VersionFactory builds
        // it.
        connect();
        assertTrue(log.isEmpty());
        connect("Verbosity", "3");
        assertEquals(List.of("DRDA Info: DB2Version: QDB2/LINUX SQL11050"), log);
    }

    @Test
    void wrongPasswordFailsConnect() throws Exception
    {
        DrdaException e = assertThrows(DrdaException.class, () -> connect("password", "wrong"));
        // The refusal surfaces as a DrdaException whose message holds SQLSTATE 08001; the message
        // also serves as the failure text.
        assertTrue(e.getMessage().contains("08001"), e.getMessage());
    }

    @Test
    void sqlErrorsCarrySqlState() throws Exception
    {
        DrdaConnection c = withTable(connect());
        run(c, "INSERT INTO t VALUES (?, ?)", 1, "a");
        // A missing table is expected to report 42501 for both DROP and SELECT, and a duplicate
        // key 1 to report 23505. The final count checks that none of the failures changed the one
        // existing row.
        for (String sql : new String[] {"DROP TABLE missing", "SELECT * FROM missing", "INSERT INTO t VALUES (?, ?)"})
        {
            boolean insert = sql.contains("?");
            DrdaException e = assertThrows(DrdaException.class,
                    () -> run(c, sql, insert ? new Object[] {1, "b"} : new Object[0]));
            assertTrue(e.getMessage().contains(insert ? "SQLSTATE 23505" : "SQLSTATE 42501"), e.getMessage());
        }
        assertEquals(1, rows(c, "SELECT * FROM t").size());
    }

    @Test
    void badParameterValuesFailTheList() throws Exception
    {
        DrdaConnection c = connect();
        // Builds an output and a parameter writer straight from the connection's state, so
        // writeParameterValues can be called without running a statement.
        DrdaOutput out = new DrdaOutput(c.getInitState(), c.getSessionInfo(), c, c, c.getListener());
        ParameterWriter w = new ParameterWriter(c.getInitState(), c.getSessionInfo(), c);
        DrdaException e = assertThrows(DrdaException.class,
                () -> c.writeParameterValues(out, w, params((Object) null), new int[] {50}, new int[] {32767}));
        assertTrue(e.getMessage().contains("can't be null"));
        assertThrows(DrdaException.class,
                () -> c.writeParameterValues(out, w, params(1), new int[] {8}, new int[] {0}));
    }
}

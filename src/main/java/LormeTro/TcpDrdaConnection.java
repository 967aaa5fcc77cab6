/*
 * Supplies the TCP specifics that the DrdaConnection base asks for: a socket transport to the
 * configured host and port, a password authenticator for the database and user, and numbered
 * sections. It also provides database properties that are parsed once in the constructor from the
 * context's properties. Because createTransport reads host and port from the context at call time,
 * changes to them before connect still take effect.
 */
package LormeTro;

/**
 * A DRDA connection over TCP, set up from the context's properties: host, port, database,
 * user, password; secure, keepAlive (true/false), accessOptions and initStatements (';'-separated).
 */
public class TcpDrdaConnection extends DrdaConnection
{
    private final String database;
    private final DatabaseProperties properties = new DatabaseProperties();
    private int sections;

    public TcpDrdaConnection(DrdaContext context)
    {
        super(context, new ConnectionState(), context.getProperty("database"));
        database = context.getProperty("database");
        properties.secure = FunctionUtils.toBoolean(context.getProperty("secure"), false);
        properties.keepAlive = FunctionUtils.toBoolean(context.getProperty("keepAlive"), false);
        properties.accessOptions = context.getProperty("accessOptions");
        String init = context.getProperty("initStatements");
        // Pieces that are empty or only whitespace are dropped and the rest are trimmed, so "A;
        // ;B" yields [A, B]. An absent property yields no statements.
        for (String statement : init == null ? new String[0] : init.split(";"))
            if (!statement.trim().isEmpty())
                properties.initStatements.add(statement.trim());
    }

    @Override
    protected ByteOutput createTransport() throws DrdaException
    {
        String host = getContext().getProperty("host");
        // The host is checked only when the transport is created, so a missing host fails at
        // connect time, not at construction. The port falls back to 446.
        if (host == null)
            throw new DrdaException("DRDA", "No host given.");
        return new SocketTransport(host, getContext().getIntProperty("port", 446));
    }

    @Override
    protected DrdaAuthenticator createSessionInitializer()
    {
        return new DhPasswordAuthenticator(database, getContext().getProperty("user"),
                getContext().getProperty("password"));
    }

    @Override
    public SectionInfo createSection(int blockSize)
    {
        // The pre-increment numbers sections from 1 in the order they are created. The counter
        // belongs to this connection and is never reset.
        return new SectionInfo(++sections, database, blockSize);
    }

    @Override
    protected DatabaseProperties getDatabaseProperties()
    {
        return properties;
    }
}

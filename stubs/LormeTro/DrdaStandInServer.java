// A stand-in DRDA database server for the tests and the README example, not part of the library.
// It speaks the wire format the client uses; its SQL is run by HSQLDB in memory.
// A CHAR(n) holds n bytes on the wire, as in a UTF-8 database, so longer UTF-8 text in it is cut.
package LormeTro;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DrdaStandInServer implements AutoCloseable
{
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] NULL_CA = {(byte) 0xFF};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");
    private final int port;
    private final String user, password, database, serverClass, releaseLevel;
    private final String url = "jdbc:hsqldb:mem:drdastandin" + DATABASES.incrementAndGet() + ";sql.syntax_db2=true";
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Connection keeper;

    public DrdaStandInServer(Properties settings)
    {
        port = Integer.parseInt(settings.getProperty("port", "0"));
        user = settings.getProperty("user", "db2user");
        password = settings.getProperty("password", "secret");
        database = settings.getProperty("database", "TESTDB");
        serverClass = settings.getProperty("serverClass", "QDB2/LINUX");
        releaseLevel = settings.getProperty("releaseLevel", "SQL11050");
    }

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        for (String key : new String[] {"port", "user", "password", "database", "serverClass", "releaseLevel"})
            if (System.getProperty("drda." + key) != null)
                settings.setProperty(key, System.getProperty("drda." + key));
        settings.putIfAbsent("port", "50000");
        System.out.println("DRDA stand-in server listening on 127.0.0.1:" + new DrdaStandInServer(settings).start());
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1 on the port setting and serves each client connection on its own thread. */
    public int start() throws IOException, SQLException
    {
        keeper = DriverManager.getConnection(url, "SA", "");
        keeper.createStatement().execute("SET DATABASE TRANSACTION CONTROL MVCC");
        // Binds only the loopback address, so unlike a networked DRDA server it takes no
        // connections from other hosts.
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket socket = server.accept();
                    clients.add(socket);
                    Thread session = new Thread(new Session(socket), "drda-stand-in-session");
                    session.setDaemon(true);
                    session.start();
                }
            }
            catch (IOException closed)
            {
                // the server socket was closed
            }
        }, "drda-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException, SQLException
    {
        server.close();
        for (Socket socket : clients)
            socket.close();
        keeper.createStatement().execute("SHUTDOWN");
    }

    private record Cmd(int id, int cp, byte[] body, Map<Integer, List<byte[]>> objects)
    {
        byte[] object(int codePoint)
        {
            List<byte[]> found = objects.get(codePoint);
            return found == null ? null : found.get(0);
        }
    }

    private record Reply(int id, int type, int cp, byte[] body)
    {
    }

    /** One described column or parameter with its type code (odd when nullable) and length entry. */
    private static final class Col
    {
        final int code, precision, scale, length, mode;
        final String name;

        Col(int sqlType, int precision, int scale, boolean nullable, String name, int mode)
        {
            int c = switch (sqlType)
            {
                case Types.INTEGER -> 2;
                case Types.SMALLINT -> 4;
                case Types.TINYINT -> 6;
                case Types.BIGINT -> 22;
                case Types.DOUBLE, Types.FLOAT -> 10;
                case Types.REAL -> 12;
                case Types.DECIMAL, Types.NUMERIC -> 14;
                case Types.CHAR -> 48;
                case Types.VARCHAR, Types.CLOB -> precision > 32767 ? 198 : 50;
                case Types.DATE -> 32;
                case Types.TIME -> 34;
                case Types.TIMESTAMP -> 36;
                case Types.BOOLEAN -> 190;
                case Types.BINARY -> 38;
                case Types.VARBINARY, Types.BLOB -> precision > 32767 ? 200 : 40;
                default -> 50;
            };
            code = nullable ? c + 1 : c;
            length = c == 14 ? precision << 8 | scale : c == 48 || c == 38 ? precision
                    : c == 198 || c == 200 ? 0x8004
                    : c == 50 || c == 40 ? (precision <= 0 || precision > 32767 ? 32767 : precision)
                    : c == 36 ? 26 : c == 32 ? 10 : c == 34 ? 8 : 0;
            this.precision = Math.min(precision, 32767);
            this.scale = scale;
            this.name = name;
            this.mode = mode;
        }
    }

    /** An in-memory body under construction, with DDM parameter writers. */
    private static final class Buf extends DataOutputStream
    {
        /** LOB values, for the EXTDTA objects that follow the data. */
        final List<byte[]> lobs = new ArrayList<>();

        Buf()
        {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes()
        {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Buf p(int cp, byte[] data) throws IOException
        {
            writeShort(4 + data.length);
            writeShort(cp);
            write(data);
            return this;
        }

        Buf p(int cp, String text) throws IOException
        {
            return p(cp, text.getBytes(UTF_8));
        }

        Buf p16(int cp, int value) throws IOException
        {
            return p(cp, new byte[] {(byte) (value >> 8), (byte) value});
        }
    }

    /** One client connection: its security exchange, JDBC connection and prepared sections. */
    private final class Session implements Runnable
    {
        private final Socket socket;
        private final DhPasswordAuthenticator dh = new DhPasswordAuthenticator(null, null, null);
        private final Map<Integer, PreparedStatement> statements = new HashMap<>();
        private final List<Reply> replies = new ArrayList<>();
        private Connection jdbc;
        private byte[] key, iv;
        private boolean trusted;
        private int correlation, nextSection = 30000;

        Session(Socket socket)
        {
            this.socket = socket;
        }

        @Override
        public void run()
        {
            try (Socket s = socket)
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                while (true)
                {
                    List<Cmd> commands = new ArrayList<>();
                    int format;
                    do
                    {
                        int length = in.readUnsignedShort();
                        in.readUnsignedByte();
                        format = in.readUnsignedByte();
                        int id = in.readUnsignedShort();
                        ByteArrayOutputStream dss = new ByteArrayOutputStream();
                        dss.write(in.readNBytes((length & 0x7FFF) - 6));
                        for (int head = length; (head & 0x8000) != 0; dss.write(in.readNBytes((head & 0x7FFF) - 2)))
                            head = in.readUnsignedShort();
                        ByteBuffer b = ByteBuffer.wrap(dss.toByteArray());
                        int objectLength = u16(b), cp = u16(b);
                        byte[] body = DrdaProtocol.bytes(b, DrdaProtocol.objectLength(b, objectLength));
                        Cmd last = commands.isEmpty() ? null : commands.get(commands.size() - 1);
                        if ((format & 0x0F) == 1)
                            commands.add(new Cmd(id, cp, body, new HashMap<>()));
                        else if (last != null && last.id() == id)
                            last.objects().computeIfAbsent(cp, k -> new ArrayList<>()).add(body);
                    }
                    while ((format & 0x40) != 0);
                    replies.clear();
                    for (Cmd command : commands)
                        handle(command);
                    ByteArrayOutputStream chain = new ByteArrayOutputStream();
                    for (int i = 0; i < replies.size(); i++)
                    {
                        Reply r = replies.get(i);
                        boolean more = i + 1 < replies.size();
                        DssRequest.writeDss(chain, r.type() | (more ? 0x40 : 0) | (more && replies.get(i + 1).id() == r.id() ? 0x10 : 0),
                                r.id(), r.cp(), r.body());
                    }
                    chain.writeTo(out);
                    out.flush();
                }
            }
            catch (Exception gone)
            {
                // the client went away or the server was closed
            }
            finally
            {
                clients.remove(socket);
                try
                {
                    if (jdbc != null)
                        jdbc.close();
                }
                catch (SQLException ignored)
                {
                    // the database may already be shut down
                }
            }
        }

        private void reply(int type, int cp, byte[] body)
        {
            replies.add(new Reply(correlation, type, cp, body));
        }

        private void card(int count) throws IOException
        {
            reply(3, 0x2408, sqlca(0, "00000", "", Math.max(count, 0)));
        }

        private void handle(Cmd c) throws IOException
        {
            correlation = c.id();
            int mark = replies.size();
            try
            {
                if (c.cp() >= 0x200A && c.cp() <= 0x200F && jdbc == null)
                    reply(2, 0x2204, new Buf().p16(0x1149, 8).p(0x1153, "no database accessed").bytes());
                else
                    dispatch(c, c.body());
            }
            catch (Exception e)
            {
                replies.subList(mark, replies.size()).clear();
                if (c.cp() == 0x200C)
                    reply(2, 0x2212, new Buf().p16(0x1149, 8).bytes());
                SQLException q = e instanceof SQLException s ? s : new SQLException(String.valueOf(e), "HY000", -1);
                int code = q.getErrorCode();
                // The SQLCODE sent is HSQLDB's vendor error code made negative, or -1 when that
                // code is zero, not the SQLCODE a production DRDA database server reports for the
                // same error; tests can rely only on its sign and the SQLSTATE.
                reply(3, 0x2408, sqlca(code < 0 ? code : code == 0 ? -1 : -code, q.getSQLState() == null ? "HY000" : q.getSQLState(),
                        String.valueOf(q.getMessage()), 0));
            }
        }

        private void dispatch(Cmd c, byte[] body) throws Exception
        {
            switch (c.cp())
            {
                case 0x1041 -> { // EXCSAT
                    Buf levels = new Buf();
                    for (int v : new int[] {0x1403, 7, 0x2407, 7, 0x240F, 7, 0x1440, 7, 0x1474, 5, 0x1C08, 1208})
                        levels.writeShort(v);
                    reply(3, 0x1443, new Buf().p(0x115E, "DrdaStandInServer").p(0x116D, "127.0.0.1").p(0x1147, serverClass)
                            .p(0x115A, releaseLevel).p(0x1404, levels.bytes()).bytes());
                }
                case 0x106D -> { // ACCSEC: the server's half of the DH exchange
                    trusted = false;
                    // Only security mechanism 9 is accepted here. Any other request gets an
                    // ACCSECRD offering just 9 with check code 1, whereas a production DRDA server
                    // also accepts plain user ID and password mechanisms.
                    if (u16(param(body, 0x11A2), 0) != 9)
                    {
                        reply(3, 0x14AC, new Buf().p16(0x11A2, 9).p(0x11A4, new byte[] {1}).bytes());
                        return;
                    }
                    BigInteger p = new BigInteger(1, DhPasswordAuthenticator.modulusBytes);
                    BigInteger x = new BigInteger(510, RANDOM).add(BigInteger.ONE);
                    byte[] token = fit(new BigInteger(1, DhPasswordAuthenticator.baseBytes).modPow(x, p));
                    key = (byte[]) dh("deriveKey", fit(new BigInteger(1, param(body, 0x11DC)).modPow(x, p)));
                    iv = Arrays.copyOfRange(token, 24, 40);
                    reply(3, 0x14AC, new Buf().p16(0x11A2, 9).p(0x11DC, token).bytes());
                }
                case 0x106E -> { // SECCHK
                    List<byte[]> tokens = params(body, 0x11DC);
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                    String u = new String(aes.doFinal(tokens.get(0)), UTF_8);
                    int code = !u.equals(user) ? 0x13 : !new String(aes.doFinal(tokens.get(1)), UTF_8).equals(password) ? 0x0F : 0;
                    trusted = code == 0;
                    Buf b = new Buf().p16(0x1149, trusted ? 0 : 8).p(0x11A4, new byte[] {(byte) code});
                    if (!trusted)
                        b.p(0x1153, code == 0x13 ? "unknown user " + u : "wrong password");
                    reply(2, 0x1219, b.bytes());
                }
                case 0x2001 -> { // ACCRDB
                    byte[] name = param(body, 0x2110);
                    String db = name == null ? "" : new String(name, UTF_8);
                    if (!trusted || !database.equalsIgnoreCase(db))
                    {
                        String why = trusted ? "unknown database " + db : "security check not passed";
                        reply(2, 0x221A, new Buf().p16(0x1149, 8).p(0x2110, db).p(0x1153, why).bytes());
                        reply(3, 0x2408, sqlca(-30082, "08001", why, 0));
                        return;
                    }
                    if (jdbc == null)
                        jdbc = DriverManager.getConnection(url, "SA", "");
                    jdbc.setAutoCommit(false);
                    byte[] ccsids = new Buf().p16(0x119C, 1208).p16(0x119D, 1200).p16(0x119E, 1208).bytes();
                    reply(2, 0x2201, new Buf().p16(0x1149, 0).p(0x112E, "HSQ02070").p(0x002F, "QTDSQL370").p(0x0035, ccsids).bytes());
                    reply(3, 0x2408, NULL_CA);
                }
                case 0x200A -> { // EXCSQLIMM
                    String sql = sql(c);
                    if (serverClass.startsWith("IDS") && sql.toUpperCase().startsWith("SET ENVIRONMENT"))
                        card(0);
                    else
                        try (Statement st = jdbc.createStatement())
                        {
                            st.execute(sql);
                            card(st.getUpdateCount());
                        }
                }
                case 0x200D -> { // PRPSQLSTT
                    int section = section(body);
                    String sql = sql(c);
                    PreparedStatement old = statements.remove(section);
                    if (old != null)
                        old.close();
                    boolean call = sql.regionMatches(true, 0, "CALL", 0, 4);
                    PreparedStatement ps = call ? jdbc.prepareCall(sql) : jdbc.prepareStatement(sql);
                    statements.put(section, ps);
                    byte[] describe = param(body, 0x2116);
                    if (describe == null || describe[0] != (byte) 0xF1)
                        reply(3, 0x2408, NULL_CA);
                    else
                        reply(3, 0x2411, describe(call ? parameters(ps.getParameterMetaData(), false) : columns(ps.getMetaData())));
                }
                case 0x200C -> { // OPNQRY
                    PreparedStatement ps = statement(body);
                    bind(ps, c);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        // Every row is sent in one QRYDTA, followed by ENDQRYRM and SQLCODE 100,
                        // so the query is already closed when the reply is sent. A full DRDA
                        // server splits rows into blocks of the requested query block size and
                        // returns the rest on CNTQRY.
                        query(rs, false);
                    }
                    reply(3, 0x2408, sqlca(100, "02000", "", 0));
                }
                case 0x200B -> { // EXCSQLSTT
                    PreparedStatement ps = statement(body);
                    bind(ps, c);
                    if (ps instanceof CallableStatement cs)
                        call(cs, body);
                    else
                    {
                        ps.execute();
                        card(ps.getUpdateCount());
                    }
                }
                case 0x200E, 0x200F -> { // RDBCMM, RDBRLLBCK
                    if (c.cp() == 0x200E)
                        jdbc.commit();
                    else
                        jdbc.rollback();
                    reply(2, 0x220C, new Buf().p16(0x1149, 4).p(0x2115, new byte[] {(byte) (c.cp() - 0x200D)}).bytes());
                    reply(3, 0x2408, NULL_CA);
                }
                // Every command not handled above, CNTQRY and CLSQRY included, gets a
                // not-supported reply with severity 8, although a full DRDA server accepts those
                // commands.
                default -> reply(2, 0x1250, new Buf().p16(0x1149, 8).p(0x1153, "command " + c.cp() + " not supported").bytes());
            }
        }

        private Object dh(String method, byte[] argument) throws Exception
        {
            Method m = DhPasswordAuthenticator.class.getDeclaredMethod(method, byte[].class);
            m.setAccessible(true);
            return m.invoke(dh, (Object) argument);
        }

        private byte[] fit(BigInteger value) throws Exception
        {
            return (byte[]) dh("toFixedLength", value.toByteArray());
        }

        private PreparedStatement statement(byte[] body) throws SQLException
        {
            PreparedStatement ps = statements.get(section(body));
            if (ps == null)
                throw new SQLException("statement not prepared", "26501", -514);
            return ps;
        }

        /** Sets the SQLDTA values; a CALL's OUT parameters are registered, not set. */
        private void bind(PreparedStatement ps, Cmd c) throws SQLException
        {
            Object[] values = values(c);
            if (!(ps instanceof CallableStatement cs))
            {
                for (int i = 0; i < values.length; i++)
                    ps.setObject(i + 1, values[i]);
                return;
            }
            ParameterMetaData md = cs.getParameterMetaData();
            int n = md.getParameterCount();
            for (int i = 1, k = 0; i <= n; i++)
            {
                int mode = md.getParameterMode(i);
                if (mode != ParameterMetaData.parameterModeOut)
                    cs.setObject(i, values.length == n ? values[i - 1] : k < values.length ? values[k++] : null);
                if (out(mode))
                    cs.registerOutParameter(i, md.getParameterType(i));
            }
        }

        private void call(CallableStatement cs, byte[] body) throws Exception
        {
            cs.execute();
            ParameterMetaData md = cs.getParameterMetaData();
            List<Col> cols = parameters(md, true);
            if (!cols.isEmpty())
            {
                Buf data = new Buf();
                for (int i = 0; i < cols.size(); i++)
                    encode(data, cols.get(i), out(cols.get(i).mode) ? cs.getObject(i + 1) : null);
                byte[] d = data.bytes();
                Buf b = new Buf();
                b.write(descriptor(cols));
                b.writeShort(d.length > 32767 ? 0x8008 : d.length > 32763 ? 0x8006 : d.length + 4);
                b.writeShort(0x147A);
                if (d.length > 32767)
                    b.writeInt(d.length);
                else if (d.length > 32763)
                    b.writeShort(d.length);
                b.write(d);
                reply(3, 0x2413, b.bytes());
                for (byte[] lob : data.lobs)
                    reply(3, 0x146C, lob);
            }
            int mark = replies.size();
            Buf sections = new Buf();
            for (ResultSet rs = cs.getResultSet(); rs != null; rs = cs.getMoreResults() ? cs.getResultSet() : null)
            {
                query(rs, true);
                byte[] pkg = param(body, 0x2113).clone();
                pkg[62] = (byte) (nextSection >> 8);
                pkg[63] = (byte) nextSection++;
                sections.write(pkg);
            }
            if (sections.size() > 0)
                replies.add(mark, new Reply(correlation, 2, 0x2219, new Buf().p16(0x1149, 0).p(0x2139, sections.bytes()).bytes()));
            reply(3, 0x2408, NULL_CA);
        }

        /** OPNQRYRM, the columns (SQLCINRD) when asked, QRYDSC, QRYDTA with every row, ENDQRYRM. */
        private void query(ResultSet rs, boolean describe) throws Exception
        {
            List<Col> cols = columns(rs.getMetaData());
            reply(2, 0x2205, new Buf().p16(0x1149, 0).p16(0x2102, 0x2417).bytes());
            if (describe)
                reply(3, 0x240B, describe(cols));
            reply(3, 0x241A, descriptor(cols));
            Buf rows = new Buf();
            while (rs.next())
            {
                rows.writeByte(0xFF);
                for (int i = 0; i < cols.size(); i++)
                    encode(rows, cols.get(i), rs.getObject(i + 1));
            }
            reply(3, 0x241B, rows.bytes());
            for (byte[] lob : rows.lobs)
                reply(3, 0x146C, lob);
            reply(2, 0x220B, new Buf().p16(0x1149, 4).bytes());
        }

        private byte[] sqlca(int code, String state, String message, int rows) throws IOException
        {
            Buf b = new Buf();
            b.writeByte(0);
            b.writeInt(code);
            b.write(fixed(state.getBytes(US_ASCII), 5, ' '));
            b.write(fixed("HSQLDB".getBytes(US_ASCII), 8, ' '));
            b.writeByte(0);
            for (int i = 0; i < 6; i++)
                b.writeInt(i == 2 ? rows : 0);
            b.write(fixed(new byte[0], 11, ' '));
            for (String text : new String[] {database, message})
            {
                byte[] t = text.getBytes(UTF_8);
                b.writeShort(t.length);
                b.write(t);
            }
            b.writeByte(0xFF);
            return b.bytes();
        }
    }

    private static boolean out(int mode)
    {
        return mode == ParameterMetaData.parameterModeOut || mode == ParameterMetaData.parameterModeInOut;
    }

    private static List<Col> columns(ResultSetMetaData md) throws SQLException
    {
        List<Col> cols = new ArrayList<>();
        for (int i = 1; md != null && i <= md.getColumnCount(); i++)
            cols.add(new Col(md.getColumnType(i), md.getPrecision(i), md.getScale(i),
                    md.isNullable(i) != ResultSetMetaData.columnNoNulls, md.getColumnLabel(i), 0));
        return cols;
    }

    private static List<Col> parameters(ParameterMetaData md, boolean nullable) throws SQLException
    {
        List<Col> cols = new ArrayList<>();
        for (int i = 1; i <= md.getParameterCount(); i++)
            cols.add(new Col(md.getParameterType(i), md.getPrecision(i), md.getScale(i),
                    nullable || md.isNullable(i) != ParameterMetaData.parameterNoNulls, "", md.getParameterMode(i)));
        return cols;
    }

    /** SQLDARD / SQLCINRD body: null SQLCA, count, then each column or parameter. */
    private static byte[] describe(List<Col> cols) throws IOException
    {
        Buf b = new Buf();
        b.writeByte(0xFF);
        b.writeShort(cols.size());
        for (Col c : cols)
        {
            b.writeByte(c.code);
            b.writeShort(c.precision);
            b.writeShort(c.scale);
            b.writeInt(c.length);
            byte[] name = c.name.getBytes(UTF_8);
            b.writeShort(name.length);
            b.write(name);
            b.writeByte(c.mode);
        }
        return b.bytes();
    }

    /** FD:OCA descriptor in groups of at most 84 entries, as the client writes its own. */
    private static byte[] descriptor(List<Col> cols) throws IOException
    {
        int n = cols.size();
        Buf b = new Buf();
        b.writeShort(4 + DrdaConstants.DESCRIPTOR_TRAILER.length + n / 84 * 255 + (n % 84 != 0 ? n % 84 * 3 + 3 : 0));
        b.writeShort(0x0010);
        for (int i = 0; i < n; i++)
        {
            if (i % 84 == 0)
            {
                b.writeByte(Math.min(3 * (n - i) + 3, 255));
                b.writeShort(i == 0 ? 0x76D0 : 0x7F00);
            }
            b.writeByte(cols.get(i).code);
            b.writeShort(cols.get(i).length);
        }
        b.write(DrdaConstants.DESCRIPTOR_TRAILER);
        return b.bytes();
    }

    private static void encode(Buf o, Col c, Object v) throws Exception
    {
        if (v instanceof Clob l)
            v = l.getSubString(1, (int) l.length());
        if (v instanceof Blob l)
            v = l.getBytes(1, (int) l.length());
        if ((c.code & 1) == 1)
        {
            o.writeByte(v == null ? 0xFF : 0);
            if (v == null)
                return;
        }
        switch (c.code & ~1)
        {
            case 2 -> o.writeInt(((Number) v).intValue());
            case 4 -> o.writeShort(((Number) v).shortValue());
            case 6 -> o.writeByte(((Number) v).byteValue());
            case 22 -> o.writeLong(((Number) v).longValue());
            case 10 -> o.writeDouble(((Number) v).doubleValue());
            case 12 -> o.writeFloat(((Number) v).floatValue());
            case 14 -> {
                BigDecimal d = (BigDecimal) v;
                String hex = d.setScale(c.length & 0xFF, RoundingMode.HALF_UP).unscaledValue().abs() + (d.signum() < 0 ? "d" : "c");
                o.write(HexFormat.of().parseHex("0".repeat(Math.max(0, 2 * ((c.length >> 8) / 2 + 1) - hex.length())) + hex));
            }
            case 32 -> o.write(v.toString().getBytes(US_ASCII));
            case 34 -> o.write(v.toString().replace(':', '.').getBytes(US_ASCII));
            case 36 -> o.write(((Timestamp) v).toLocalDateTime().format(STAMP).getBytes(US_ASCII));
            case 190 -> o.writeByte((Boolean) v ? 1 : 0);
            case 38 -> o.write(fixed((byte[]) v, c.length, 0));
            case 48 -> o.write(fixed(v.toString().getBytes(UTF_8), c.length, ' '));
            case 198, 200 -> {
                byte[] b = v instanceof byte[] a ? a : v.toString().getBytes(UTF_8);
                o.writeInt(b.length);
                o.lobs.add(b);
            }
            default -> {
                byte[] b = v instanceof byte[] a ? a : v.toString().getBytes(UTF_8);
                o.writeShort(b.length);
                o.write(b);
            }
        }
    }

    /** The values of the command's SQLDTA (LOB bytes from its EXTDTA objects, in order), read by the library's own decoder. */
    private static Object[] values(Cmd c) throws SQLException
    {
        byte[] dta = c.object(0x2412);
        if (dta == null)
            return new Object[0];
        ByteBuffer b = ByteBuffer.wrap(dta);
        int[][] types = DrdaProtocol.readDescriptor(b);
        int length = u16(b);
        b.getShort();
        DrdaProtocol.objectLength(b, length);
        List<DdmObject> lobs = new ArrayList<>();
        for (byte[] lob : c.objects().getOrDefault(0x146C, List.of()))
            lobs.add(new DdmObject(3, 0x146C, lob));
        try
        {
            return DrdaProtocol.readRow(b, types, lobs.iterator());
        }
        catch (DrdaException e)
        {
            throw new SQLException(e.getMessage(), "HY004", -1);
        }
    }

    private static String sql(Cmd c)
    {
        ByteBuffer b = ByteBuffer.wrap(c.object(0x2414));
        b.get();
        String sql = DrdaProtocol.text(b, b.getInt()).trim();
        return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
    }

    private static int section(byte[] body)
    {
        return u16(param(body, 0x2113), 62);
    }

    private static List<byte[]> params(byte[] body, int cp)
    {
        List<byte[]> found = new ArrayList<>();
        for (ByteBuffer b = ByteBuffer.wrap(body); b.remaining() >= 4; )
        {
            int length = u16(b), code = u16(b);
            byte[] data = DrdaProtocol.bytes(b, length - 4);
            if (code == cp)
                found.add(data);
        }
        return found;
    }

    private static byte[] param(byte[] body, int cp)
    {
        List<byte[]> found = params(body, cp);
        return found.isEmpty() ? null : found.get(0);
    }

    private static byte[] fixed(byte[] data, int length, int pad)
    {
        byte[] r = Arrays.copyOf(data, length);
        Arrays.fill(r, Math.min(data.length, length), length, (byte) pad);
        return r;
    }

    private static int u16(ByteBuffer b)
    {
        return b.getShort() & 0xFFFF;
    }

    private static int u16(byte[] data, int at)
    {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }
}

/*
 * Wraps one DDM object from a reply chain and parses its body into the reply holders. The body is
 * a run of parameters. Each has a 2-byte length that counts its 4-byte header, a 2-byte code point
 * and data. param finds a parameter by scanning, and text, number and pairs build on it. Most read
 * methods fill one holder for one reply kind. readParameterDescriptor and readValues instead parse
 * the whole body as fixed SQLDARD and SQLDTARD layouts through DrdaProtocol.
 */
package LormeTro;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/** One DDM object of a reply (type 2 reply message, 3 object), with readers for its parameters. */
public class DdmObject
{
    private final int type;
    private final int codePoint;
    /**
     * Package-visible so that DrdaProtocol.readValue can take the bytes of an EXTDTA object
     * directly.
     */
    final byte[] body;

    public DdmObject(int type, int codePoint, byte[] body)
    {
        this.type = type;
        this.codePoint = codePoint;
        this.body = body;
    }

    public int getType()
    {
        return type;
    }

    public int getCodePoint()
    {
        return codePoint;
    }

    /** The data of the first parameter with this code point, null when there is none. */
    ByteBuffer param(int code)
    {
        ByteBuffer b = ByteBuffer.wrap(body);
        // The scan stops when fewer than 4 bytes remain, so a trailing fragment is ignored.
        while (b.remaining() >= 4)
        {
            int length = b.getShort() & 0xFFFF;
            int found = b.getShort() & 0xFFFF;
            // Moves to the end of this parameter; the slice below then reaches back length - 4
            // bytes to where the data starts. For example, a parameter of length 6 at offset 0
            // gives data at bytes 4 and 5.
            b.position(b.position() + length - 4);
            if (found == code)
                return b.slice(b.position() - length + 4, length - 4);
        }
        return null;
    }

    String text(int code)
    {
        ByteBuffer b = param(code);
        return b == null ? null : DrdaProtocol.text(b, b.remaining());
    }

    /** A one- or two-byte number parameter. */
    int number(int code)
    {
        ByteBuffer b = param(code);
        // An absent parameter reads as 0; a one-byte parameter is unsigned, and otherwise only the
        // first two bytes count.
        return b == null ? 0 : b.remaining() == 1 ? b.get() & 0xFF : b.getShort() & 0xFFFF;
    }

    private static int[] pairs(ByteBuffer b, int size, int skip)
    {
        // Each entry is size bytes, and its int is read skip bytes into it, at indexes relative to
        // the parameter's data; a trailing partial entry is dropped. For example, size 6 and skip
        // 2 read ints at 2 and 8 of a 12-byte parameter.
        int[] result = new int[b == null ? 0 : b.remaining() / size];
        for (int i = 0; i < result.length; i++)
            result[i] = b.getInt(size * i + skip);
        return result;
    }

    /** EXCSATRD. */
    public void readExchangeReply(AccessRulesResponse reply)
    {
        reply.externalName = text(0x115E);
        reply.serverName = text(0x116D);
        reply.serverClassName = text(0x1147);
        reply.serverReleaseLevel = text(0x115A);
        // Each 4-byte entry already packs code point and level, as AccessRulesResponse describes.
        reply.managerLevels = pairs(param(0x1404), 4, 0);
    }

    /** ACCSECRD; without a key the server refused the security mechanism. */
    public void readSecurityReply(SecurityReply reply) throws DrdaException
    {
        ByteBuffer token = param(0x11DC);
        // The message carries SECCHKCD when the reply has one, or 0 when it does not.
        if (token == null)
            throw new DrdaException("DRDA", "Security mechanism refused, SECCHKCD " + number(0x11A4) + ".");
        reply.securityToken = DrdaProtocol.bytes(token, token.remaining());
    }

    /** SECCHKRM. */
    public void readAccessReply(AccessReply reply)
    {
        reply.status = number(0x11A4);
        reply.message = text(0x1153);
    }

    /** ACCRDBRM: its SQLCA comes in the SQLCARD after it. */
    public void readAccessReply(ServerInfoResponse reply)
    {
        reply.productId = text(0x112E);
        // Keeps the last 4 bytes of each 6-byte entry.
        reply.typeLevels = pairs(param(0x0035), 6, 2);
    }

    /** OPNQRYRM. */
    public void readColumnDescriptor(ColumnDescriptor descriptor)
    {
        descriptor.severity = number(0x1149);
    }

    /** SQLCARD. */
    public void readErrorDescriptor(ErrorDescriptor descriptor)
    {
        // Decodes from the start of the body, so the SQLCA must come first in it.
        descriptor.sqlca = DrdaProtocol.readSqlca(ByteBuffer.wrap(body));
    }

    /** RSLSETRM. */
    public void readResultSetDescriptor(ResultSetDescriptor descriptor)
    {
        ByteBuffer list = param(0x2139);
        // Each 64 bytes of the list count as one entry, and the same buffer goes to every call, so
        // each fromPackageName call must advance it past one entry.
        descriptor.sections = new SectionInfo[list == null ? 0 : list.remaining() / 64];
        for (int i = 0; i < descriptor.sections.length; i++)
            descriptor.sections[i] = SectionInfo.fromPackageName(list);
    }

    /** ENDQRYRM. */
    public void readCommandOptions(CommandOptions options)
    {
        options.severity = number(0x1149);
    }

    /** SQLDARD or SQLCINRD. */
    public void readParameterDescriptor(ParameterDescriptor descriptor, VersionFactory.Version version,
            int sqlamLevel)
    {
        ByteBuffer b = ByteBuffer.wrap(body);
        // The SQLCA is read only to move past it.
        DrdaProtocol.readSqlca(b);
        descriptor.count = b.getShort() & 0xFFFF;
        descriptor.descriptors = new ParameterDescriptor.Item[descriptor.count];
        for (int i = 0; i < descriptor.count; i++)
        {
            ParameterDescriptor.Item item = new ParameterDescriptor.Item();
            // Each item is a 1-byte type, a 2-byte precision and scale, a 4-byte length, a name
            // with a 2-byte length prefix, and a 1-byte mode.
            item.type = b.get() & 0xFF;
            item.precision = b.getShort();
            item.scale = b.getShort();
            item.length = b.getInt();
            item.name = DrdaProtocol.text(b, b.getShort() & 0xFFFF);
            item.mode = b.get() & 0xFF;
            descriptor.descriptors[i] = item;
        }
    }

    /** SQLDTARD: the values its descriptor describes, LOB bytes from extras (EXTDTA) in order. */
    public Object[] readValues(LinkedList extras) throws DrdaException
    {
        ByteBuffer b = ByteBuffer.wrap(body);
        int[][] descriptor = DrdaProtocol.readDescriptor(b);
        // After the descriptor come a 2-byte length field and a 2-byte code point; objectLength
        // reads any extended-length bytes so that b lands on the row data.
        int length = b.getShort() & 0xFFFF;
        b.getShort();
        DrdaProtocol.objectLength(b, length);
        // Each LOB column takes the next object from extras, so extras must be in column order,
        // and a fresh iterator means each call starts from the first one.
        return DrdaProtocol.readRow(b, descriptor, extras.iterator());
    }
}

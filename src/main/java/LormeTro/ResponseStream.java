/*
 * Reads DDM objects from one reply chain. load wraps the chain, and each call to next consumes one
 * DSS with its continuation segments and returns the object inside. The buffer's position is the
 * only state, so hasNext and getCorrelationId always describe the DSS that next will read.
 */
package LormeTro;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The DSSes of a reply chain, read one DDM object at a time. */
public class ResponseStream
{
    private final LogWriter log;
    private ByteBuffer data = ByteBuffer.allocate(0);

    public ResponseStream(ConnectionState sessionInfo, LogWriter log)
    {
        this.log = log;
    }

    void load(byte[] chain)
    {
        log.logBytes(chain, 0, chain.length);
        data = ByteBuffer.wrap(chain);
    }

    public boolean hasNext()
    {
        // Ten bytes are a 6-byte DSS header plus a 4-byte object header.
        return data.remaining() >= 10;
    }

    /** The correlation id of the next reply, -1 when there is none. */
    public int getCorrelationId()
    {
        return hasNext() ? data.getShort(data.position() + 4) & 0xFFFF : -1;
    }

    public DdmObject next()
    {
        int start = data.position();
        int length = data.getShort() & 0xFFFF;
        data.get();
        // The low four bits of the fourth header byte become the object's type.
        int type = data.get() & 0x0F;
        // the object, joined from the DSS and its continuation segments
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Example: a first header of 0x8010 copies the 10 bytes after the 6-byte header, and a
        // following segment header of 0x0008 adds 6 more.
        joined.write(data.array(), start + 6, (length & 0x7FFF) - 6);
        data.position(start + (length & 0x7FFF));
        for (int head = length; (head & 0x8000) != 0; data.position(data.position() + (head & 0x7FFF) - 2))
        {
            head = data.getShort() & 0xFFFF;
            joined.write(data.array(), data.position(), (head & 0x7FFF) - 2);
        }
        ByteBuffer object = ByteBuffer.wrap(joined.toByteArray());
        int objectLength = object.getShort() & 0xFFFF;
        int codePoint = object.getShort() & 0xFFFF;
        byte[] body = new byte[DrdaProtocol.objectLength(object, objectLength)];
        object.get(body);
        // Objects with this code point become ResultSetState, so their rows can be read.
        return codePoint == 9243 ? new ResultSetState(type, codePoint, body) : new DdmObject(type, codePoint, body);
    }

    public ResponseStream reset()
    {
        // An empty buffer keeps hasNext false until the next load.
        data = ByteBuffer.allocate(0);
        return this;
    }
}

package LormeTro;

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
        int type = data.get() & 0x0F;
        data.getShort();
        int objectLength = data.getShort() & 0xFFFF;
        int codePoint = data.getShort() & 0xFFFF;
        byte[] body = new byte[objectLength - 4];
        data.get(body);
        data.position(start + length);
        return codePoint == 9243 ? new ResultSetState(type, codePoint, body) : new DdmObject(type, codePoint, body);
    }

    public ResponseStream reset()
    {
        data = ByteBuffer.allocate(0);
        return this;
    }
}

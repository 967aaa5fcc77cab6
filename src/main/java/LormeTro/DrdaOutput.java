/*
 * Collects DssRequest objects for one request chain, serializes them into a single byte array, and
 * exchanges it for the reply chain. Correlation ids come from the ConnectionHost: startDss or
 * nextCorrelationId takes one, and every object added after that carries it until endDss resets it
 * to 0. exchange flushes, logs and writes the bytes, and clears the requests. It then blocks on
 * the ProtocolListener for the reply chain, up to REPLY_TIMEOUT milliseconds, and loads it into
 * the ResponseStream.
 */
package LormeTro;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one request chain: startDss takes a correlation id for a command and the objects
 * added after it; exchange sends the chain and loads the reply chain into a ResponseStream.
 */
public class DrdaOutput
{
    private static final long REPLY_TIMEOUT = 60000;
    private final ConnectionHost host;
    private final LogWriter log;
    private final ProtocolListener listener;
    private final List<DssRequest> requests = new ArrayList<>();
    /**
     * The correlation id given to objects added now; it is 0 outside a DSS.
     */
    private int current;
    /**
     * The last id from nextCorrelationId, kept so that beginRequest with a type and code point can
     * reuse it; reset does not clear it.
     */
    private int taken;
    private byte[] chain = new byte[0];

    public DrdaOutput(ConnectionState initState, ConnectionState sessionInfo, ConnectionHost host, LogWriter log,
            ProtocolListener listener)
    {
        this.host = host;
        this.log = log;
        this.listener = listener;
    }

    public void beginRequest()
    {
        reset();
    }

    /** A new request whose first DSS carries the id just taken by nextCorrelationId. */
    public DssRequest beginRequest(byte type, int codePoint)
    {
        reset();
        // nextCorrelationId should come first; otherwise the id is the last one taken, or 0 before
        // any was taken.
        current = taken;
        return addObject(type, codePoint);
    }

    public int nextCorrelationId()
    {
        taken = host.nextCorrelationId();
        return taken;
    }

    public int startDss()
    {
        current = nextCorrelationId();
        return current;
    }

    public DssRequest addObject(byte type, int codePoint)
    {
        DssRequest request = new DssRequest(type, codePoint, current);
        requests.add(request);
        return request;
    }

    public void endDss()
    {
        current = 0;
    }

    public void endRequest()
    {
        endDss();
    }

    /** Lays the request's DSSes out as one chain. */
    public void flush()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < requests.size(); i++)
        {
            DssRequest next = i + 1 < requests.size() ? requests.get(i + 1) : null;
            // Each DSS is told whether another follows and whether that one shares its correlation
            // id, so the chain flags are set; the last one gets false for both. For example, ids
            // 5, 5, 6 give true and true, then true and false, then false and false.
            requests.get(i).writeTo(out, next != null,
                    next != null && next.correlationId == requests.get(i).correlationId);
        }
        chain = out.toByteArray();
    }

    public void exchange(DrdaCorrelator correlator, ResponseStream responses) throws Exception
    {
        flush();
        log.logBytes(chain, 0, chain.length);
        correlator.write(chain, 0, chain.length);
        // The requests are cleared before waiting, so a timeout or failure in takeChain still
        // leaves the builder empty.
        reset();
        responses.load(listener.takeChain(REPLY_TIMEOUT));
    }

    public void send(DrdaCorrelator correlator, ResponseStream responses) throws Exception
    {
        exchange(correlator, responses);
    }

    public void readReplies(DrdaCorrelator correlator, ResponseStream responses) throws Exception
    {
        exchange(correlator, responses);
    }

    public void reset()
    {
        requests.clear();
        chain = new byte[0];
        current = 0;
    }

    /** Resets and drops any reply chain left untaken. */
    public void clear()
    {
        reset();
        listener.discard();
    }
}

/*
 * Rebuilds the transport's byte stream into reply chains. received appends the incoming bytes and
 * finds each complete DSS together with its continuation segments. When a DSS without the chaining
 * flag completes, everything read so far is copied out as one chain and the buffer is compacted.
 * takeChain blocks callers until a chain or the close arrives. All of these methods share one
 * monitor, so the transport's reader thread and the waiting callers take turns.
 */
package LormeTro;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Collects what the transport receives and hands out whole reply chains. */
public class ProtocolListener implements TransportListener, TransportHandler
{
    private final ArrayDeque<byte[]> chains = new ArrayDeque<>();
    private byte[] buffer = new byte[8192];
    private int count;
    private int scanned;
    private boolean closed;
    private Exception failure;

    @Override
    public synchronized void received(byte[] data, int offset, int length)
    {
        if (count + length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, count + length));
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
        // Six bytes make a DSS header; fewer means waiting for more data.
        while (count - scanned >= 6)
        {
            int end = dssEnd(scanned);
            if (end < 0)
                break;
            // Bit 0x40 of the fourth header byte marks that another DSS of the same chain follows.
            boolean more = (buffer[scanned + 3] & 0x40) != 0;
            scanned = end;
            if (!more)
            {
                chains.add(Arrays.copyOf(buffer, scanned));
                // Moves any bytes of the next chain to the front; the buffer itself never shrinks.
                System.arraycopy(buffer, scanned, buffer, 0, count - scanned);
                count -= scanned;
                scanned = 0;
                notifyAll();
            }
        }
    }

    /** Where the DSS at start ends, after its continuation segments; -1 while part of it is still to come. */
    private int dssEnd(int start)
    {
        // Seeded with the continuation bit so that the first pass reads the header at start.
        // Example: a header of 0x800A followed by a segment header of 0x0005 ends at start + 15.
        int head = 0x8000;
        for (int end = start; ; end += head & 0x7FFF)
        {
            if ((head & 0x8000) == 0)
                return end <= count ? end : -1;
            if (count - end < 2)
                return -1;
            head = (buffer[end] & 0xFF) << 8 | buffer[end + 1] & 0xFF;
        }
    }

    @Override
    public synchronized void closed(Exception cause)
    {
        closed = true;
        failure = cause;
        notifyAll();
    }

    /** Waits for the next whole reply chain. */
    public synchronized byte[] takeChain(long timeoutMillis) throws DrdaException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The loop guards against spurious wakeups, and chains that arrived before the close are
        // still handed out.
        while (chains.isEmpty())
        {
            long left = end - System.currentTimeMillis();
            if (closed || left <= 0)
                throw new DrdaException("DRDA", closed ? "The connection is closed." : "No reply in time.", failure);
            try
            {
                wait(left);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new DrdaException("DRDA", "Interrupted while waiting for a reply.", e);
            }
        }
        return chains.poll();
    }

    /** Drops reply chains nobody has taken. */
    public synchronized void discard()
    {
        chains.clear();
    }
}

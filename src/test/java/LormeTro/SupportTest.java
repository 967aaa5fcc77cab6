/*
 * Exercises three support pieces: a tee that copies what a stream yields into a log sink after a
 * header, a transfer config that passes progress callbacks to a listener and refuses some property
 * names, and a worker that drains a shared event list through a script engine. The worker test
 * runs the worker on its own thread and polls a synchronized result list. It then sets the
 * worker's stop flag while holding the event list's lock before joining the thread, and finally
 * calls executeEvent directly with no error event name set.
 */
package LormeTro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class SupportTest
{
    /**
     * Log sink that records into its own byte buffer; a write under any tag other than "in" fails
     * the test, so it also checks that the tee passes its tag through unchanged.
     */
    static class Sink extends ByteArrayOutputStream implements LogSink
    {
        boolean enabled = true;

        public boolean isEnabled()
        {
            return enabled;
        }

        public void write(String tag, byte[] data, int offset, int len)
        {
            assertEquals("in", tag);
            write(data, offset, len);
        }
    }

    /**
     * Reads "hello" through a tee first by a single byte and then by array, so both read paths
     * reach the sink; a further read must report end of stream. The returned text spans n + 1
     * bytes because the first byte was read separately, e.g. 1 + 4 = 5 for "hello".
     */
    private static String tee(Sink sink, String header) throws Exception
    {
        InputStream in = new TeeInputStream(new ByteArrayInputStream("hello".getBytes()), sink, "in", header);
        byte[] buf = new byte[8];
        buf[0] = (byte) in.read();
        int n = in.read(buf, 1, 7);
        assertEquals(-1, in.read(buf, 0, 8));
        return new String(buf, 0, n + 1, StandardCharsets.UTF_8);
    }

    @Test
    void teeCopiesHeaderAndBytesToSink() throws Exception
    {
        // Whether the header has no line break, one, or already ends in a blank line, the sink
        // must get it ended by exactly one blank line before the data.
        for (String header : new String[]{"a", "a\r\n", "a\r\n\r\n"})
        {
            Sink sink = new Sink();
            assertEquals("hello", tee(sink, header));
            assertEquals("a\r\n\r\nhello", sink.toString(StandardCharsets.UTF_8));
        }
        // A disabled sink must receive nothing, and a null sink is accepted; in both cases the
        // reader still gets every byte.
        Sink off = new Sink();
        off.enabled = false;
        assertEquals("hello", tee(off, "a"));
        assertEquals(0, off.size());
        assertEquals("hello", tee(null, "a"));
    }

    static class Node implements ProgressListener
    {
        final List<String> seen = new ArrayList<>();

        public void onChunkProgress(int id, int bytes, boolean[] f)
        {
            seen.add("chunk " + id + " " + bytes);
        }

        public void onRowEvent(int id, String table, String schema, long row, String d, String e, String details)
        {
            seen.add("row " + id + " " + table + " " + row);
        }
    }

    @Test
    void transferConfig() throws Exception
    {
        Node node = new Node();
        TransferConfig config = new TransferConfig(node, null);
        config.onChunkProgress(3, 100, new boolean[0]);
        config.onRowEvent(4, "T", "S", 9L, null, null, null);
        assertEquals(List.of("chunk 3 100", "row 4 T 9"), node.seen);
        config.setProperty("Region", "eu");
        assertEquals("eu", config.getProperty("Region"));
        // Each name is refused with code 202 and stays unset afterwards; the message quotes the
        // name exactly as passed, the all-lower-case one included.
        for (String name : new String[]{"EnableTransferAcceleration", "UseTransferAcceleration", "ProductToken", "UserToken", "useserversideencryption"})
        {
            ValidationException e = assertThrows(ValidationException.class, () -> config.setProperty(name, "x"));
            assertEquals(202, e.getCode());
            assertEquals("Unknown config property name \"" + name + "\".", e.getMessage());
            assertNull(config.getProperty(name));
        }
    }

    private static ScriptEvent ev(String name)
    {
        return new ScriptEvent(name, null, null, null, null);
    }

    @Test
    void workerRunsEventsAndQueuesOneErrorEvent() throws Exception
    {
        Features.enable(55);
        // The error event name is OnError while the handler is registered as onerror, so the test
        // relies on the engine matching the two without regard to case.
        ScriptEngine.errorEventName = "OnError";
        ScriptEngine se = new ScriptEngine(new Object());
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        se.register("ok", (t, args, data, in, out) -> ran.add("ok " + t + " " + args.get("k") + " " + data));
        se.register("boom", (t, args, data, in, out) -> { throw new RuntimeException("bad"); });
        // This handler throws as well; the expected list shows that its failure queues no further
        // error event.
        se.register("onerror", (t, args, data, in, out) ->
        {
            ran.add("error " + args.get("script") + " " + args.get("type") + " " + (args.get("timestamp") instanceof Long)
                + " " + ((String) args.get("message")).contains("bad"));
            throw new RuntimeException("again");
        });
        EventParams params = new EventParams();
        params.put("k", 1);
        ScriptEvent ok = new ScriptEvent("ok", params, "d", null, null);
        ok.target = "t";
        ArrayList<ScriptEvent> events = new ArrayList<>(List.of(ev("boom"), ev("missing"), ok));
        EventQueueWorker worker = new EventQueueWorker(se, events);
        Thread thread = new Thread(worker);
        thread.start();
        // Polls for up to 5 seconds until three handler runs are recorded, instead of sleeping for
        // a fixed time.
        long end = System.currentTimeMillis() + 5000;
        while (ran.size() < 3 && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        // The stop flag is set while holding the monitor of the same list that was handed to the
        // worker.
        synchronized (events)
        {
            worker.stopped = true;
        }
        thread.join(5000);
        // "ok" runs before both error entries, so error events are appended to the end of the list
        // rather than run at once. The message for "boom" contains "bad" while the message for
        // "missing" does not.
        assertEquals(List.of("ok t 1 d", "error boom error true true", "error missing error true false"), ran);
        assertTrue(events.isEmpty());

        // With no error event name set, a failing event must leave the list empty.
        ScriptEngine.errorEventName = null;
        worker.executeEvent(ev("boom"));
        assertTrue(events.isEmpty());
    }
}

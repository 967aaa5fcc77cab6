/*
 * Receives byte ranges to log under a tag, and reports whether logging is on.
 */
package LormeTro;

/**
 * Takes logged bytes under a tag.
 */
public interface LogSink
{
    boolean isEnabled();

    void write(String tag, byte[] data, int offset, int len);
}

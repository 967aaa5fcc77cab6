/*
 * Callback invoked when a transport's connection ends.
 */
package LormeTro;

public interface TransportHandler
{
    /** The transport closed; cause is null when it closed in order. */
    void closed(Exception cause);
}

/*
 * Callback for incoming data. Only the length bytes starting at offset in the array belong to this
 * delivery.
 */
package LormeTro;

public interface TransportListener
{
    void received(byte[] data, int offset, int length);
}

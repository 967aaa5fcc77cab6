/*
 * Supplies correlation ids to DrdaOutput and reports whether the connection is up.
 */
package LormeTro;

public interface ConnectionHost
{
    int nextCorrelationId();

    boolean isConnected();
}

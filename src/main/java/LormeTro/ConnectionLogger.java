/*
 * LogWriter with one more method for info-level messages.
 */
package LormeTro;

/**
 * The log of a connection: the levels of LogWriter and info.
 */
public interface ConnectionLogger extends LogWriter
{
    void logInfo(String message);
}

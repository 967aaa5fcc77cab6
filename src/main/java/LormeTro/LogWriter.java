/*
 * Receives log text at four levels, plus raw byte ranges.
 */
package LormeTro;

public interface LogWriter
{
    void logError(String message);

    void logWarning(String message);

    void logDebug(String message);

    void logTrace(String message);

    void logBytes(byte[] buffer, int offset, int length);
}

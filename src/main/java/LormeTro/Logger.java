/*
 * Receives a connection's log lines, each with a level and a prefix.
 */
package LormeTro;

/**
 * Takes the log lines of a connection; the caller hands one in through DrdaContext.
 */
public interface Logger
{
    void log(int level, String prefix, String message);
}

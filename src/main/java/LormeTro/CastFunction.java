/*
 * Single-method contract for converting a value, given the session's ConnectionState.
 */
package LormeTro;

/**
 * Converts a value from one SQL type to another within a session.
 */
public interface CastFunction
{
    Object cast(Object value, ConnectionState sessionInfo) throws Exception;
}

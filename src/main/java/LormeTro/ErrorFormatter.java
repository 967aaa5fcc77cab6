/*
 * Turns any exception into display text that is never null.
 */
package LormeTro;

public final class ErrorFormatter
{
    /**
     * The exception's message, or its class name when it has none.
     */
    public static String format(Exception e)
    {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}

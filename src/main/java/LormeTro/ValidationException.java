/*
 * Checked exception that pairs a message with a numeric code that callers can test. Its helper
 * gives any exception a non-null description.
 */
package LormeTro;

/**
 * A failed check, with a numeric code and a message.
 */
public class ValidationException extends Exception
{
    private final int code;

    public ValidationException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public static String describe(Exception e)
    {
        // Falls back to the class name when the message is null, so the result is never null; an
        // empty message is still returned as it is.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}

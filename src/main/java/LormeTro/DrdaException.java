/*
 * Checked exception with a source label. The library's shown code passes "DRDA" for protocol and
 * SQL errors, and getSource returns it.
 */
package LormeTro;

/**
 * The library's checked error: a message and the name of the part that raised it.
 */
public class DrdaException extends Exception
{
    private final String source;

    public DrdaException(String source, String message)
    {
        super(message);
        this.source = source;
    }

    public DrdaException(String source, String message, Throwable cause)
    {
        super(message, cause);
        this.source = source;
    }

    public String getSource()
    {
        return source;
    }
}

/*
 * Builds a DrdaException from a function name and message, with no other processing.
 */
package LormeTro;

final class ErrorFactory
{
    private ErrorFactory()
    {
    }

    public static DrdaException create(String function, String message)
    {
        return new DrdaException(function, message);
    }
}

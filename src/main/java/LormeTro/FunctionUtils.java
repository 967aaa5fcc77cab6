/*
 * Stateless helpers for naming functions, parsing and printing numbers, reading boolean text and
 * substituting numbered placeholders.
 */
package LormeTro;

import java.text.MessageFormat;

/**
 * Small helpers shared by the functions, the event worker and the connection.
 */
final class FunctionUtils
{
    private FunctionUtils()
    {
    }

    /**
     * The lower-case class name without its "Function" suffix: "mod" for ModFunction.
     */
    public static String functionName(Object function)
    {
        String name = function.getClass().getSimpleName();
        if (name.endsWith("Function"))
        {
            // Only a trailing Function is cut, so a class named just Function gives an empty name.
            name = name.substring(0, name.length() - "Function".length());
        }
        return name.toLowerCase();
    }

    public static double parseDouble(String value, double fallback)
    {
        try
        {
            // Surrounding spaces are trimmed. Unparseable or null text throws inside the try, and
            // the catch turns that into the fallback.
            return Double.parseDouble(value.trim());
        }
        catch (RuntimeException e)
        {
            return fallback;
        }
    }

    /**
     * A whole number prints without a fraction: 1.0 gives "1", 1.5 gives "1.5".
     */
    public static String formatNumber(double value)
    {
        // NaN fails the rint test and infinities are excluded, so both print through
        // Double.toString. The 1e15 bound keeps the long cast exact, so 1e15 itself prints as
        // 1.0E15, and -0.0 prints as 0.
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
        {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * "true" and "false" in any case; anything else gives the fallback.
     */
    public static boolean toBoolean(String value, boolean fallback)
    {
        // equalsIgnoreCase is false for null, so a null value gives the fallback.
        if ("true".equalsIgnoreCase(value))
        {
            return true;
        }
        if ("false".equalsIgnoreCase(value))
        {
            return false;
        }
        return fallback;
    }

    /**
     * Puts each argument in place of its "{n}". With useMessageFormat, java.text.MessageFormat
     * does it, quotes and number formats included.
     */
    public static String format(String pattern, boolean useMessageFormat, Object[] args)
    {
        if (useMessageFormat)
        {
            return MessageFormat.format(pattern, args);
        }
        String result = pattern;
        for (int i = 0; i < args.length; i++)
        {
            // Each index is replaced everywhere it occurs, in index order, and a null argument
            // prints as null. A value that itself contains a later placeholder such as {1} is
            // replaced as well.
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}

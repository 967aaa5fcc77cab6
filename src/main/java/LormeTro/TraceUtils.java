/*
 * Renders a throwable's stack trace, as printStackTrace prints it with its causes, into a string
 * for logging.
 */
package LormeTro;

import java.io.PrintWriter;
import java.io.StringWriter;

final class TraceUtils
{
    private TraceUtils()
    {
    }

    public static String format(Throwable e)
    {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}

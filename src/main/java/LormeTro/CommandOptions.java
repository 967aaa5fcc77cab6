/*
 * Holder that readCommandOptions fills with the ENDQRYRM severity code, which is 0 when absent.
 */
package LormeTro;

/** ENDQRYRM: the ended query's severity code. */
public class CommandOptions
{
    public int severity;
}

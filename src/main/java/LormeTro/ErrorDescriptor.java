/*
 * Holds the SQLCA read from a reply, for callers to inspect.
 */
package LormeTro;

/** SQLCARD: its SQLCA, null on plain success. */
public class ErrorDescriptor
{
    public Sqlca sqlca;
}

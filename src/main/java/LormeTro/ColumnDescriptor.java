/*
 * Holder that readColumnDescriptor fills with OPNQRYRM's severity; sqlca is left for the caller to
 * set.
 */
package LormeTro;

/** OPNQRYRM: the opened query's severity code. */
public class ColumnDescriptor
{
    public Sqlca sqlca;
    public int severity;
}

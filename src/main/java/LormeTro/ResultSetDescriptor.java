/*
 * A plain holder for a reply's SQLCA and its result-set sections.
 */
package LormeTro;

/** RSLSETRM: one section for each result set a procedure returned. */
public class ResultSetDescriptor
{
    public Sqlca sqlca;
    public SectionInfo[] sections;
}

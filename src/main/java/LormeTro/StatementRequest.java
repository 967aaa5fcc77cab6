/*
 * Base for requests bound to one connection. The context and connection are fixed when the request
 * is built and are visible to subclasses. The section is set later and stays null until setSection
 * is called.
 */
package LormeTro;

/** A statement request: the context and connection it runs on, and its own section. */
public class StatementRequest
{
    protected final DrdaContext context;
    protected final DrdaConnection connection;
    protected SectionInfo section;

    public StatementRequest(DrdaContext context, DrdaConnection connection)
    {
        this.context = context;
        this.connection = connection;
    }

    public void setSection(SectionInfo section)
    {
        this.section = section;
    }
}

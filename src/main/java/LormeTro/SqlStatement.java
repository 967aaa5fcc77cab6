/*
 * Holds one SQL text together with a kind taken from its first word, the section it runs on and an
 * optional result description. A non-null description is the only thing that marks the statement
 * as prepared, so clearing it with setResultDescription(null) makes it unprepared again.
 */
package LormeTro;

import java.util.Locale;

/**
 * A statement on a connection's section. Once the caller hands in the description that
 * executePrepare gave, it counts as prepared and goes out without a new prepare.
 */
public class SqlStatement
{
    public static final int TYPE_QUERY = 1;
    public static final int TYPE_CALL = 2;
    public static final int TYPE_OTHER = 3;
    private final String sql;
    private final int type;
    private SectionInfo section;
    private ExecutionResult resultDescription;

    public SqlStatement(DrdaContext context, DrdaConnection connection, StatementText text)
    {
        sql = text.getSql();
        // Takes the leading run of ASCII letters after trimming and upper-cases it in the root
        // locale, so the check doesn't depend on the default locale. For " with x as" the word is
        // WITH and the kind is TYPE_QUERY. Text that starts with a non-letter such as "(" gives an
        // empty word, which falls to TYPE_OTHER.
        String word = sql.trim().split("[^A-Za-z]", 2)[0].toUpperCase(Locale.ROOT);
        type = word.equals("SELECT") || word.equals("WITH") || word.equals("VALUES") ? TYPE_QUERY
                : word.equals("CALL") ? TYPE_CALL : TYPE_OTHER;
    }

    public String getSql()
    {
        return sql;
    }

    public int getType()
    {
        return type;
    }

    public SectionInfo getSection()
    {
        return section;
    }

    public void setSection(SectionInfo section)
    {
        this.section = section;
    }

    public boolean isPrepared()
    {
        return resultDescription != null;
    }

    public ExecutionResult getResultDescription()
    {
        return resultDescription;
    }

    public void setResultDescription(ExecutionResult resultDescription)
    {
        this.resultDescription = resultDescription;
    }
}

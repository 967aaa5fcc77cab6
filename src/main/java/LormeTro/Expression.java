/*
 * A named expression in a statement, with the name fixed at construction.
 */
package LormeTro;

/**
 * A named expression of a statement.
 */
public class Expression implements ResolvedExpression
{
    private final String name;

    public Expression(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}

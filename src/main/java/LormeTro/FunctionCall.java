/*
 * A function call expression with its name, its arguments and an optional distinct expression.
 * isDistinct is true exactly when that expression is non-null, so passing null marks a plain call.
 */
package LormeTro;

import java.util.List;

/**
 * A call of a function; with DISTINCT, the distinct expression is the one under it.
 */
public class FunctionCall extends Expression
{
    private final Expression distinctExpression;
    private final List<Expression> arguments;

    public FunctionCall(String name, Expression distinctExpression, List<Expression> arguments)
    {
        super(name);
        this.distinctExpression = distinctExpression;
        this.arguments = arguments;
    }

    public boolean isDistinct()
    {
        return distinctExpression != null;
    }

    public Expression getDistinctExpression()
    {
        return distinctExpression;
    }

    public List<Expression> getArguments()
    {
        return arguments;
    }
}

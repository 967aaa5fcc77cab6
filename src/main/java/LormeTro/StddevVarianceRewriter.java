/*
 * Rewrites calls to STDDEV_POP and STDDEV as STDEVP, and calls to VAR_POP and VARIANCE as VARP,
 * keeping the arguments and any distinct expression. isRewritable tests the same names, and
 * rewrite returns the expression unchanged when none of them match.
 */
package LormeTro;

final class StddevVarianceRewriter implements Rewriter
{

    /**
     * The last name in each group is the target name; only the names before it are rewritten.
     */
    private static final String[][] aliasGroups = {{"STDDEV_POP", "STDDEV", "STDEVP"}, {"VAR_POP", "VARIANCE", "VARP"}};

    @Override
    public ResolvedExpression rewrite(Expression expr) throws Exception
    {
        FunctionCall exp = (FunctionCall) expr;
        String newFuncName = null;

        // Check if the function is alias
        for (int i = 0; i < aliasGroups.length; i++)
        {
            String[] aliases = aliasGroups[i];
            // The loop stops before the last name, so a call already named STDEVP or VARP is not
            // matched. Names are compared case-sensitively.
            for (int j = 0; j < aliases.length - 1; j++)
            {
                if (aliases[j].equals(expr.getName()))
                {
                    newFuncName = aliases[aliases.length - 1];
                    break;
                }
            }

            if (newFuncName != null)
            {
                break;
            }
        }

        if (newFuncName == null)
        {
            return expr;
        }

        if (exp.isDistinct())
        {
            // The distinct expression is carried over only for a distinct call; otherwise null is
            // passed in its place.
            return new FunctionCall(newFuncName, exp.getDistinctExpression(), exp.getArguments());
        }

        return new FunctionCall(newFuncName, null, exp.getArguments());
    }

    @Override
    public boolean isRewritable(Expression expr)
    {
        if (!(expr instanceof FunctionCall))
        {
            return false;
        }

        for (int i = 0; i < aliasGroups.length; i++)
        {
            String[] aliases = aliasGroups[i];
            for (int j = 0; j < aliases.length - 1; j++)
            {
                if (aliases[j].equals(expr.getName()))
                {
                    return true;
                }
            }
        }

        return false;
    }
}

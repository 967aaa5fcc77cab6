/*
 * A contract: isRewritable tests an expression, and rewrite produces its resolved form.
 */
package LormeTro;

/**
 * Rewrites an expression into another form.
 */
public interface Rewriter
{
    ResolvedExpression rewrite(Expression expr) throws Exception;

    boolean isRewritable(Expression expr);
}

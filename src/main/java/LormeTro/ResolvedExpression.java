package LormeTro;

/**
 * An expression as a rewriter gives it back.
 */
public interface ResolvedExpression
{
}

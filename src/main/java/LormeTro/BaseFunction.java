package LormeTro;

/**
 * Base of the SQL functions.
 */
public abstract class BaseFunction implements Function
{
}

/*
 * Contract for SQL functions that map text arguments to a text result, and may fail with
 * DrdaException.
 */
package LormeTro;

/**
 * An SQL function: takes its arguments as text and gives its result as text.
 */
public interface Function
{
    String evaluate(String[] args) throws DrdaException;
}

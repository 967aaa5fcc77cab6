/*
 * Three-way choice of how a date/time text is interpreted.
 */
package LormeTro;

/** The kind of date/time value a text is read as. */
public enum ValueType
{
    DATE, TIME, TIMESTAMP
}

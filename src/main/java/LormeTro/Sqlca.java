/*
 * Plain mutable holder for an SQL result status: a numeric code, a state, a message and optional
 * details with six integer counters.
 */
package LormeTro;

/** An SQL communications area. */
public class Sqlca
{
    public int sqlcode;
    public String sqlstate;
    public String message;
    public Details details;

    public static class Details
    {
        /** The third entry is the row count. */
        public final int[] sqlerrd = new int[6];
    }
}

/*
 * A statement parameter: its value and a direction of IN, OUT or INOUT, which are 0, 1 and 2. The
 * one-argument constructor makes an IN parameter.
 */
package LormeTro;

public class Parameter
{
    public static final int IN = 0;
    public static final int OUT = 1;
    public static final int INOUT = 2;
    private final Object value;
    private final int direction;

    public Parameter(Object value)
    {
        this(value, IN);
    }

    public Parameter(Object value, int direction)
    {
        this.value = value;
        this.direction = direction;
    }

    public Object getValue()
    {
        return value;
    }

    public int getDirection()
    {
        return direction;
    }
}

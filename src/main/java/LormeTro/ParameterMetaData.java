/*
 * Holds one described column or parameter as immutable values set by the constructor; nullability
 * is not stored but derived from the type code.
 */
package LormeTro;

/**
 * A described column or parameter: DRDA type code (odd when nullable), precision, scale and, for
 * a CALL parameter, its mode (1 IN, 2 INOUT, 4 OUT).
 */
public class ParameterMetaData
{
    private final int index;
    private final String name;
    private final int type;
    private final int precision;
    private final int scale;
    private final int mode;

    public ParameterMetaData(int index, String name, int type, int precision, int scale, int mode)
    {
        this.index = index;
        this.name = name;
        this.type = type;
        this.precision = precision;
        this.scale = scale;
        this.mode = mode;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public int getPrecision()
    {
        return precision;
    }

    public int getScale()
    {
        return scale;
    }

    public boolean isNullable()
    {
        // Odd codes are nullable, so 5 gives true and 4 false. Java's % keeps the sign, so a
        // negative odd code gives -1 and counts as not nullable.
        return type % 2 == 1;
    }

    public int getMode()
    {
        return mode;
    }
}

/*
 * Holds a descriptor read from a reply; ExecutionResult.fromDescriptor converts the first count
 * entries of descriptors into column or parameter metadata.
 */
package LormeTro;

/** SQLDARD or SQLCINRD: the described columns or parameters. */
public class ParameterDescriptor
{
    public int count;
    public Item[] descriptors;

    /** One column or parameter as the server described it. */
    public static class Item
    {
        public int type;
        public int precision;
        public int scale;
        public int length;
        public String name;
        public int mode;
    }
}

/*
 * Holds a prepare's described entries. fromDescriptor builds them by reading a descriptor object
 * into a ParameterDescriptor and converting each item.
 */
package LormeTro;

/** The description a prepare returned: a query's columns or a CALL's parameters. */
public class ExecutionResult
{
    private final ParameterMetaData[] columns;

    public ExecutionResult(ParameterMetaData[] columns)
    {
        this.columns = columns;
    }

    public ParameterMetaData[] getColumns()
    {
        return columns;
    }

    /** The entries of an SQLDARD or SQLCINRD; none when descriptor is null. */
    public static ParameterMetaData[] fromDescriptor(Object resultSettings, DdmObject descriptor,
            DatabaseProperties properties, int sqlamLevel)
    {
        if (descriptor == null)
            return new ParameterMetaData[0];
        ParameterDescriptor d = new ParameterDescriptor();
        // The server version and SQLAM level decide how the descriptor is read.
        descriptor.readParameterDescriptor(d, properties.version, sqlamLevel);
        ParameterMetaData[] result = new ParameterMetaData[d.count];
        // The result is sized by count, and each item gets its 1-based position: item 0 becomes
        // position 1.
        for (int i = 0; i < d.count; i++)
            result[i] = DrdaProtocol.toParameterMetaData(d.descriptors[i], i + 1, properties.version,
                    properties.typeOptions);
        return result;
    }
}

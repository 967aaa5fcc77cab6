/*
 * Extends SimpleExecution with the result sets a procedure call returned; the array is stored as
 * given and handed back by getResultSets.
 */
package LormeTro;

/** A CALL's result with the result sets the procedure returned. */
public class BatchExecution extends SimpleExecution
{
    private final ResultSetInfo[] resultSets;

    public BatchExecution(DrdaConnection connection, Object[] values, ParameterMetaData[] parameters,
            ResultSetInfo[] resultSets)
    {
        super(connection, values, parameters);
        this.resultSets = resultSets;
    }

    public ResultSetInfo[] getResultSets()
    {
        return resultSets;
    }
}

/*
 * Stores the given value array and parameter descriptions; the getters return those same arrays,
 * so changes made through them show up here.
 */
package LormeTro;

/** A CALL's result: every parameter's value (null for IN ones) and the parameters' descriptions. */
public class SimpleExecution implements QueryResult
{
    private final Object[] values;
    private final ParameterMetaData[] parameters;

    public SimpleExecution(DrdaConnection connection, Object[] values, ParameterMetaData[] parameters)
    {
        this.values = values;
        this.parameters = parameters;
    }

    public Object[] getValues()
    {
        return values;
    }

    public ParameterMetaData[] getParameters()
    {
        return parameters;
    }
}

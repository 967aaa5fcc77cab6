package LormeTro;

/**
 * If the first parameter is null or an empty string then return the second one. Otherwise return the first.
 * <p>Syntax:</p><pre>isnull(&lt;string1&gt;,&lt;string2&gt;)</pre>
 */
public class IsNullFunction extends BaseFunction implements Function
{
    @Override
    public String evaluate(String[] arg) throws DrdaException
    {
        // Exactly two arguments are required.
        if (arg.length != 2)
        {
            throw ErrorFactory.create("isnull", "Two parameters are required.");
        }

        // A null or empty first argument yields the second, which may itself be null.
        if (arg[0] != null && arg[0].length() > 0)
        {
            return arg[0];
        }

        return arg[1];
    }
}

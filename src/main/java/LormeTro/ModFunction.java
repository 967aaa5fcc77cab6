package LormeTro;

/**
 * The function returns the remainder of the first argument divided by the second argument.
 * <p>Syntax:</p><pre>mod(&lt;a&gt;,&lt;b&gt;)</pre>
 */
public class ModFunction extends BaseStringFunction implements Function
{
    @Override
    public String evaluate(String value, String param[]) throws DrdaException
    {
        if (param.length < 1)
        {
            throw new DrdaException(FunctionUtils.functionName(this), "You must set one parameter.");
        }

        // An unparsable value counts as 0 and an unparsable divisor as 1. The sign follows the
        // dividend, so -7 mod 3 gives -1. Extra parameters are ignored.
        return FunctionUtils.formatNumber(FunctionUtils.parseDouble(value, 0.0) % FunctionUtils.parseDouble(param[0], 1.0));
    }
}

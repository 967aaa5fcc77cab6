/*
 * Splits a function's argument array into the value, args[0], and the parameters after it, and
 * hands both to the subclass's two-argument evaluate.
 */
package LormeTro;

import java.util.Arrays;

/**
 * A function whose first argument is the value and the rest its parameters.
 */
public abstract class BaseStringFunction extends BaseFunction
{
    @Override
    public String evaluate(String[] args) throws DrdaException
    {
        String value = args.length > 0 ? args[0] : null;
        // With no arguments the value is null and param is empty, because Math.min keeps the range
        // start at 0.
        return evaluate(value, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
    }

    public abstract String evaluate(String value, String[] param) throws DrdaException;
}

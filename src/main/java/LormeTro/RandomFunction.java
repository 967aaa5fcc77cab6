/*
 * Returns a random value as text: with no arguments RandomSource.next(), otherwise nextFor on the
 * parsed first argument, reporting unparsable input through RandomSource.fail.
 */
package LormeTro;

public class RandomFunction
    extends BaseFunction
    implements Function
{
    @Override
    public String evaluate(String[] args) throws DrdaException
    {
        if (args.length == 0)
            return "" + RandomSource.next();
        int[] bound = new int[1];
        if (!RandomSource.tryParse(args[0], bound))
            RandomSource.fail("RAND", args[0]);
        return "" + RandomSource.nextFor(bound[0]);
    }
}

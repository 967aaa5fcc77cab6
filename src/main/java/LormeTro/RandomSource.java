/*
 * Static helpers for random values and for checking whole-number arguments; they keep no state.
 */
package LormeTro;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for RAND.
 */
final class RandomSource
{
    private RandomSource()
    {
    }

    /** A random number in [0, 1). */
    public static double next()
    {
        return ThreadLocalRandom.current().nextDouble();
    }

    /** Puts the whole number in out[0] and gives true, or gives false when text is not one. */
    public static boolean tryParse(String text, int[] out)
    {
        try
        {
            // Surrounding spaces are trimmed. On failure out[0] keeps its old value, and a null
            // text also gives false.
            out[0] = Integer.parseInt(text.trim());
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    public static void fail(String function, String arg) throws DrdaException
    {
        throw new DrdaException(function, "Invalid argument \"" + arg + "\": a whole number is required.");
    }

    /** A random whole number between 0 and bound, bound excluded (0 for 0). */
    public static int nextFor(int bound)
    {
        // The cast truncates toward zero, so bound 10 gives 0 to 9 and a negative bound gives
        // values from bound + 1 to 0.
        return (int) (next() * bound);
    }
}

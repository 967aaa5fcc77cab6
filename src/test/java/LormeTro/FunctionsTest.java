/*
 * Unit tests for built-in SQL function helpers. Each Function evaluates string arguments to a
 * string, a cast turns a UUID into upper-case text using session state, and a rewriter renames
 * standard deviation and variance calls. Failures are checked through DrdaException's source tag
 * and a fragment of its message.
 */
package LormeTro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FunctionsTest
{
    private static void fails(Function f, String source, String message, String... args)
    {
        // Both the source tag and a message fragment are asserted, so a renamed tag breaks the
        // test even when the message is unchanged.
        DrdaException e = assertThrows(DrdaException.class, () -> f.evaluate(args));
        assertEquals(source, e.getSource());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void rand() throws Exception
    {
        Function rand = new RandomFunction();
        // With no arguments the result is a double in [0, 1); with "10" it is an integer in [0,
        // 10). A non-integer bound such as 1.5 fails, and the message names the bad value.
        double d = Double.parseDouble(rand.evaluate(new String[0]));
        assertTrue(d >= 0 && d < 1);
        int n = Integer.parseInt(rand.evaluate(new String[]{"10"}));
        assertTrue(n >= 0 && n < 10);
        fails(rand, "RAND", "1.5", "1.5");
    }

    @Test
    void isNull() throws Exception
    {
        Function f = new IsNullFunction();
        // An empty string counts like null, so both of the first two cases fall back to the second
        // argument.
        assertEquals("b", f.evaluate(new String[]{"", "b"}));
        assertEquals("b", f.evaluate(new String[]{null, "b"}));
        assertEquals("a", f.evaluate(new String[]{"a", "b"}));
        // Exactly two arguments are required; one or three fail with the same message.
        fails(f, "isnull", "Two parameters are required.", "a");
        fails(f, "isnull", "Two parameters are required.", "a", "b", "c");
    }

    @Test
    void mod() throws Exception
    {
        Function f = new ModFunction();
        assertEquals("1", f.evaluate(new String[]{"7", "3"}));
        // The sign follows the dividend, as with Java's % operator, so -7 mod 3 gives -1. Decimal
        // operands are allowed, so 7.5 mod 2 gives 1.5.
        assertEquals("-1", f.evaluate(new String[]{"-7", "3"}));
        assertEquals("1.5", f.evaluate(new String[]{"7.5", "2"}));
        // Non-numeric arguments don't fail: the expected results are 0 for x mod 3 and 0.5 for 7.5
        // mod y.
        assertEquals("0", f.evaluate(new String[]{"x", "3"}));
        assertEquals("0.5", f.evaluate(new String[]{"7.5", "y"}));
        fails(f, "mod", "You must set one parameter.", "7");
    }

    @Test
    void uuidToVarchar() throws Exception
    {
        UUID id = UUID.randomUUID();
        ConnectionState session = new ConnectionState();
        session.locale = "en";
        CastFunction cast = new UuidToVarcharCast();
        // The cast needs the session's locale. With a locale set, the result is the upper-case
        // canonical text and null maps to null. With a fresh ConnectionState the cast fails with
        // source UUID2VarcharCast.
        assertEquals(id.toString().toUpperCase(), cast.cast(id, session));
        assertNull(cast.cast(null, session));
        DrdaException e = assertThrows(DrdaException.class, () -> cast.cast(id, new ConnectionState()));
        assertEquals("UUID2VarcharCast", e.getSource());
    }

    @Test
    void rewriter() throws Exception
    {
        Rewriter r = new StddevVarianceRewriter();
        Expression x = new Expression("x");
        // A call without a distinct expression keeps its arguments and stays non-distinct after
        // the rewrite, with STDDEV renamed to STDEVP.
        FunctionCall plain = (FunctionCall) r.rewrite(new FunctionCall("STDDEV", null, List.of(x)));
        assertEquals("STDEVP", plain.getName());
        assertFalse(plain.isDistinct());
        assertEquals(List.of(x), plain.getArguments());
        // With a distinct expression, that same instance survives the rewrite while VAR_POP
        // becomes VARP.
        FunctionCall distinct = (FunctionCall) r.rewrite(new FunctionCall("VAR_POP", x, List.of(x)));
        assertEquals("VARP", distinct.getName());
        assertSame(x, distinct.getDistinctExpression());
        for (String name : new String[]{"STDDEV_POP", "STDDEV", "VAR_POP", "VARIANCE"})
        {
            assertTrue(r.isRewritable(new FunctionCall(name, null, List.of(x))), name);
        }
        // Matching is by exact upper-case name. Names already rewritten, other functions,
        // lower-case stddev and a plain Expression are not rewritable, and rewrite returns a
        // non-matching call as the same instance.
        for (String name : new String[]{"STDEVP", "VARP", "AVG", "stddev"})
        {
            assertFalse(r.isRewritable(new FunctionCall(name, null, List.of(x))), name);
        }
        assertFalse(r.isRewritable(new Expression("STDDEV")));
        FunctionCall avg = new FunctionCall("AVG", null, List.of(x));
        assertSame(avg, r.rewrite(avg));
    }
}

/*
 * Treats null and the zero-length string alike. Whitespace-only text counts as non-empty.
 */
package LormeTro;

final class TextUtil
{
    private TextUtil()
    {
    }

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }
}

/*
 * Returns each message text unchanged, so the text passed in is what gets shown.
 */
package LormeTro;

/**
 * The library's message texts.
 */
public final class Messages
{
    public static String get(String text)
    {
        return text;
    }
}

/*
 * Encodes text as UTF-8 bytes, so the result does not depend on the platform's default charset.
 */
package LormeTro;

import java.nio.charset.StandardCharsets;

final class StringUtil
{
    private StringUtil()
    {
    }

    public static byte[] toBytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * A single constant that sets the default Charset to UTF-8.
 */
package LormeTro;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets
{
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}

/*
 * Returns a new array of length bytes from one shared SecureRandom; a length of 0 gives an empty
 * array.
 */
package LormeTro;

import java.security.SecureRandom;

public final class SecureRandomUtils
{
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] nextBytes(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}

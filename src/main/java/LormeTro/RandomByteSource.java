/*
 * Fills a reusable byte array from SecureRandom. setLength sizes it, generate refills it, and
 * getBytes returns that same array, which is empty before setLength.
 */
package LormeTro;

import java.security.SecureRandom;

public class RandomByteSource
{
    private final SecureRandom random = new SecureRandom();
    private byte[] bytes = new byte[0];

    public void setLength(int length)
    {
        bytes = new byte[length];
    }

    public void generate()
    {
        random.nextBytes(bytes);
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}

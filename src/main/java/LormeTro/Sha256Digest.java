/*
 * Call setInput, and optionally setOutputEncoded, then compute, then getResult; getResult is null
 * before compute.
 */
package LormeTro;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 over the JDK's provider; the result as raw bytes or, when encoded, as hex text. */
public class Sha256Digest
{
    private boolean encoded;
    private byte[] input;
    private byte[] result;

    /** 0, the only mode: a plain hash. */
    public void setMode(int mode)
    {
    }

    public void setOutputEncoded(boolean encoded)
    {
        this.encoded = encoded;
    }

    public void setInput(byte[] input)
    {
        this.input = input;
    }

    public void compute() throws NoSuchAlgorithmException
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input);
        // The hex is lowercase, so the encoded result is 64 ASCII bytes instead of 32 raw ones.
        result = encoded ? HexFormat.of().formatHex(hash).getBytes(StandardCharsets.US_ASCII) : hash;
    }

    public byte[] getResult()
    {
        return result;
    }
}

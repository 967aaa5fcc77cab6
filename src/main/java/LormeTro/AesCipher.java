/*
 * Encrypts one byte array with AES. The setters store key, IV, mode, padding and input, encrypt
 * builds a JDK Cipher from them and runs it once, and getResult returns the bytes of the last
 * successful encrypt call. All setters must run before encrypt, and the IV is read only in CBC
 * mode.
 */
package LormeTro;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES over the JDK's provider: mode 0 CBC, 1 ECB; padding 0 PKCS5Padding, 1 none. */
public class AesCipher
{
    private byte[] key;
    private byte[] iv;
    private int mode;
    private int padding;
    private byte[] input;
    private byte[] result;

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public void setIv(byte[] iv)
    {
        this.iv = iv;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    public void setInput(byte[] input)
    {
        this.input = input;
    }

    public void encrypt()
    {
        try
        {
            // Any mode other than 0 means ECB and any padding other than 0 means NoPadding; with
            // NoPadding the input length must be a multiple of 16 bytes or doFinal fails.
            Cipher cipher = Cipher.getInstance("AES/" + (mode == 0 ? "CBC" : "ECB") + "/"
                    + (padding == 0 ? "PKCS5Padding" : "NoPadding"));
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (mode == 0)
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            else
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            result = cipher.doFinal(input);
        }
        catch (GeneralSecurityException e)
        {
            // Provider errors such as a bad key length or unpadded input come out unchecked, and
            // result keeps whatever value it had before.
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    public byte[] getResult()
    {
        return result;
    }
}

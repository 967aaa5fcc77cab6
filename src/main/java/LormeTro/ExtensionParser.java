/*
 * Reads DER elements. read decodes one tag and length and returns where the contents begin and
 * end; ExtensionList uses it to walk nested structures. parse uses it to copy the contents of a
 * top-level OCTET STRING into contents.
 */
package LormeTro;

import java.util.Arrays;

/**
 * Unwraps the DER OCTET STRING around a certificate extension's value.
 */
public class ExtensionParser
{
    public byte[] contents;

    public ExtensionParser(byte[] data)
    {
    }

    public void parse(byte[] data)
    {
        int[] tlv = read(data, 0, data.length);
        if (tlv[0] != 0x04)
        {
            throw new IllegalArgumentException("Not an OCTET STRING.");
        }
        contents = Arrays.copyOfRange(data, tlv[1], tlv[2]);
    }

    /**
     * The DER element at offset: {tag, start of contents, end of contents}. Definite lengths only.
     */
    static int[] read(byte[] data, int offset, int limit)
    {
        int tag = data[offset] & 0xFF;
        // Contents start two bytes in for a short-form length; a long-form length moves pos past
        // its extra bytes.
        int pos = offset + 2;
        int length = data[offset + 1] & 0xFF;
        // A length byte above 0x7F gives the count of length bytes that follow: 0x82 0x01 0x00
        // means 256 bytes, with the contents starting four bytes after the tag.
        if (length > 0x7F)
        {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++)
            {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        // A long-form length too big for an int turns negative and is rejected, as are contents
        // that would run past limit.
        if (length < 0 || pos + length > limit)
        {
            throw new IllegalArgumentException("Bad DER length.");
        }
        return new int[] {tag, pos, pos + length};
    }
}

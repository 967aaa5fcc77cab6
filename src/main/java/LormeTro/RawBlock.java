/*
 * Public holder for a size, a byte payload and a digest.
 */
package LormeTro;

class RawBlock
{

    public int size;

    public byte[] payload;

    public byte[] digest;
}

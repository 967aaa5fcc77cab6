/*
 * A holder; each typeLevels entry splits as entry >>> 16 and entry & 0xFFFF.
 */
package LormeTro;

/** ACCRDBRM: product id and CCSIDs, each (code point << 16) | value. */
public class ServerInfoResponse
{
    public Sqlca sqlca;
    public String productId;
    public int[] typeLevels;
}

/*
 * Holds shared protocol constants: two option bytes, and the fixed trailer that readDescriptor
 * skips after an FD:OCA descriptor's entries.
 */
package LormeTro;

final class DrdaConstants
{
    public static final byte DEFAULT_OPTION = 0;
    public static final byte PREPARE_OPTION = 1;
    /** Ends an FD:OCA descriptor after its groups of entries. */
    public static final byte[] DESCRIPTOR_TRAILER = {0x06, 0x71, (byte) 0xE4, (byte) 0xD0, 0x00, 0x01, 0x06, 0x71,
            (byte) 0xF0, (byte) 0xE0, 0x00, 0x00};

    private DrdaConstants()
    {
    }
}

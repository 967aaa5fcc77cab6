/*
 * Walks a DER-encoded CRL distribution points value level by level with ExtensionParser.read,
 * which returns each element's tag and the start and end of its contents. It adds one entry for
 * each URI name it finds, in order.
 */
package LormeTro;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The CRL distribution points extension: one entry per URI in a point's full name, in order.
 */
public class ExtensionList
{
    private final List<CrlDistributionPoint> points = new ArrayList<>();

    /**
     * Reads the SEQUENCE OF DistributionPoint at offset.
     */
    public void decode(byte[] data, int offset)
    {
        int[] list = ExtensionParser.read(data, offset, data.length);
        for (int pos = list[1]; pos < list[2];)
        {
            int[] point = ExtensionParser.read(data, pos, list[2]);
            // pos moves on before any skip, so an empty or unusable point never stalls the loop.
            pos = point[2];
            if (point[1] == point[2])
            {
                continue;
            }
            // distributionPoint [0], then its choice fullName [0] GeneralNames
            int[] name = ExtensionParser.read(data, point[1], point[2]);
            // A point whose first field is not tagged 0xA0, or is empty, is skipped.
            if (name[0] != 0xA0 || name[1] == name[2])
            {
                continue;
            }
            int[] full = ExtensionParser.read(data, name[1], name[2]);
            // Any other choice under the distribution point is skipped.
            if (full[0] != 0xA0)
            {
                continue;
            }
            for (int at = full[1]; at < full[2];)
            {
                int[] general = ExtensionParser.read(data, at, full[2]);
                at = general[2];
                // Only names tagged 0x86 are kept, with their contents read as ASCII; other kinds
                // of name are passed over.
                if (general[0] == 0x86)
                {
                    points.add(new CrlDistributionPoint(new String(data, general[1], general[2] - general[1], StandardCharsets.US_ASCII)));
                }
            }
        }
    }

    public int size()
    {
        return points.size();
    }

    public Object get(int index)
    {
        return points.get(index);
    }
}

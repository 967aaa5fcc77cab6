/*
 * Holds one distribution point's URL string in a public field.
 */
package LormeTro;

/**
 * A CRL distribution point named by a URI.
 */
public class CrlDistributionPoint
{
    public String url;

    public CrlDistributionPoint(String url)
    {
        this.url = url;
    }
}

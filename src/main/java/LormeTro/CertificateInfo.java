/*
 * Wraps an X509Certificate and exposes its validity as a small number, its public key, and its raw
 * extension bytes by OID.
 */
package LormeTro;

import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate as the validator sees it.
 */
public class CertificateInfo
{
    private final X509Certificate certificate;

    public CertificateInfo(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    /**
     * 0 when valid now, 1 when expired, 2 when not yet valid.
     */
    public int getValidityStatus()
    {
        try
        {
            // Checks against the current time; the catch order maps expiry to 1 and not-yet-valid
            // to 2, and any other outcome returns 0.
            certificate.checkValidity();
            return 0;
        }
        catch (CertificateExpiredException e)
        {
            return 1;
        }
        catch (CertificateNotYetValidException e)
        {
            return 2;
        }
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public PublicKey getPublicKey()
    {
        return certificate.getPublicKey();
    }

    public byte[] getExtensionValue(String oid)
    {
        // Returns null when the certificate lacks the extension; otherwise it returns the
        // DER-encoded OCTET STRING, as X509Certificate defines it.
        return certificate.getExtensionValue(oid);
    }
}

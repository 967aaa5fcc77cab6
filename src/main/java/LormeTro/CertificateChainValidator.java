/*
 * Decides whether a certificate is acceptable against a list of certificates, and throws
 * ValidationException with code 690 on any failure. validate checks expiry and lets a listed
 * self-signed certificate through. It then splits the list into self-signed roots and other
 * certificates, which serve as intermediates. buildChain runs a PKIX path build over those two
 * sets and returns the public key of the certificate's signer. checkRevocationLists uses that key
 * to accept only CRLs from that signer, fetched from the certificate's distribution points. No
 * state is kept between calls.
 */
package LormeTro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class CertificateChainValidator
{

    /**
     * Skips every check when there is no certificate or no certificates to check against.
     * Otherwise the order is: expiry, acceptance of a self-signed certificate that is in the list,
     * chain building, then CRLs signed by the certificate's issuer.
     */
    public static void validate(CertificateInfo certificate, Vector certs) throws ValidationException
    {
        if (certificate == null)
        {
            // no certs to validate
            return;
        }

        if (certs.size() == 0)
        {
            // no certs to validate against
            return;
        }

        // Any nonzero validity status is reported as expiry, whatever its value.
        if (certificate.getValidityStatus() != 0)
        {
            throw new ValidationException(690, "The certificate is expired.");
        }

        // A self-signed certificate among the certificates to check against is accepted without
        // chain or CRL checks. Any other goes on to the chain, which it builds only to a trusted root.
        if (isSelfSigned(certificate))
        {
            // Certificates are matched by equality of the underlying X509Certificate objects. A
            // self-signed certificate that is absent from the list falls through to chain building
            // and the CRL checks like any other.
            for (int i = 0; i < certs.size(); i++)
            {
                if (((CertificateInfo) certs.get(i)).getCertificate().equals(certificate.getCertificate()))
                {
                    return;
                }
            }
        }

        Vector trustRoots = new Vector();// root certs
        Vector trustCerts = new Vector();// intermediate certs

        // A certificate counts as a root when its signature verifies with its own public key.
        // Every other entry becomes a candidate intermediate.
        for (int i = 0; i < certs.size(); i++)
        {
            if (isSelfSigned((CertificateInfo) certs.get(i)))
            {
                trustRoots.add(certs.get(i));
            }
            else
            {
                trustCerts.add(certs.get(i));
            }
        }

        // The issuer key must be known before the CRL step, because a CRL is accepted only if it
        // verifies against that key.
        PublicKey issuerKey = buildChain(certificate, trustRoots, trustCerts);

        checkRevocationLists(certificate, issuerKey);
    }

    private static String fetchUrlContent(String url, String encoding, int sessionid) throws IOException
    {
        RequestBuilder request = new RequestBuilder(null, new Object());
        request.setSessionId(sessionid);
        request.setUrl(url);
        return new String(request.download(), encoding);
    }


    /**
     * Any exception from verify, whether from a bad signature or an unsupported algorithm, yields
     * false.
     */
    private static boolean isSelfSigned(CertificateInfo certificate)
    {
        try
        {
            certificate.getCertificate().verify(certificate.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }


    /**
     * Builds the chain to a trust anchor and gives the public key of the certificate's issuer.
     */
    private static PublicKey buildChain(CertificateInfo certificate, Vector trustRoots, Vector trustCerts) throws ValidationException
    {
        // The selector pins the target to exactly this certificate, so the builder must find a
        // path that ends at it.
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(certificate.getCertificate());

        Set trustAnchors = new HashSet();
        for (int i = 0; i < trustRoots.size(); i++)
        {
            // If the list held no self-signed certificate, this set stays empty. The
            // PKIXBuilderParameters constructor then throws, and that surfaces below as a
            // ValidationException.
            trustAnchors.add(new TrustAnchor(((CertificateInfo) trustRoots.get(i)).getCertificate(), null));
        }

        Set intermediateCerts = new HashSet();
        for (int i = 0; i < trustCerts.size(); i++)
        {
            intermediateCerts.add(((CertificateInfo) trustCerts.get(i)).getCertificate());
        }

        try
        {
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
            // Revocation is off for the build because CRLs are checked afterwards by
            // checkRevocationLists, using the issuer key found here.
            params.setRevocationEnabled(false);

            CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts));
            params.addCertStore(intermediateCertStore);

            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);

            if (result == null)
            {
                throw new ValidationException(690, "Faile to build certificate chain.");
            }
            // The built path starts at the target and excludes the trust anchor. With target,
            // intermediate and root, the path is [target, intermediate] and the intermediate's key
            // is returned. When the root signed the target directly, the path is [target] and the
            // anchor's key is returned.
            List path = result.getCertPath().getCertificates();
            return path.size() > 1 ? ((X509Certificate) path.get(1)).getPublicKey()
                    : result.getTrustAnchor().getTrustedCert().getPublicKey();
        }
        catch (Exception e)
        {
            // Any builder failure, such as finding no path to a root, is wrapped with code 690 and
            // the text from ValidationException.describe.
            throw new ValidationException(690, ValidationException.describe(e));
        }
    }

    private static void checkRevocationLists(CertificateInfo certificate, PublicKey issuerKey) throws ValidationException
    {
        try
        {
            X509Certificate cert = certificate.getCertificate();
            Vector crlUrl = getCrlUrls(certificate);

            for (int i = 0; i < crlUrl.size(); i++)
            {
                // Only http and https distribution points are fetched; entries with other schemes
                // are skipped without error.
                String url = ((String) crlUrl.get(i)).trim();
                if (url.startsWith("http://") || url.startsWith("https://"))
                {
                    // ISO-8859-1 maps each byte value from 0 to 255 to one character and back.
                    // Encoding the downloaded text with the same charset therefore restores the
                    // raw CRL bytes for parsing.
                    String encoding = "ISO-8859-1";
                    String crlFile = fetchUrlContent(url, encoding, 0);

                    ByteArrayInputStream bais = new ByteArrayInputStream(crlFile.getBytes(encoding));
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    X509CRL crl = (X509CRL) certFactory.generateCRL(bais);
                    // A CRL counts only when the certificate's issuer signed it.
                    crl.verify(issuerKey);
                    if (crl.isRevoked(cert))
                    {
                        throw new ValidationException(690, "The certificate is revoked by CRL:" + url);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures in fetching, parsing or verifying a CRL are all reported with this one
            // message and code 690.
            throw new ValidationException(690, "Failed to verify CRL.");
        }
    }


    private static Vector getCrlUrls(CertificateInfo certificate)
    {
        Vector urls = new Vector();

        byte crlDistributionPointExtension[] = certificate.getExtensionValue("2.5.29.31");

        if (crlDistributionPointExtension == null || crlDistributionPointExtension.length == 0)
        {
            return urls;
        }

        // The extension bytes are parsed, then the parsed contents are decoded as a list. Each
        // element is cast to CrlDistributionPoint and its url is collected.
        ExtensionParser decoder = new ExtensionParser(crlDistributionPointExtension);
        decoder.parse(crlDistributionPointExtension);
        ExtensionList distributionPointList = new ExtensionList();
        distributionPointList.decode(decoder.contents, 0);
        for (int di = 0; di < distributionPointList.size(); di++)
        {
            CrlDistributionPoint distributionPoint = (CrlDistributionPoint) distributionPointList.get(di);
            urls.add(distributionPoint.url);
        }

        return urls;
    }
}

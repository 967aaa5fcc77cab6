/*
 * Tests chain validation against certificates minted at run time with Bouncy Castle: an EC root,
 * an intermediate ca signed by the root, and leaves signed by the ca. Each certificate's validity
 * window is given in days relative to now. A loopback HTTP server on an ephemeral port serves a
 * CRL that revokes one leaf and a CRL signed with the wrong key, so revocation lookups run without
 * outside network access. Every rejection must carry code 690, and a message is compared only
 * where the test gives one.
 */
package LormeTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateChainValidatorTest
{
    /**
     * Milliseconds per day, used to turn the day offsets passed to issue into validity dates.
     */
    private static final long DAY = 86400000L;
    private static HttpServer server;
    /**
     * Bodies served under /crl and /forged. They are assigned after the server starts, which is
     * fine because the handlers read them only when a request arrives.
     */
    private static byte[] crl, forged;
    private static String base;
    /**
     * Incremented once per issued certificate, so every serial is distinct; the CRL names the
     * revoked leaf by its serial.
     */
    private static int serial;
    private static KeyPair rootKey, caKey, leafKey;
    private static CertificateInfo root, ca, revoked;

    @BeforeAll
    static void setUp() throws Exception
    {
        // Port 0 lets the OS pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crl", exchange ->
        {
            // The declared content length equals the body's byte count, so the client reads
            // exactly the encoded CRL.
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        server.createContext("/forged", exchange ->
        {
            exchange.sendResponseHeaders(200, forged.length);
            exchange.getResponseBody().write(forged);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        rootKey = generator.generateKeyPair();
        caKey = generator.generateKeyPair();
        leafKey = generator.generateKeyPair();
        // The root is self-signed. Root and ca both get the CA basic constraint because their keys
        // are not leafKey.
        root = issue("root", rootKey, "root", rootKey, -1, 1);
        ca = issue("ca", caKey, "root", rootKey, -1, 1);
        // the CRL is the second URI of the point's full name, after an ldap one
        revoked = leaf(-1, 1, "ldap://127.0.0.1/cn=crl", base + "/crl");
        // Issued under the ca's name and signed with caKey, the CRL lists only the revoked leaf's
        // serial.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=ca"), new Date());
        builder.addCRLEntry(revoked.getCertificate().getSerialNumber(), new Date(), CRLReason.keyCompromise);
        crl = builder.build(signer(caKey)).getEncoded();
        // names the ca as its issuer and lists nothing, but the root signed it
        forged = new X509v2CRLBuilder(new X500Name("CN=ca"), new Date()).build(signer(rootKey)).getEncoded();
    }

    @AfterAll
    static void tearDown()
    {
        server.stop(0);
    }

    @Test
    void acceptsLeafChainingToTheListWithCrlNotListingIt() throws Exception
    {
        // a URL this long puts every DER length of the extension in long form
        CertificateChainValidator.validate(leaf(-1, 1, base + "/crl" + "x".repeat(150)), list(root, ca));
    }

    @Test
    void returnsWithoutCertificateOrList() throws Exception
    {
        // A null certificate or an empty trust list makes validate return without checking, even
        // for an expired leaf.
        CertificateChainValidator.validate(null, list(root));
        CertificateChainValidator.validate(leaf(-2, -1), list());
    }

    @Test
    void rejectsCertificateOutsideItsValidity()
    {
        // One window runs from two days ago to yesterday and the other from tomorrow to two days
        // ahead. Neither covers now, and both are reported as expired.
        rejects("The certificate is expired.", leaf(-2, -1), root, ca);
        rejects("The certificate is expired.", leaf(1, 2), root, ca);
    }

    @Test
    void acceptsSelfSignedAndRejectsLeafNotChaining() throws Exception
    {
        // A self-signed root that is in the trust list passes. The same root is rejected when the
        // list holds only the ca, and a leaf is rejected when the list lacks either the ca or the
        // root.
        CertificateChainValidator.validate(root, list(root, ca));
        rejects(null, root, ca);
        rejects(null, leaf(-1, 1), root);
        rejects(null, leaf(-1, 1), ca);
    }

    @Test
    void checksOnlyHttpCrlDistributionPoints() throws Exception
    {
        // The revoked leaf's first URI is ldap, and its http CRL listing the serial must still
        // cause a rejection.
        rejects(null, revoked, root, ca);
        // A path with no handler and a CRL signed by the wrong key both fail with the same
        // message. A leaf whose only distribution URI is ldap is accepted.
        rejects("Failed to verify CRL.", leaf(-1, 1, base + "/missing"), root, ca);
        rejects("Failed to verify CRL.", leaf(-1, 1, base + "/forged"), root, ca);
        CertificateChainValidator.validate(leaf(-1, 1, "ldap://127.0.0.1/cn=crl"), list(root, ca));
    }

    private static void rejects(String message, CertificateInfo certificate, CertificateInfo... certs)
    {
        // Besides the exception type, the code must always be 690. The message is compared only
        // when one is given.
        ValidationException e = assertThrows(ValidationException.class, () -> CertificateChainValidator.validate(certificate, list(certs)));
        assertEquals(690, e.getCode());
        if (message != null)
        {
            assertEquals(message, e.getMessage());
        }
    }

    private static Vector list(CertificateInfo... certs)
    {
        // Raw Vector, because validate is passed a Vector of the given certificates.
        return new Vector(Arrays.asList(certs));
    }

    private static CertificateInfo leaf(int fromDay, int toDay, String... crlUrls)
    {
        // Leaves are always issued under the name ca and signed with caKey; callers choose only
        // the window and optional CRL URLs.
        return issue("leaf", leafKey, "ca", caKey, fromDay, toDay, crlUrls);
    }

    private static CertificateInfo issue(String subject, KeyPair key, String issuer, KeyPair issuerKey, int fromDay, int toDay, String... crlUrls)
    {
        try
        {
            long now = System.currentTimeMillis();
            // Validity runs from now plus fromDay days to now plus toDay days, so fromDay -1 gives
            // now minus 86400000 ms. The product is computed in long because DAY is long.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(++serial),
                new Date(now + fromDay * DAY), new Date(now + toDay * DAY), new X500Name("CN=" + subject), key.getPublic());
            // Only non-leaf keys get a critical basic constraints extension marking the
            // certificate as a CA.
            if (key != leafKey)
            {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            }
            if (crlUrls.length > 0)
            {
                // All URLs go, in the given order, into the full name of a single distribution
                // point, so the ldap-then-http leaf has two names in one point.
                GeneralNames names = new GeneralNames(Arrays.stream(crlUrls)
                    .map(url -> new GeneralName(GeneralName.uniformResourceIdentifier, url)).toArray(GeneralName[]::new));
                builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(names), null, null)}));
            }
            return new CertificateInfo(new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey))));
        }
        catch (Exception e)
        {
            // Checked exceptions become unchecked, so leaf and issue need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static ContentSigner signer(KeyPair key) throws Exception
    {
        // SHA-256 with ECDSA fits the EC keys that the generator produces.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate());
    }
}

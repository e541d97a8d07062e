/*
 * Part of the stand-ins (stubs/): makes the X.509 certificates that the stand-in library's server
 * and the stand-in AndroidKeyStore hand out, one year valid from now.
 */
package stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

public final class X509 {
    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();

    /** A certificate for CN=subjectCN holding the key, signed by the issuer's key with the algorithm. */
    public static X509CertificateHolder issue(String subjectCN, PublicKey key, String issuerDN,
                                              PrivateKey issuerKey, String algorithm)
            throws GeneralSecurityException {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, subjectCN).build();
        long now = System.currentTimeMillis();
        try {
            return new JcaX509v3CertificateBuilder(new X500Name(issuerDN), new BigInteger(63, random),
                    new Date(now), new Date(now + YEAR_MILLIS), subject, key)
                    .build(new JcaContentSignerBuilder(algorithm).build(issuerKey));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }
}

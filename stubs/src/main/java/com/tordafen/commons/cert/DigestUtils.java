/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.cert;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * Certificate digests.
 */
public final class DigestUtils {

    private DigestUtils() {
    }

    /**
     * Computes the SHA-1 of the encoded certificate.
     *
     * @param certificate the certificate
     * @return the digest in lower-case hex
     * @throws GeneralSecurityException if the certificate cannot be encoded or SHA-1 is missing
     */
    public static String digestCertificateSHA1(X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        return HexFormat.of().formatHex(digest);
    }
}

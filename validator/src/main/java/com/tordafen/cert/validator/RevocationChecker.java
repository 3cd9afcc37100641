package com.tordafen.cert.validator;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A revocation checker gives the revocation status of one certificate of a certificate path.
 */
public interface RevocationChecker {

    /**
     * Checks the revocation status of a certificate.
     * @param certPath the certificate path, target first.
     * @param certIndex the index in the path of the certificate to check.
     * @param trustAnchor the trust anchor of the path.
     * @param revocationDataSourceMask the sources of revocation data that may be used.
     * @return the result of the check.
     * @throws RevocationCheckerException if the status cannot be checked.
     */
    RevocationCheckerResult check(List<X509Certificate> certPath, int certIndex, TrustAnchor trustAnchor,
            RevocationDataSourceMask revocationDataSourceMask) throws RevocationCheckerException;

    /**
     * @return the parameters of this checker.
     */
    RevocationCheckerParameters getParameters();
}

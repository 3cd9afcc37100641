/*
 * Lets PKIX path validation accept certificates whose extended key usage extension lists the OCSP
 * signing purpose. For each certificate handed to check, it marks that extension as processed when
 * the purpose is present, and it keeps no state between calls.
 */
package com.tordafen.cert.validator.ocsp;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class OCSPSigningCertPathChecker extends PKIXCertPathChecker {

    /**
     * Returning false means the validator hands certificates to check in reverse order, from the
     * trust anchor side toward the target.
     */
    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        // do nothing.

    }

    /**
     * Declares the extended key usage OID so the validator knows this checker may resolve it.
     */
    @Override
    public Set<String> getSupportedExtensions() {
        return Collections.singleton(Extension.extendedKeyUsage.getId());
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate x509Cert;
        List<String> extendedKeyUsageList;
        try {
            x509Cert = (X509Certificate) cert;

            // Check extended key usage extension
            extendedKeyUsageList = x509Cert.getExtendedKeyUsage();
            // If the extension is critical but lacks OCSP signing, its OID stays unresolved and
            // path validation rejects the certificate.
            if ((extendedKeyUsageList != null) && (extendedKeyUsageList.contains(KeyPurposeId.id_kp_OCSPSigning.getId()))) {
                //OCSP signing extension is present, we check it and, if valid, we remove it.
                unresolvedCritExts.remove(Extension.extendedKeyUsage.getId());
            }
        } catch (Exception e) {
            // Covers a non-X.509 certificate failing the cast as well as an extension that cannot
            // be parsed.
            throw new CertPathValidatorException(
                    "Cannot get the Extended Key Usage extension from the OCSP responder's certificate", e);

        }

    }
}

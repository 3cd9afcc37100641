/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.algorithm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;

/**
 * Creates JCA services, from a named provider or, for a null provider, the default one.
 */
public final class SecurityServiceFactory {

    private SecurityServiceFactory() {
    }

    /**
     * Creates a message digest from the default provider.
     *
     * @param algorithm the JCA name (for example "SHA-1")
     * @return the message digest
     * @throws GeneralSecurityException if the algorithm is not available
     */
    public static MessageDigest createMessageDigest(String algorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * Creates a certificate factory.
     *
     * @param type the certificate type (for example "X.509")
     * @param provider the provider name, or null for the default one
     * @return the certificate factory
     * @throws GeneralSecurityException if the type or the provider is not available
     */
    public static CertificateFactory createCertificateFactory(String type, String provider)
            throws GeneralSecurityException {
        if (provider == null) {
            return CertificateFactory.getInstance(type);
        }
        return CertificateFactory.getInstance(type, provider);
    }

    /**
     * Creates a PKIX certification path validator.
     *
     * @param provider the provider name, or null for the default one
     * @return the validator
     * @throws GeneralSecurityException if PKIX or the provider is not available
     */
    public static CertPathValidator createPKIXCertPathValidator(String provider) throws GeneralSecurityException {
        if (provider == null) {
            return CertPathValidator.getInstance("PKIX");
        }
        return CertPathValidator.getInstance("PKIX", provider);
    }
}

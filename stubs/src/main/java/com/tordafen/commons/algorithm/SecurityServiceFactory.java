/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.algorithm;

import com.tordafen.commons.cert.SecurityUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Creates JCA services, from a named provider or, for a null provider, the default one (Bouncy Castle's for
 * the PKIX certification path validator).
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
     * Creates a PKIX certification path validator. For a null provider it is Bouncy Castle's, registered
     * first when it is not registered yet, as every caller hands it Bouncy Castle's PKIXExtendedParameters,
     * which the JDK's validator rejects.
     *
     * @param provider the provider name, or null for Bouncy Castle's
     * @return the validator
     * @throws GeneralSecurityException if PKIX or the provider is not available
     */
    public static CertPathValidator createPKIXCertPathValidator(String provider) throws GeneralSecurityException {
        if (provider == null) {
            SecurityUtils.installBCProviderIfNeeded();
            return CertPathValidator.getInstance("PKIX", BouncyCastleProvider.PROVIDER_NAME);
        }
        return CertPathValidator.getInstance("PKIX", provider);
    }
}

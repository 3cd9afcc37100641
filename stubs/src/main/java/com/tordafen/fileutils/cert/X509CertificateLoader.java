/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils.cert;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Loads X.509 certificates, DER or PEM encoded.
 */
public final class X509CertificateLoader {

    private X509CertificateLoader() {
    }

    /**
     * @param data the encoded certificate
     * @param provider the provider name, or null for the default one
     * @return the certificate
     * @throws GeneralSecurityException if the certificate cannot be decoded
     */
    public static X509Certificate load(byte[] data, String provider) throws GeneralSecurityException {
        CertificateFactory factory = (provider == null)
                ? CertificateFactory.getInstance("X.509")
                : CertificateFactory.getInstance("X.509", provider);
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
    }
}

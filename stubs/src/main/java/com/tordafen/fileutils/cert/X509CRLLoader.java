/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils.cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * Loads X.509 CRLs, DER or PEM encoded.
 */
public final class X509CRLLoader {

    private X509CRLLoader() {
    }

    /**
     * @param data the encoded CRL
     * @param provider the provider name, or null for the default one
     * @return the CRL
     * @throws GeneralSecurityException if the CRL cannot be decoded
     */
    public static X509CRL load(byte[] data, String provider) throws GeneralSecurityException {
        return load(new ByteArrayInputStream(data), provider);
    }

    /**
     * @param file the file holding the CRL
     * @param provider the provider name, or null for the default one
     * @return the CRL
     * @throws IOException if the file cannot be read
     * @throws GeneralSecurityException if the CRL cannot be decoded
     */
    public static X509CRL load(File file, String provider) throws IOException, GeneralSecurityException {
        try (InputStream input = new FileInputStream(file)) {
            return load(input, provider);
        }
    }

    /**
     * Reads one CRL from the stream, which is not closed.
     *
     * @param input the stream
     * @param provider the provider name, or null for the default one
     * @return the CRL
     * @throws GeneralSecurityException if the CRL cannot be decoded
     */
    public static X509CRL load(InputStream input, String provider) throws GeneralSecurityException {
        CertificateFactory factory = (provider == null)
                ? CertificateFactory.getInstance("X.509")
                : CertificateFactory.getInstance("X.509", provider);
        return (X509CRL) factory.generateCRL(input);
    }
}

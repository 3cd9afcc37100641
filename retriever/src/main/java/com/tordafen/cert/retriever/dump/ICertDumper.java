package com.tordafen.cert.retriever.dump;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

/**
 * The Interface ICertDumper.
 */
public interface ICertDumper {

    /**
     * Display certificate values.
     * 
     * @param certificate
     *            the certificate
     * @throws CertificateParsingException
     *             the certificate parsing exception
     */
    void displayCertificate(X509Certificate certificate) throws CertificateParsingException;
}

package com.tordafen.cert.retriever.dump;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

/**
 * The Class CertChainDumper.
 */
public class CertChainDumper {

    /** The dumper. */
    private ICertDumper dumper;

    /**
     * Instantiates a new cert chain dumper.
     * 
     * @param dumper
     *            the dumper
     */
    public CertChainDumper(final ICertDumper dumper) {
        this.dumper = dumper;
    }

    /**
     * Display certificate chain.
     * 
     * @param certificates
     *            the certificates
     * @throws CertificateParsingException
     *             the certificate parsing exception
     */
    public void displayCertificateChain(final X509Certificate[] certificates) throws CertificateParsingException {

        for (int i = 0; i < certificates.length; i++) {
            dumper.displayCertificate(certificates[i]);
        }
    }

}

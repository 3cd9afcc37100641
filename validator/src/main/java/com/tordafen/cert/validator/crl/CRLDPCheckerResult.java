package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.crl.store.CRLInfo;
import com.tordafen.cert.validator.crl.store.CRLStore;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The result of checking a certificate with one CRL of a distribution point.
 */
public class CRLDPCheckerResult {
    private X509CRL crl;
    private boolean indirect;
    private ReasonsMask reasons;
    private X509Certificate crlIssuerCert;
    private CertStatus certStatus;
    private RevocationDataSource revocationDataSource;

    /**
     * Stay null until their setter is called: the path is only validated for a CRL issuer that is
     * not the certificate's issuer, and the rest only for a downloaded CRL.
     */
    private LPCertPathValidatorResult crlIssuerCertPathValidatorResult;
    private String uri;
    private Date lastModified;
    private CRLInfo crlAddedToCRLStore;
    private CRLStore crlStore;

    public CRLDPCheckerResult(X509CRL crl, boolean indirect, ReasonsMask reasons, X509Certificate crlIssuerCert,
            CertStatus certStatus, RevocationDataSource revocationDataSource) {
        this.crl = crl;
        this.indirect = indirect;
        this.reasons = reasons;
        this.crlIssuerCert = crlIssuerCert;
        this.certStatus = certStatus;
        this.revocationDataSource = revocationDataSource;
    }

    public X509CRL getCRL() {
        return crl;
    }

    public boolean isIndirect() {
        return indirect;
    }

    public ReasonsMask getReasons() {
        return reasons;
    }

    public X509Certificate getCRLIssuerCert() {
        return crlIssuerCert;
    }

    public CertStatus getCertStatus() {
        return certStatus;
    }

    public RevocationDataSource getRevocationDataSource() {
        return revocationDataSource;
    }

    public LPCertPathValidatorResult getCRLIssuerCertPathValidatorResult() {
        return crlIssuerCertPathValidatorResult;
    }

    public void setCRLIssuerCertPathValidatorResult(LPCertPathValidatorResult crlIssuerCertPathValidatorResult) {
        this.crlIssuerCertPathValidatorResult = crlIssuerCertPathValidatorResult;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public CRLInfo getCRLAddedToCRLStore() {
        return crlAddedToCRLStore;
    }

    public CRLStore getCRLStore() {
        return crlStore;
    }

    /**
     * Records the entry under which the downloaded CRL was added, and the store it was added to.
     */
    public void setCRLAddedToCRLStore(CRLInfo crlAddedToCRLStore, CRLStore crlStore) {
        this.crlAddedToCRLStore = crlAddedToCRLStore;
        this.crlStore = crlStore;
    }
}

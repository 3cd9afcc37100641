/*
 * Collects what OCSP checking found for the one certificate passed to the constructor: the
 * responder's certificate, the result of validating its path and its responder type, the source of
 * the revocation data, the full OCSP response with one of its single responses, and the responder
 * URL. All these fields start null and are only filled through the setters, so readers must expect
 * null for any detail that checking never recorded.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationCheckerResult;
import com.tordafen.cert.validator.RevocationDataSource;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * This class is the result of the OCSPChecker class.
 *
 */
public class OCSPCheckerResult extends RevocationCheckerResult {

    private X509Certificate responderCert;
    private LPCertPathValidatorResult responderCertPathValidatorResult;
    private OCSPResponderType responderCertType;
    private RevocationDataSource revocationDataSource;
    /**
     * The whole response as received; singleResp below holds one entry taken from such a response.
     */
    private OCSPResp ocspResponse;
    private SingleResp singleResp;
    private String responderURL;

    /**
     * The certificate goes to the parent; every field declared here stays null until its setter is
     * called.
     */
    public OCSPCheckerResult(X509Certificate cert) {
        super(cert);
    }

    /**
     * Gets the certificate of the OCSP responder.
     */
    public X509Certificate getResponderCert() {
        return responderCert;
    }

    public void setResponderCert(X509Certificate responderCert) {
        this.responderCert = responderCert;
    }

    public LPCertPathValidatorResult getResponderCertPathValidatorResult() {
        return responderCertPathValidatorResult;
    }

    public void setResponderCertPathValidatorResult(
            LPCertPathValidatorResult responderCertPathValidatorResult) {
        this.responderCertPathValidatorResult = responderCertPathValidatorResult;
    }

    public OCSPResponderType getResponderCertType() {
        return responderCertType;
    }

    public void setResponderCertType(OCSPResponderType responderCertType) {
        this.responderCertType = responderCertType;
    }

    public RevocationDataSource getRevocationDataSource() {
        return revocationDataSource;
    }

    public void setRevocationDataSource(RevocationDataSource revocationDataSource) {
        this.revocationDataSource = revocationDataSource;
    }

    public OCSPResp getOcspResponse() {
        return ocspResponse;
    }

    public void setOcspResponse(OCSPResp ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    public SingleResp getSingleResp() {
        return singleResp;
    }

    public void setSingleResp(SingleResp singleResp) {
        this.singleResp = singleResp;
    }

    public String getResponderURL() {
        return responderURL;
    }

    public void setResponderURL(String responderURL) {
        this.responderURL = responderURL;
    }

}

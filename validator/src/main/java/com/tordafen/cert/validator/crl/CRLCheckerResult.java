package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.RevocationCheckerResult;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the result of the CRLChecker class.
 *
 */
public class CRLCheckerResult extends RevocationCheckerResult {

    /** The results of the distribution points that were checked. */
    private List<CRLDPCheckerResult> crldpCheckingResults = new ArrayList<>();

    public CRLCheckerResult(X509Certificate cert) {
        super(cert);
    }

    public List<CRLDPCheckerResult> getCRLDPCheckingResults() {
        return crldpCheckingResults;
    }

    public void setCRLDPCheckingResults(List<CRLDPCheckerResult> crldpCheckingResults) {
        this.crldpCheckingResults = crldpCheckingResults;
    }
}

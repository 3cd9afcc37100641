package com.tordafen.cert.validator;

import java.util.List;

/**
 * This class is a POJO for holding the certificate paths built by the
 * {@link LPCertPathBuilder#build} method.
 */
public class LPCertPathBuilderResult {
    private List<LPCertPath> certPaths;

    public LPCertPathBuilderResult(List<LPCertPath> certPaths) {
        this.certPaths = certPaths;
    }

    /**
     * @return the built certificate paths, most recent issuer first
     */
    public List<LPCertPath> getCertPaths() {
        return certPaths;
    }
}

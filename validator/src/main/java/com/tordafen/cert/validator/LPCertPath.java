package com.tordafen.cert.validator;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.List;

/**
 * Object corresponding to the full certificate path and the
 * {@link TrustAnchor} provided for the path.
 * 
 */
public class LPCertPath {
    private CertPath certPath;
    private TrustAnchor trustAnchor;
    /**
     * Never null: it is empty when no paths above the anchor were requested or built.
     */
    private List<CertPath> certPathsFromTrustAnchor;

    public LPCertPath(CertPath certPath, TrustAnchor trustAnchor) {
        this(certPath, trustAnchor, null);
    }

    /**
     * Class constructor.
     * 
     * @param certPath
     *            the certificate path to validate.
     * @param trustAnchor
     *            the presented TrustAnchor.
     * @param certPathsAboveTrustAnchor
     *            the list of possible certificate paths above the trust anchor.
     *            Null is treated as an empty list.
     */
    public LPCertPath(CertPath certPath, TrustAnchor trustAnchor,
            List<CertPath> certPathsAboveTrustAnchor) {
        // Both are rejected here, so getCertPath and getTrustAnchor never return null.
        if (null == certPath) {
            throw new IllegalArgumentException("certPath must be non-null");
        }

        if (null == trustAnchor) {
            throw new IllegalArgumentException("trustAnchor must be non-null");
        }

        this.certPath = certPath;
        this.trustAnchor = trustAnchor;

        if (null == certPathsAboveTrustAnchor) {
            this.certPathsFromTrustAnchor = Collections.emptyList();
        } else {
            // Stored as given, without a copy, so later changes by the caller show through.
            this.certPathsFromTrustAnchor = certPathsAboveTrustAnchor;
        }
    }

    public CertPath getCertPath() {
        return this.certPath;
    }

    public TrustAnchor getTrustAnchor() {
        return this.trustAnchor;
    }

    public List<CertPath> getCertPathsFromTrustAnchor() {
        return this.certPathsFromTrustAnchor;
    }
}

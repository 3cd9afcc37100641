/*
 * Keeps an ordered list of trust point matchers and asks each in turn to build a signer
 * certificate chain for a certificate path and an approved trust point.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.utils.LPLogger;

import java.util.ArrayList;

public class TrustPointMatcherManager extends ArrayList<ITrustPointMatcher> {
    // static data members
    private static final long serialVersionUID = 1L;
    private final static LPLogger logger = LPLogger.getLogger(TrustPointMatcherManager.class);

    // default constructor
    public TrustPointMatcherManager() {
        super();
    }

    // public methods
    public LPCertChain createSignerCertificatePath(final LPCertPath certPath, final String approvedTrustPoint) throws CertChainSelectionException {
        // List order is priority: the first matcher that accepts the pair builds the chain, and
        // later matchers are never asked.
        for (int i = 0; i < size(); i++) {
            final ITrustPointMatcher matcher = get(i);
            if (matcher.canMatchTrustPoint(certPath, approvedTrustPoint)) {
                logger.debug("Found matching approved trust point " + approvedTrustPoint + " by using " + matcher.getClass());
                return matcher.createSignerCertificatePath(certPath);
            }
        }
        // Null means no matcher accepted the pair, including when the list is empty.
        return null;
    }
}

/*
 * Tests a built path against a trust point, then builds the chain from it.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

public interface ITrustPointMatcher {

	boolean canMatchTrustPoint(LPCertPath lpCertPath, String approvedTrustPoint)
			throws CertChainSelectionException;

	LPCertChain createSignerCertificatePath(LPCertPath lpCertPath);
}

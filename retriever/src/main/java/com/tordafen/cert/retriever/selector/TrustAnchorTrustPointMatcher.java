/*
 * Matches an approved trust point against the trust anchor's certificate alone. On a match it
 * wraps the whole path as a complete chain.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

public class TrustAnchorTrustPointMatcher extends AbstractTrustPointMatcher {

	public TrustAnchorTrustPointMatcher(ICertificateMatcher certificateMatcher) {
		super(certificateMatcher);
	}

	@Override
	public boolean canMatchTrustPoint(LPCertPath lpCertPath,
			String approvedTrustPoint) throws CertChainSelectionException {
		TrustAnchor trustAnchor = lpCertPath.getTrustAnchor();
		// Only the anchor certificate is tested here; certificates below and above the anchor are
		// left to the other matchers.
		X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
		return certificateMatcher.isCertificateMatching(trustAnchorCert,
				approvedTrustPoint);
	}

	@Override
	public LPCertChain createSignerCertificatePath(LPCertPath lpCertPath) {
		return new LPCertChain(lpCertPath);
	}
}

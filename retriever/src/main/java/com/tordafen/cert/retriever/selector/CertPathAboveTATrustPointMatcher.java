/*
 * Matches an approved trust point against the certificates of the paths above the trust anchor,
 * and builds a chain that keeps only the matching upper path. canMatchTrustPoint stores the index
 * of the matching path in a field that createSignerCertificatePath then reads. The two calls must
 * therefore run in that order, on the same path and on the same instance.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertPathAboveTATrustPointMatcher extends AbstractTrustPointMatcher {

	private int certPathAboveTAIndex;

	public CertPathAboveTATrustPointMatcher(
			ICertificateMatcher certificateMatcher) {
		super(certificateMatcher);
	}

	@Override
	public boolean canMatchTrustPoint(LPCertPath lpCertPath,
			String approvedTrustPoint) throws CertChainSelectionException {
		List<CertPath> certPathsFromTrustAnchor = lpCertPath
				.getCertPathsFromTrustAnchor();

		// Reset to 0 both before the scan and after a miss; if the second upper path matches, the
		// index stays 1.
		certPathAboveTAIndex = 0;
		while (certPathAboveTAIndex < certPathsFromTrustAnchor.size()) {
			List<? extends Certificate> certs = certPathsFromTrustAnchor.get(
					certPathAboveTAIndex).getCertificates();

			if (canMatchTrustPoint(certs, approvedTrustPoint)) {
				return true;
			}

			certPathAboveTAIndex++;
		}
		certPathAboveTAIndex = 0;
		return false;
	}

	private boolean canMatchTrustPoint(List<? extends Certificate> certs,
			String approvedTrustPoint) throws CertChainSelectionException {

		for (int i = 0; i < certs.size(); i++) {
			X509Certificate trustedCACert = (X509Certificate) certs.get(i);
			if (certificateMatcher.isCertificateMatching(trustedCACert,
					approvedTrustPoint)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public LPCertChain createSignerCertificatePath(LPCertPath lpCertPath) {

		// Keeping a single upper path makes the complete-chain LPCertChain, which takes element 0,
		// use the matched path.
		List<CertPath> goodCertPathAboveTA = new ArrayList<CertPath>();
		goodCertPathAboveTA.add(lpCertPath.getCertPathsFromTrustAnchor().get(
				certPathAboveTAIndex));

		LPCertPath goodLPCertPath = new LPCertPath(lpCertPath.getCertPath(),
				lpCertPath.getTrustAnchor(), goodCertPathAboveTA);

		return new LPCertChain(goodLPCertPath);
	}
}

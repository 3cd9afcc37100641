/*
 * Matches an approved trust point against the certificates of the path below the trust anchor. On
 * a match it wraps that whole path as a complete chain.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertPathUnderTATrustPointMatcher extends AbstractTrustPointMatcher {

	public CertPathUnderTATrustPointMatcher(
			ICertificateMatcher certificateMatcher) {
		super(certificateMatcher);
	}

	@Override
	public boolean canMatchTrustPoint(LPCertPath lpCertPath,
			String approvedTrustPoint) throws CertChainSelectionException {

		CertPath certPath = lpCertPath.getCertPath();
		List<? extends Certificate> certificatesFromCertPath = certPath
				.getCertificates();

		// The scan runs from the last certificate toward the first and stops at the first match;
		// an empty path gives index -1 and returns false.
		int lastIndexOfCertificatesFromCertPath = certificatesFromCertPath
				.size() - 1;
		for (int i = lastIndexOfCertificatesFromCertPath; i >= 0; i--) {
			X509Certificate certificate = (X509Certificate) certificatesFromCertPath
					.get(i);

			if (certificateMatcher.isCertificateMatching(certificate,
					approvedTrustPoint)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public LPCertChain createSignerCertificatePath(LPCertPath lpCertPath) {
		return new LPCertChain(lpCertPath);
	}

}

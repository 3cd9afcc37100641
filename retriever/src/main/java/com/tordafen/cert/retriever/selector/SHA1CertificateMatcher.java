/*
 * Matches a certificate when its SHA-1 digest string from DigestUtils equals the approved trust
 * point, ignoring case. Each step is logged at debug level.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.commons.cert.DigestUtils;
import com.tordafen.commons.utils.LPLogger;

import java.security.cert.X509Certificate;

public class SHA1CertificateMatcher implements ICertificateMatcher {

	private static final LPLogger logger = LPLogger
			.getLogger(SHA1CertificateMatcher.class);

	@Override
	public boolean isCertificateMatching(X509Certificate certificate,
			String approvedTrustPoint) throws CertChainSelectionException {
		String name = certificate.getSubjectX500Principal().getName();
		logger.debug("Testing certificate " + name + " for CA "
				+ approvedTrustPoint);

		boolean isMatching = false;

		try {
			String digestedSHA1 = DigestUtils
					.digestCertificateSHA1(certificate);
			logger.debug("The certificate " + name + " has the SHA1 "
					+ digestedSHA1);
			// Case is ignored, so upper and lowercase forms of the same digest text match; a null
			// trust point gives false.
			isMatching = digestedSHA1.equalsIgnoreCase(approvedTrustPoint);
		} catch (Exception e) {
			// Any failure during digesting is rethrown with its message and cause.
			throw new CertChainSelectionException(e.getMessage(), e);
		}

		logger.debug("Matching: " + isMatching);

		return isMatching;
	}
}

package com.tordafen.cert.retriever.selector;

/**
 * Subclasses share one certificate matcher and each decides which certificates of a path to test.
 */
public abstract class AbstractTrustPointMatcher implements ITrustPointMatcher {

	/**
	 * The certificate matcher.
	 */
	protected ICertificateMatcher certificateMatcher;

	/**
	 * Constructs a new trust point matcher.
	 * 
	 * @param certificateMatcher
	 *            the certificate matcher
	 */
	protected AbstractTrustPointMatcher(ICertificateMatcher certificateMatcher) {
		this.certificateMatcher = certificateMatcher;
	}
}

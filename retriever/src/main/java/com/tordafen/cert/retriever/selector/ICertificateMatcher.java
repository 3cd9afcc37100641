/*
 * Decides whether a certificate matches a trust point string; errors surface as
 * CertChainSelectionException.
 */
package com.tordafen.cert.retriever.selector;

import java.security.cert.X509Certificate;

public interface ICertificateMatcher {
	public boolean isCertificateMatching(X509Certificate certificate,
			String approvedTrustPoint) throws CertChainSelectionException;

}

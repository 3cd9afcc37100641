package com.tordafen.cert.retriever.selector;

/**
 * The {@link LPCertChain#getCertificates()} will have different behavior
 * depending of this attribute.
 * 
 * @see com.tordafen.cert.retriever.selector.LPCertChain
 */
public enum CertificateAuthorityPolicy {
	/**
	 * ISSUER_TO_TRUST_ANCHOR ends the chain at the anchor; COMPLETE_CHAIN appends the first path
	 * above it when one exists.
	 */
	ISSUER_TO_TRUST_ANCHOR, COMPLETE_CHAIN;
}

package com.tordafen.cert.retriever.selector;

import java.util.LinkedHashSet;

/**
 * The collection of built certificate paths.
 * 
 */
public class CertPathCollection extends
		LinkedHashSet<IBuiltCertificatePaths> {

	private static final long serialVersionUID = 1L;

	/**
	 * The collection is self signed if and only if the collection has exactly
	 * one element and the end entity certificate is self-signed.
	 * 
	 * @return a boolean indicating if the collection is self signed
	 */
	public boolean isSelfSigned() {
		return size() == 1 && getFirstCertificatePath().isEndEntitySelfSigned();
	}

	/**
	 * @return the first certificate path of this collection.
	 */
	public IBuiltCertificatePaths getFirstCertificatePath() {
		// The linked set keeps insertion order, so this is the first path added. An empty
		// collection throws NoSuchElementException.
		return iterator().next();
	}
}

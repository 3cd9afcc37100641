package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * A simple factory for creating the {@link CertPathCollection}s.
 * 
 */
public final class CertPathCollectionFactory {

	private CertPathCollectionFactory() {
	}

	/**
	 * Create a self-signed collection.
	 * 
	 * @param certificate
	 *            A self-signed certificate.
	 * @return a new collection
	 */
	public static CertPathCollection createFromAutoSigned(
			X509Certificate certificate) {

		CertPathCollection collection = new CertPathCollection();
		// Always one element, so isSelfSigned() holds for the result.
		collection.add(new SelfSignedCertPath(certificate));
		return collection;
	}

	/**
	 * Create a collection from a list.
	 * 
	 * @param lpCertPaths
	 *            The paths
	 * @return a new collection
	 */
	public static CertPathCollection createFromLPCertPaths(
			Collection<LPCertPath> lpCertPaths) {
		// Order follows the input's iteration order. Path wrappers use identity equality, so every
		// element is kept, even equal paths. Empty input gives an empty collection.
		CertPathCollection collection = new CertPathCollection();

		for (LPCertPath lpCertPath : lpCertPaths) {
			collection.add(new BasicCertPath(lpCertPath));
		}

		return collection;
	}

}

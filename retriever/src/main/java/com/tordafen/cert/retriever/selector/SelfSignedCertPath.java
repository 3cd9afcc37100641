package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link IBuiltCertificatePaths} implementation for self signed certificate.
 * 
 */
public class SelfSignedCertPath implements IBuiltCertificatePaths {

	private X509Certificate certificate;

	/**
	 * Constructs a new self signed certificate path.
	 * 
	 * @param certificate
	 *            the certificate of all paths
	 */
	public SelfSignedCertPath(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LPCertPath getCertPath() {
		// A lone certificate has no path, so callers must check isEndEntitySelfSigned before using
		// this.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<X509Certificate[]> getCertChains() {
		// Always exactly one chain holding the certificate, which self-signed readers take at
		// index [0][0].
		List<X509Certificate[]> certificates = new ArrayList<X509Certificate[]>();
		certificates.add(new X509Certificate[] { certificate });

		return certificates;
	}

	/**
	 * Self signed.
	 */
	@Override
	public boolean isEndEntitySelfSigned() {
		return true;
	}
}

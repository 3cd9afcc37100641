package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link LPCertChain} is basically a simple wrapper. It can contain either a
 * {@link X509Certificate} or a {@link LPCertPath}.
 * 
 */
public class LPCertChain {

	/**
	 * Stays null for self-signed input and for the single-certificate constructor.
	 */
	private CertificateAuthorityPolicy policy;

	/**
	 * Null marks a lone certificate; isEndEntitySelfSigned relies on it.
	 */
	private LPCertPath certPath;
	private X509Certificate[] certificates;

	/**
	 * Creates a new instance of {@link LPCertChain} with the Complete Chain
	 * policy.
	 * 
	 * @param builtCertificatePaths
	 *            a built certificate paths from signer to trust anchor
	 */
	public LPCertChain(IBuiltCertificatePaths builtCertificatePaths) {
		this(builtCertificatePaths, CertificateAuthorityPolicy.COMPLETE_CHAIN);
	}

	/**
	 * Creates a new instance of {@link LPCertChain}.
	 * 
	 * @param builtCertificatePaths
	 *            a built certificate paths from signer to trust anchor
	 * @param policy
	 *            the policy
	 */
	public LPCertChain(IBuiltCertificatePaths builtCertificatePaths,
			CertificateAuthorityPolicy policy) {

		// Self-signed input keeps only the first certificate of the first chain, and the policy is
		// ignored.
		if (builtCertificatePaths.isEndEntitySelfSigned()) {
			certificates = new X509Certificate[] { (builtCertificatePaths
					.getCertChains().get(0))[0] };
		} else {
			this.certPath = builtCertificatePaths.getCertPath();
			this.certificates = initCertificatesArray(certPath, policy);
		}
	}

	/**
	 * Creates a new instance of {@link LPCertChain} with the Complete Chain
	 * policy.
	 * 
	 * @param certPath
	 *            a certificate path from signer to trust anchor
	 */
	public LPCertChain(LPCertPath certPath) {
		this(certPath, CertificateAuthorityPolicy.COMPLETE_CHAIN);
	}

	/**
	 * Creates a new instance of {@link LPCertChain}.
	 * 
	 * @param certPath
	 *            a certificate path from signer to trust anchor
	 * @param policy
	 *            the policy
	 */
	public LPCertChain(LPCertPath certPath, CertificateAuthorityPolicy policy) {
		this.certPath = certPath;
		this.certificates = initCertificatesArray(certPath, policy);
	}

	/**
	 * Also sets policy. Path [EE, CA1] with paths above [[X, R], [Y]] gives [EE, CA1, X, R] under
	 * COMPLETE_CHAIN, and [EE, CA1, TA] under ISSUER_TO_TRUST_ANCHOR or when no path lies above.
	 */
	private X509Certificate[] initCertificatesArray(LPCertPath certPath,
			CertificateAuthorityPolicy policy) {
		this.policy = policy;
		List<Certificate> certificatesList = new ArrayList<Certificate>(
				certPath.getCertPath().getCertificates());

		if (policy == CertificateAuthorityPolicy.ISSUER_TO_TRUST_ANCHOR) {
			certificatesList.add(certPath.getTrustAnchor().getTrustedCert());
		} else if (certPath.getCertPathsFromTrustAnchor().isEmpty()) {
			certificatesList.add(certPath.getTrustAnchor().getTrustedCert());
		} else {
			certificatesList
					.addAll(certPath.getCertPathsFromTrustAnchor().get(0)
							.getCertificates());
		}

		return certificatesList.toArray(new X509Certificate[certificatesList
				.size()]);
	}

	/**
	 * Creates a new instance of {@link LPCertChain} with only a certificate.
	 * 
	 * @param certificate
	 *            the certificate
	 */
	public LPCertChain(X509Certificate certificate) {
		this.certPath = null;
		this.certificates = new X509Certificate[] { certificate };
	}

	public CertificateAuthorityPolicy getPolicy() {
		return policy;
	}

	public boolean isEndEntitySelfSigned() {
		return certPath == null;
	}

	public LPCertPath getCertPath() {
		return certPath;
	}

	/**
	 * Returns the internal array, so changes by the caller show in this chain.
	 */
	public X509Certificate[] getCertificates() {
		return certificates;
	}

}

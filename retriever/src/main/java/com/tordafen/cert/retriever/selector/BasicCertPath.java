package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link IBuiltCertificatePaths} default implementation.
 * 
 */
public class BasicCertPath implements IBuiltCertificatePaths {

	private LPCertPath lpCertPath;

	/**
	 * Constructs a new basic certificate path.
	 * 
	 * @param lpCertPath
	 *            the certificate path
	 */
	public BasicCertPath(LPCertPath lpCertPath) {
		this.lpCertPath = lpCertPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LPCertPath getCertPath() {
		return lpCertPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<X509Certificate[]> getCertChains() {
		// Each path above the trust anchor yields one array that starts with the main path. Path
		// [EE, CA] with two paths above gives two arrays. With none, one array ends with the
		// anchor certificate.
		List<X509Certificate[]> certificatesArrayList = new ArrayList<X509Certificate[]>();
		List<CertPath> certPathsAboveTA = lpCertPath
				.getCertPathsFromTrustAnchor();

		if (certPathsAboveTA.isEmpty()) {
			List<Certificate> certificatesList = new ArrayList<Certificate>(
					lpCertPath.getCertPath().getCertificates());
			/**
			 * Then the end certificate is signed by the trust anchor
			 */
			certificatesList.add(lpCertPath.getTrustAnchor().getTrustedCert());
			// Storing into X509Certificate[] throws ArrayStoreException if any certificate is not
			// X.509.
			certificatesArrayList.add(certificatesList
					.toArray(new X509Certificate[certificatesList.size()]));
		} else {
			for (int i = 0; i < certPathsAboveTA.size(); i++) {
				List<Certificate> certificatesList = new ArrayList<Certificate>(
						lpCertPath.getCertPath().getCertificates());
				certificatesList.addAll(certPathsAboveTA.get(i)
						.getCertificates());
				certificatesArrayList.add(certificatesList
						.toArray(new X509Certificate[certificatesList.size()]));
			}
		}

		return certificatesArrayList;
	}

	/**
	 * By default, the certificate path is not self signed.
	 */
	@Override
	public boolean isEndEntitySelfSigned() {
		return false;
	}
}

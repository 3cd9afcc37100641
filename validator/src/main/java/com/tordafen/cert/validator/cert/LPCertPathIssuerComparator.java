package com.tordafen.cert.validator.cert;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.utils.CastUtils;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.List;

/**
 * This comparator allows to sort the LPCertPath list according the
 * most recent time CA issuer certificate.
 *
 */
public class LPCertPathIssuerComparator implements Comparator<LPCertPath> {

	/**
	 * The unique instance of this class
	 */
	public static final LPCertPathIssuerComparator INSTANCE = new LPCertPathIssuerComparator();
	
	/**
 	 * Compares its two LPCertPath for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
	 */
	@Override
	public int compare(LPCertPath cp1, LPCertPath cp2) {		
		// Compare their "issuerTo notBefore" (From most recent to older)
		return extractIssuerCertificate(cp2).getNotBefore().compareTo(
				extractIssuerCertificate(cp1).getNotBefore());
	}
	
	/**
	 * Return the issuer certificate of the certificate of a 
	 * certificate path.
	 * @param certPath the certificate path.
	 * @return the issuer certificate.
	 */
	private X509Certificate extractIssuerCertificate(LPCertPath certPath) {
		X509Certificate issuer = null;
		CertPath intermediates = certPath.getCertPath();
		if (intermediates != null) {
			List<? extends Certificate> certificates = 
					intermediates.getCertificates();
			if ((certificates != null) && ( certificates.size() >= 2)) {
				issuer = (X509Certificate)CastUtils.dynamicCast(
						certificates.get(1), X509Certificate.class);
			} 
		}
		// Get the trust anchor
		if (issuer == null) {
			issuer = certPath.getTrustAnchor().getTrustedCert();
		}
		return issuer;
	}

}

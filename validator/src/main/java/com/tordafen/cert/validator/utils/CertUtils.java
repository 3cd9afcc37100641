package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.cert.LPCertPathIssuerComparator;
import com.tordafen.commons.algorithm.SecurityServiceFactory;
import com.tordafen.commons.cert.util.X509ExtensionsUtils;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.cert.X509CertificateLoader;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Utility class for certificates
 */
public final class CertUtils {

	private static final LPLogger logger = LPLogger.getLogger(CertUtils.class);

	private CertUtils() {
	}

	/**
	 * Searches for the certificate issuer in a provided certificate stores
	 * 
	 * @param cert
	 *            certificate to find issuer
	 * @param certStores
	 *            collection of CertStores to search in
	 * @return X509Certificate issuer certificate
	 * @throws CertStoreException
	 */
	public static X509Certificate searchIssuerCert(final X509Certificate cert, final Collection<CertStore> certStores)
			throws CertStoreException {

		// Candidates must have the child's issuer name as subject and be valid at the child's
		// notBefore, when the child was issued.
		final X509CertSelector selector = new X509CertSelector();
		selector.setSubject(cert.getIssuerX500Principal());
		selector.setCertificateValid(cert.getNotBefore());

		final List<X509Certificate> issuerCerts = new ArrayList<X509Certificate>();
		// Matches from all stores are pooled, so the same issuer may appear more than once.
		for (final CertStore certStore : certStores) {

			final Collection<X509Certificate> foundCerts = CastUtils.dynamicCastToList(certStore.getCertificates(selector),
					X509Certificate.class);
			if (!foundCerts.isEmpty()) {
				issuerCerts.addAll(foundCerts);
			}
		}

		if (issuerCerts.isEmpty()) {
			return null;
		} else if (issuerCerts.size() == 1) {
			final X509Certificate issuerCert = issuerCerts.get(0);
			if (!X509ExtensionsUtils.checkKeyIdentifier(cert, issuerCert)) {
				return null;
			}
			return issuerCert;
		}

		// With several candidates, keep the matching one with the latest notBefore. The result is
		// null if none match.
		X509Certificate issuerCert = null;
		for (final X509Certificate currentCert : issuerCerts) {
			if (X509ExtensionsUtils.checkKeyIdentifier(cert, currentCert) && (issuerCert == null
					|| currentCert.getNotBefore().after(issuerCert.getNotBefore()))) {
				issuerCert = currentCert;
			}
		}

		return issuerCert;
	}

	/**
	 * Check if a certificate is self signed.
	 * 
	 * @param cert
	 *            certificate
	 * @param sigProvider
	 *            security provider
	 * @return True if the certificate is self signed false otherwise
	 */
	public static boolean isSelfSignedCertificate(final X509Certificate cert, final String sigProvider) {

		// The name comparison comes first and is cheap. The signature check runs only when issuer
		// and subject are equal.
		if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			return false;
		}

		try {
			verifyCertificate(cert, cert.getPublicKey(), sigProvider);
		} catch (final Exception e) {
			logger.warn(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Tests if given certificate is a trust anchor certificate.
	 * 
	 * @param cert
	 *            certificate
	 * @param trustAnchorCertificates
	 *            Trust Anchor certificates
	 * @return true if certificate is a trust anchor certificate
	 */
	public static boolean isTrustAnchor(final X509Certificate cert, final Set<TrustAnchor> trustAnchorCertificates) {

		boolean isTrustAnchor = false;

		// Compares against each anchor's trusted certificate. An anchor built from a name and key
		// only never matches.
		for (final TrustAnchor trustAnchorCert : trustAnchorCertificates) {
			if (cert.equals(trustAnchorCert.getTrustedCert())) {
				isTrustAnchor = true;
				break;
			}
		}

		return isTrustAnchor;
	}

	/**
	 * Check if the given certification is the parent of the current
	 * certificate.
	 * 
	 * @param cert
	 *            certificate
	 * @param parent
	 *            certificate (possible parent)
	 * @param provider
	 *            security provider
	 * @return true if the certificate is the parent of the current certificate
	 *         false otherwise.
	 */
	public static boolean isParentCertificate(final X509Certificate cert, final X509Certificate parent,
			final String provider) {

		// The signature is checked only after the name and key identifier match.
		if (!isIssuerCertificate(cert, parent)) {
			return false;
		}

		try {
			verifyCertificate(cert, parent.getPublicKey(), provider);
		} catch (final Exception e) {
			logger.warn(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Check if the given certification is the issuer of the current
	 * certificate.
	 * 
	 * @param cert
	 *            certificate
	 * @param parent
	 *            certificate (possible parent)
	 * @return true if the certificate is the issuer of the current certificate
	 *         false otherwise.
	 */
	public static boolean isIssuerCertificate(final X509Certificate cert, final X509Certificate parent) {

		return cert.getIssuerX500Principal().equals(parent.getSubjectX500Principal())
				&& X509ExtensionsUtils.checkKeyIdentifier(cert, parent);
	}

	/**
	 * Extracts the validation time which will be used to determine the
	 * revocation status.
	 * 
	 * @param validationTime
	 *            user provided validation time
	 * @param validityModel
	 *            short or complete shell model
	 * @param certPath
	 *            certificate path
	 * @param certIndex
	 *            index of the certificate to validate
	 * @return revocation time
	 */
	public static Date getValidationDate(final Date validationTime, final int validityModel,
			final List<X509Certificate> certPath, final int certIndex) {

		// Chain model: a CA certificate is checked at the time it issued the certificate below it.
		// For example, certIndex 2 uses the notBefore of the certificate at index 1.
		if (validityModel == PKIXExtendedParameters.CHAIN_VALIDITY_MODEL && certIndex > 0) {

			final X509Certificate childCertificate = certPath.get(certIndex - 1);
			// For the end-entity child, the ISIS-MTT certificate-generation date is preferred when
			// present. Parse errors are logged and fall back to notBefore.
			if (certIndex - 1 == 0) {
				try {
					final byte[] extBytes = childCertificate
							.getExtensionValue(ISISMTTObjectIdentifiers.id_isismtt_at_dateOfCertGen.getId());
					if (extBytes != null) {

						final ASN1GeneralizedTime dateOfCertgen = ASN1GeneralizedTime
								.getInstance(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extBytes).getOctets()));

						return dateOfCertgen.getDate();
					}
				} catch (final Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}

			return childCertificate.getNotBefore();
		}

		// Other models and the end-entity itself use the given time, or the current time when none
		// is given.
		return validationTime == null ? new Date() : validationTime;
	}

	/**
	 * Checks whether the certificate has basic constraints.
	 * 
	 * @param cert
	 *            X.509 certificate
	 * @return True if certificate can be a CA certificate.
	 */
	public static boolean isCA(final X509Certificate cert) {
		// getBasicConstraints returns -1 both for non-CA certificates and when the extension is
		// absent.
		return cert.getBasicConstraints() != -1;
	}

	/**
	 * Displays LPCertPath in human readable format
	 * 
	 * @param lpCertPath
	 *            LPCertPath
	 * @param sb
	 *            StringBuilder to use to append content
	 * @param indent
	 *            Specified indent
	 */
	public static void displayLPCertPath(final LPCertPath lpCertPath, final StringBuilder sb, final String indent) {

		final CertPath certPath = lpCertPath.getCertPath();
		final TrustAnchor trustAnchor = lpCertPath.getTrustAnchor();
		final List<CertPath> certPathsAboveTrustAnchor = lpCertPath.getCertPathsFromTrustAnchor();

		final List<X509Certificate> certificatePath = CastUtils.dynamicCastToList(certPath.getCertificates(),
				X509Certificate.class);
		for (int index = 0; index < certificatePath.size(); index++) {

			sb.append("\n");
			sb.append(indent).append("  ==================== Certificate " + (index + 1) + " ====================\n");
			displayCertificateInfo(certificatePath.get(index), sb, indent + "  ");
		}

		sb.append("\n");
		sb.append(indent).append("  ==================== Trust Anchor ====================\n");
		displayCertificateInfo(trustAnchor.getTrustedCert(), sb, indent + "  ");

		// Paths from the trust anchor are numbered from 1. Empty paths are skipped and use no
		// number.
		int k = 1;
		for (final CertPath certPathFromTrustAnchor : certPathsAboveTrustAnchor) {

			final List<X509Certificate> certs = CastUtils.dynamicCastToList(certPathFromTrustAnchor.getCertificates(),
					X509Certificate.class);

			if (!certs.isEmpty()) {

				sb.append("\n");
				sb.append("  *************************************\n");
				sb.append("  CERTIFICATE PATH " + k++ + " FROM TRUST ANCHOR\n");

				for (int index = 0; index < certs.size(); index++) {

					sb.append("\n");
					sb.append(indent)
							.append("    ==================== Certificate " + (index + 1) + " ====================\n");
					displayCertificateInfo(certs.get(index), sb, indent + "    ");
				}
			}
		}
	}

	/**
	 * Displays certificate information.
	 * 
	 * @param cert
	 *            certificate
	 * @param sb
	 *            StringBuilder to use to append content
	 * @param indent
	 *            Specified indent
	 */
	public static void displayCertificateInfo(final X509Certificate cert, final StringBuilder sb,
			final String indent) {

		sb.append(indent + "   SubjectDN: " + cert.getSubjectX500Principal().getName() + "\n");
		sb.append(indent + "SerialNumber: " + cert.getSerialNumber().toString() + "\n");
		sb.append(indent + "    IssuerDN: " + cert.getIssuerX500Principal().getName() + "\n");
		sb.append(indent + "   NotBefore: " + printDate(cert.getNotBefore()) + "\n");
		sb.append(indent + "    NotAfter: " + printDate(cert.getNotAfter()) + "\n");
	}

	/**
	 * Prints date with the following format: dd/MM/yyyy HH:mm:ss
	 * 
	 * @param date
	 *            Date to print
	 * @return Formatted date
	 */
	public static String printDate(final Date date) {
		// Each call makes a new formatter because SimpleDateFormat is not thread-safe. It uses the
		// JVM's default time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
	}

	/**
	 * Generates a CertPath.
	 * 
	 * @param certificates
	 *            certificate collection
	 * @param provider
	 *            Security provider
	 * @return CertPath Certificate path
	 * @throws GeneralSecurityException
	 *             Generation error
	 */
	public static CertPath generateCertPath(final List<X509Certificate> certificates, final String provider)
			throws GeneralSecurityException {

		final CertificateFactory certFactory = createX509CertificateFactory(provider);
		return certFactory.generateCertPath(certificates);
	}

	/**
	 * Generates a CertPathValidator.
	 * 
	 * @param provider
	 *            Security provider
	 * @return CertPathValidator CertPathValidator
	 * @throws GeneralSecurityException
	 *             Generation error
	 */
	public static CertPathValidator createPKIXCertPathValidator(final String provider) throws GeneralSecurityException {

		return SecurityServiceFactory.createPKIXCertPathValidator(provider);
	}

	/**
	 * Verifies a certificate against a publicKey.
	 * 
	 * @param cert
	 *            certificate to verify
	 * @param publicKey
	 *            public key
	 * @param sigProvider
	 *            JCE provider
	 * @throws GeneralSecurityException
	 *             If any security error occurs
	 */
	public static void verifyCertificate(final X509Certificate cert, final PublicKey publicKey, final String sigProvider)
			throws GeneralSecurityException {

		// May rebuild the certificate with the BC provider first, so RSA-PSS signatures can be
		// checked.
		final X509Certificate realCert = ensureCertificateSignatureVerifiable(cert);

		// A null provider lets the JCA pick any installed provider that supports the algorithm.
		if (sigProvider == null) {
			realCert.verify(publicKey);
		} else {
			realCert.verify(publicKey, sigProvider);
		}
	}

	/**
	 * Ensures (and transforms if necessary) that CertPath is verifiable
	 * 
	 * @param certPath
	 *            certificate path to be processed
	 * @return transformed certificate path
	 * @throws GeneralSecurityException
	 *             If any security error occurs
	 */
	public static CertPath ensureCertPathVerifiable(final CertPath certPath) throws GeneralSecurityException {

		// Copied because CertPath.getCertificates returns an unmodifiable list.
		final List<Certificate> currentCerts = new ArrayList<Certificate>(certPath.getCertificates());

		for (int i = 0; i < currentCerts.size(); i++) {

			final Certificate certificate = currentCerts.get(i);
			// Certificates that are not X.509 are passed through unchanged.
			if (certificate instanceof X509Certificate) {
				final X509Certificate realX509Certificate = ensureCertificateSignatureVerifiable((X509Certificate) certificate);
				currentCerts.set(i, realX509Certificate);
			}
		}

		// The path is rebuilt with the default X.509 factory, whatever provider loaded the
		// certificates.
		final CertificateFactory certificateFactory = createX509CertificateFactory(null);
		return certificateFactory.generateCertPath(currentCerts);
	}

	/**
	 * Force reloading of a certificate, a certificate signed with RSA_PSS
	 * algorithm is not verifiable by SunJCE provider
	 * 
	 * @param cert
	 *            certificate
	 * @return realCert certificate
	 * @throws CertificateEncodingException
	 *             Loading error
	 */
	public static X509Certificate ensureCertificateSignatureVerifiable(final X509Certificate cert)
			throws CertificateEncodingException {

		X509Certificate realCert = cert;
		// Only certificates with the RSA-PSS signature OID named in the log are reloaded, and only
		// when a provider named BC is registered. All others are returned unchanged.
		if (PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(cert.getSigAlgOID())
				&& Security.getProvider("BC") != null) {

			try {
				logger.warn("Certificate signed with RSA SSA PSS and loaded by SunJCE provider, reloading it using BC provider");
				realCert = X509CertificateLoader.load(cert.getEncoded(), "BC");
			} catch (final Exception e) {
				// Any reload failure surfaces as CertificateEncodingException, with the cause
				// kept.
				throw new CertificateEncodingException(e.getMessage(), e);
			}
		}

		return realCert;
	}

	/**
	 * Generates a CertificateFactory for X509 certificates.
	 * 
	 * @param provider
	 *            Security provider
	 * @return CertificateFactory CertificateFactory
	 * @throws GeneralSecurityException
	 *             Generation error
	 */
	public static CertificateFactory createX509CertificateFactory(final String provider)
			throws GeneralSecurityException {

		return SecurityServiceFactory.createCertificateFactory("X.509", provider);
	}

	/**
	 * Sorts the specified list of LPCertPath.
	 * 
	 * @param certPaths
	 *            List of LPCertPath to sort
	 * @return Sorted list of LPCertPath
	 */
	public static List<LPCertPath> sort(final List<LPCertPath> certPaths) {

		// Sorts in place: the caller's list is reordered and returned.
		Collections.sort(certPaths, LPCertPathIssuerComparator.INSTANCE);
		return certPaths;
	}
}

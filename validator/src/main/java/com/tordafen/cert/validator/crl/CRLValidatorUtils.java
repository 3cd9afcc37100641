/*
 * Decides whether one CRL can be used for a certificate and what it says about that certificate,
 * following the RFC 5280 section 6.3.3 steps. verifyCRL first works out which revocation reasons
 * the CRL can add and skips it if none are new. It then finds the CRL issuer certificate, either
 * the certificate's own issuer or one reached by building and validating a separate path, and
 * checks its cRLSign bit and the CRL signature. Next it matches the CRL against the distribution
 * point and looks up the certificate's entry. The caller's CertStatus and ReasonsMask are changed
 * in place, and the issuer-path step briefly adds certificates to the excluded lists of the
 * configured revocation checkers.
 */
package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.LPCertPathBuilderResult;
import com.tordafen.cert.validator.LPCertPathValidator;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationChecker;
import com.tordafen.cert.validator.RevocationCheckerConfig;
import com.tordafen.cert.validator.RevocationCheckerErrorCodes;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevokedCertStatusException;
import com.tordafen.cert.validator.UndeterminedCertStatusException;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.utils.ArrayUtils;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertStore;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Static helpers only, reached through verifyCRL; the private constructor keeps the class from
 * being instantiated.
 */
class CRLValidatorUtils {
	private CRLValidatorUtils()
	{
	}

	private static final LPLogger logger = LPLogger.getLogger(CRLValidatorUtils.class);

	/** Name of the internationalization resource bundle */
	private static final String RESOURCE_NAME = "com.tordafen.cert.validator.Internationalization";

	/**
	 * Returns null when the CRL covers no reason that is not already in reasonsMask, and otherwise
	 * a CRLDPCheckerResult holding the CRL, its indirect flag, the issuer certificate and the
	 * possibly updated certStatus. Any failed check throws CRLCheckerException. reasonsMask is
	 * extended only after every check has passed, so a rejected CRL adds no coverage.
	 */
	public static CRLDPCheckerResult verifyCRL(X509Certificate cert, X509Certificate issuerCert, Date verificationTime, X509CRL crl, CertStatus certStatus, ReasonsMask reasonsMask, CRLDistributionPoint distributionPoint, CRLCheckerParameters crlParams,
			TrustAnchor trustAnchor, RevocationDataSource revocationDataSource) throws CRLCheckerException
	{
		// ReasonMask processing
		ReasonsMask interimReasonsMask = computeReasonsMask(crl, distributionPoint);

		// only continue if the CRL covers at least one reason not already covered
		if (!interimReasonsMask.hasNewReasons(reasonsMask)) {
			// Callers must treat null as "CRL not used". Neither certStatus nor reasonsMask has
			// been touched at this point.
			return null;
		}

		// Stays null when the CRL has no authority key identifier; checkKeyIdentifier treats a
		// null identifier as matching any candidate.
		AuthorityKeyIdentifier crlAuthorityKeyIdentifier = null;
		try {
			ASN1Primitive ext = ASN1Utils.getExtensionValue(crl, Extension.authorityKeyIdentifier.getId());
			if (ext != null) {
				crlAuthorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(ext);
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.akiExtensionProcessError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}

		// RFC 5280 section 6.3.3: build & validate CRL issuer certificate path
		X509Certificate crlIssuerCert = null;

		// first check if the issuer of the certificate is the CRL issuer (faster)
		// else check if we find the CRL issuer certificate path
		if (crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) && checkKeyIdentifier(crlAuthorityKeyIdentifier, issuerCert)) {
			// Shortcut path: the CRL's issuer name equals the certificate's issuer name and the
			// key identifiers agree, so the known issuer certificate is reused, no separate path
			// is built, and the path validation result stays null.
			crlIssuerCert = issuerCert;
		}

		LPCertPathValidatorResult crlIssuerCertPathValidatorResult = null;
		if (crlIssuerCert == null) {
			logger.debug("Certificate of the CRL issuer is not the issuer of the certificate to be checked!");
			// Builds and validates a separate path ending at a certificate whose subject is the
			// CRL issuer; this throws if no such path validates.
			crlIssuerCertPathValidatorResult = validateCRLIssuerPath(crl, crlAuthorityKeyIdentifier, issuerCert, verificationTime, crlParams, trustAnchor);

			// The first certificate of the validated path is the CRL issuer certificate, because
			// the builder was started from that certificate.
			crlIssuerCert = (X509Certificate)crlIssuerCertPathValidatorResult.getCertPath().getCertificates().get(0);

		}

		// RFC 5280 section 6.3.3
		boolean[] keyUsage = crlIssuerCert.getKeyUsage();
		// either the keyUsage extension is not present or "cRLSign" bit is asserted.
		if (keyUsage != null && !keyUsage[6]) {
			// Index 6 of the key usage array is the cRLSign bit. A null array, meaning no key
			// usage extension, is accepted.
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLChecker.invalidCRLIssuerKeyUsage"), RevocationCheckerErrorCodes.CRL_ISSUER_KEY_USAGE_NOT_SET);
		}

		// RFC 5280 section 6.3.3
		verifyCRLSignature(crl, crlIssuerCert, crlParams.getProvider());

		// These matching checks and the entry lookup run only after the signature has been
		// verified, so the CRL contents are read only once it is known to come from crlIssuerCert.
		boolean isIndirect = checkCRLIssuerMatch(distributionPoint, cert, crl);
		checkIssuingDistributionPoint(distributionPoint, cert, crl);

		// May set certStatus to a reason code and a revocation date; it does nothing if certStatus
		// is already something other than UNREVOKED.
		checkRevocationStatus(crl, cert, certStatus, verificationTime, crlParams.getGracePeriod(), crlParams.getTolerancePeriod(), crl.getThisUpdate());

		if (certStatus.getCertStatus() == CRLReason.removeFromCRL) {
			// An entry whose reason is removeFromCRL means the certificate is no longer listed as
			// revoked, so the status reverts.
			certStatus.setCertStatus(CertStatus.UNREVOKED); // alter status to unrevoked
		}

		// check if the CRL contains unknown critical extensions
		Set<String> criticalExtensions = crl.getCriticalExtensionOIDs();
		if (criticalExtensions != null) {
			// Works on a copy so that the removals below do not touch the set the CRL returned.
			criticalExtensions = new HashSet<>(criticalExtensions);
			// The issuing distribution point is the only critical CRL extension handled here. For
			// example, a set holding that OID plus one other critical OID still has one element
			// after this removal, and the CRL is rejected with the remaining OID in the message.
			criticalExtensions.remove(Extension.issuingDistributionPoint.getId());

			// (currently only support of the Issuing Distribution Point extension)

			if (!criticalExtensions.isEmpty()) {
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.unsupportedCriticalExtensionsInCRL",
						new Object[] { ArrayUtils.implode(criticalExtensions, ", ") }), RevocationCheckerErrorCodes.CRL_UNSUPPORTED_CRL_CRITICAL_EXTENSIONS);
			}
		}

		// Merged only now, so the coverage grows only for CRLs that passed every check above.
		reasonsMask.addReasons(interimReasonsMask);

		// The reasons stored are those of the distribution point itself, which may be null, and
		// not the intersected interim mask.
		CRLDPCheckerResult result = new CRLDPCheckerResult(crl, isIndirect, distributionPoint.getReasons(), crlIssuerCert, certStatus, revocationDataSource);

		result.setCRLIssuerCertPathValidatorResult(crlIssuerCertPathValidatorResult);

		return result;
	}

	/**
	 * Returns the indirectCRL flag of the CRL's issuing distribution point, or false if there is
	 * none. When the distribution point names a CRL issuer, that name must equal the CRL issuer
	 * and the CRL must be marked indirect. Otherwise the CRL must be issued by the certificate's
	 * own issuer.
	 */
	private static boolean checkCRLIssuerMatch(CRLDistributionPoint dp, X509Certificate cert, X509CRL crl) throws CRLCheckerException
	{
		boolean isIndirect = false;

		IssuingDistributionPoint idp = null;
		try {
			idp = ASN1Utils.getIssuingDistributionPoint(crl);
			if (idp != null) {
				isIndirect = idp.isIndirectCRL();
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.idpExtensionProcessError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}

		if (dp.getCRLIssuer() != null) {
			// if the dp has a crl issuer field then the crl must have a corresponding idp extension with the indirect CRL
			// field set.

			boolean matchIssuer = false;

			try {
				// The CRL issuer name is rebuilt from its encoded form before the comparison; a
				// decoding failure becomes a CRL_PROCESS_ERROR.
				matchIssuer = dp.getCRLIssuer().equals(new X500Principal(crl.getIssuerX500Principal().getEncoded())); // crl
																														// issuer

			} catch (Exception e) {
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.decodingCRLIssuerError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
			}

			// Two distinct errors: the names match but the CRL is not flagged as indirect, or the
			// names differ.
			if (matchIssuer && !isIndirect) {
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.crlAndCRLDPNotMatch1"), RevocationCheckerErrorCodes.CRL_AND_CRLDP_NOT_MATCH);
			} else if (!matchIssuer) {
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.crlAndCRLDPNotMatch2"), RevocationCheckerErrorCodes.CRL_AND_CRLDP_NOT_MATCH);
			}
		} else if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.crlAndCertificateNotMatch"), RevocationCheckerErrorCodes.CRL_AND_CERT_ISSUERS_NOT_MATCH);
		}
		return isIndirect;
	}

	/**
	 * Checks the Issuing Distribution Point extension of the CRL against the distribution point and the certificate.
	 *
	 * @throws CRLCheckerException in case the extension cannot be read or does not match.
	 */
	private static void checkIssuingDistributionPoint(CRLDistributionPoint distributionPoint, X509Certificate cert, X509CRL crl) throws CRLCheckerException {
		// Without an issuing distribution point the CRL is not scoped, so none of the name or
		// certificate-type checks below apply.
		IssuingDistributionPoint idp = null;
		try {
			idp = ASN1Utils.getIssuingDistributionPoint(crl);
			if (idp == null) {
				return;
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.idpExtensionProcessError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}
		// Collects the names the CRL says it covers, then requires at least one of the
		// distribution point's names to be among them.
		if (idp.getDistributionPoint() != null) {
			DistributionPointName dpName = idp.getDistributionPoint();
			// collect the names of the issuing distribution point
			List<GeneralName> names = new ArrayList<>();
			if (dpName.getType() == DistributionPointName.FULL_NAME) {
				GeneralName[] genNames = GeneralNames.getInstance(dpName.getName()).getNames();
				names.addAll(Arrays.asList(genNames));
			}
			if (dpName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER) {
				// A relative name is expanded by appending its RDN to the CRL issuer's DN. For
				// example, issuer "C=X, O=Y" with relative name "CN=Z" gives the full DN "C=X,
				// O=Y, CN=Z".
				ASN1EncodableVector vec = new ASN1EncodableVector();
				try {
					Enumeration<?> e = ASN1Sequence.getInstance(
							ASN1Primitive.fromByteArray(crl.getIssuerX500Principal().getEncoded())).getObjects();
					while (e.hasMoreElements()) {
						vec.add((ASN1Encodable)e.nextElement());
					}
				} catch (IOException e) {
					throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.decodingCRLIssuerError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
				}
				// append the relative name to the CRL issuer name
				vec.add(dpName.getName());
				names.add(new GeneralName(X500Name.getInstance(new DERSequence(vec))));
			}
			// The distribution point from the certificate that pointed to this CRL.
			DistributionPoint dp = distributionPoint.getDistributionPoint();
			// look for matching name
			boolean matches = false;
			// The distribution point has no name, so its CRL issuer names are used instead; having
			// neither name nor CRL issuer fails with a separate error.
			if (dp.getDistributionPoint() == null) {
				if (dp.getCRLIssuer() == null) {
					throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed2"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
				}
				GeneralName[] genNames = dp.getCRLIssuer().getNames();
				for (int j = 0; j < genNames.length; j++) {
					if (names.contains(genNames[j])) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed3"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
				}
			} else {
				// The distribution point has its own name: a full name is compared as is, and a
				// relative name is first expanded the same way as the CRL side.
				dpName = dp.getDistributionPoint();
				GeneralName[] genNames = null;
				if (dpName.getType() == DistributionPointName.FULL_NAME) {
					genNames = GeneralNames.getInstance(dpName.getName()).getNames();
				}
				if (dpName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER) {
					// The relative name is appended to each CRL issuer name of the distribution
					// point or, if there are none, to the certificate's issuer DN.
					if (dp.getCRLIssuer() != null) {
						genNames = dp.getCRLIssuer().getNames();
					} else {
						genNames = new GeneralName[1];
						try {
							genNames[0] = new GeneralName(X500Name.getInstance(
									ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded())));
						} catch (IOException e) {
							throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLChecker.certProcessError"), RevocationCheckerErrorCodes.CRL_CERT_PROCESS_ERROR, e);
						}
					}
					for (int j = 0; j < genNames.length; j++) {
						// Each name is read as an RDN sequence, extended with the relative RDN,
						// and written back into genNames in place.
						Enumeration<?> e = ASN1Sequence.getInstance(genNames[j].getName().toASN1Primitive()).getObjects();
						ASN1EncodableVector vec = new ASN1EncodableVector();
						while (e.hasMoreElements()) {
							vec.add((ASN1Encodable)e.nextElement());
						}
						vec.add(dpName.getName());
						genNames[j] = new GeneralName(X500Name.getInstance(new DERSequence(vec)));
					}
				}
				// genNames is still null only when the name type is neither full nor relative;
				// matches then stays false and the check fails.
				if (genNames != null) {
					for (int j = 0; j < genNames.length; j++) {
						if (names.contains(genNames[j])) {
							matches = true;
							break;
						}
					}
				}
				if (!matches) {
					throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed1"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
				}
			}
		}
		BasicConstraints basicConstraints = null;
		try {
			// A null result is treated below as a certificate without basic constraints, that is,
			// not a CA.
			basicConstraints = BasicConstraints.getInstance(ASN1Utils.getExtensionValue(cert, Extension.basicConstraints.getId()));
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLChecker.certProcessError"), RevocationCheckerErrorCodes.CRL_CERT_PROCESS_ERROR, e);
		}
		// A CRL limited to end-entity certificates cannot answer for a CA certificate.
		if (idp.onlyContainsUserCerts() && (basicConstraints != null) && basicConstraints.isCA()) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed4"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
		}

		// A CRL limited to CA certificates cannot answer for a certificate that is not marked as a
		// CA, including one with no basic constraints.
		if (idp.onlyContainsCACerts() && ((basicConstraints == null) || !basicConstraints.isCA())) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed5"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
		}

		// A CRL limited to attribute certificates never covers the X.509 public-key certificate
		// being checked.
		if (idp.onlyContainsAttributeCerts()) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.checkingIDPExtensionFailed6"), RevocationCheckerErrorCodes.CRL_CHECKING_CRL_IDP_EXTENSION_FAILED);
		}
	}

	/**
	 * The interim mask is the distribution point's reasons, narrowed by the CRL's onlySomeReasons
	 * when present. For example, a point listing keyCompromise and cACompromise with a CRL limited
	 * to keyCompromise and affiliationChanged yields only keyCompromise. With neither list
	 * present, all reasons are covered.
	 */
	private static ReasonsMask computeReasonsMask(X509CRL crl, CRLDistributionPoint dp) throws CRLCheckerException
	{
		IssuingDistributionPoint idp = null;
		try {
			idp = ASN1Utils.getIssuingDistributionPoint(crl);
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.idpExtensionProcessError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}
		ReasonsMask mask = null;
		if ((idp != null) && (idp.getOnlySomeReasons() != null)) {
			// the crl could still be partioned
			if (dp.getReasons() != null) {
				// onlySomeReasons is a bit string, converted to its integer form so that it can be
				// intersected.
				mask = dp.getReasons().intersect(new ReasonsMask(idp.getOnlySomeReasons().intValue()));
			} else {
				mask = new ReasonsMask(idp.getOnlySomeReasons().intValue());
			}
		} else {
			// all reasons
			if (dp.getReasons() != null) {
				mask = dp.getReasons();
			} else {
				mask = ReasonsMask.allReasons;
			}
		}
		return mask;
	}

	/**
	 * Works in two phases: it builds a path to a CRL issuer candidate, then validates each built
	 * path in turn. It returns the result of the first path that validates. If every path fails,
	 * it throws the error recorded for the last one.
	 */
	private static LPCertPathValidatorResult validateCRLIssuerPath(X509CRL crl, AuthorityKeyIdentifier crlAuthorityKeyIdentifier, X509Certificate issuerCert, Date validationTime,
			CRLCheckerParameters crlParams, TrustAnchor trustAnchor) throws CRLCheckerException
	{
		// try to build and validate the certification path of the CRL issuer certificate using CertPathBuilder & CertPathValidator

		logger.debug("Trying to build the issuer's certificate path of the CRL...");

		LPCertPathBuilderResult certPathBuilderResult = null;

		try {
			// LPCertPathBuilder certificate path building
			X509CertSelector selector = new X509CertSelector();
			// Candidates are any certificates in the stores whose subject equals the CRL issuer
			// name.
			selector.setSubject(crl.getIssuerX500Principal());

			LPCertPathBuilderParameters builderParams = new LPCertPathBuilderParameters(Collections.singleton(trustAnchor));
			builderParams.setSigProvider(crlParams.getProvider());
			// verifyCRL reaches this method only when the certificate's issuer was not accepted as
			// the CRL issuer; that certificate is passed to the builder as excluded.
			builderParams.setExcludedCerts(Collections.singleton(issuerCert));
			builderParams.setCertStores(crlParams.getCertStores());

			LPCertPathBuilderException certPathBuilderException = null;

			LPCertPathBuilder certPathBuilder = new LPCertPathBuilder();

			// iterate through all cert stores and stop when the cert path building was successful
			for (CertStore certStore : crlParams.getCertStores()) {
				// Stores are tried in order, and the first store that yields a built path ends the
				// search.
				Collection<X509Certificate> possibleCRLIssuerCerts = CastUtils.dynamicCastToList(certStore.getCertificates(selector), X509Certificate.class);

				for (X509Certificate possibleCRLIssuerCert : possibleCRLIssuerCerts) {
					// RFC 5280 section 6.3.3
					boolean[] keyUsage = possibleCRLIssuerCert.getKeyUsage();
					// either the keyUsage extension is not present or "cRLSign" bit is asserted.
					if ((keyUsage == null) || keyUsage[6]) {
						if (checkKeyIdentifier(crlAuthorityKeyIdentifier, possibleCRLIssuerCert)) {
							try {
								// The break leaves the candidate loop once one path is built; the
								// outer loop stops at the check below.
								certPathBuilderResult = certPathBuilder.build(builderParams, possibleCRLIssuerCert, "BC");
								break;
							} catch (LPCertPathBuilderException exception) {
								// Only the most recent build failure is kept, and it becomes the
								// cause if no candidate succeeds.
								certPathBuilderException = exception;
							}
						}
					}
				}
				if (certPathBuilderResult != null) {
					logger.debug(certPathBuilderResult.getCertPaths().size() + " certificate path(s) built with success for the CRL issuer");
					break;
				}
			}

			if (certPathBuilderResult == null) {
				// The cause is null when no candidate passed the filters, because no build was
				// ever attempted.
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.CRLCertPathNotBuild"), RevocationCheckerErrorCodes.CRL_ISSUER_CERTPATH_NOTFOUND, certPathBuilderException);
			}
		} catch (CRLCheckerException e) {
			// Rethrown as is, so that the specific "path not found" error is not wrapped by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a store failing to return certificates, is reported as a
			// build error.
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.CRLCertPathBuildingError"), RevocationCheckerErrorCodes.CRL_ISSUER_CERTPATH_BUILD_ERROR, e);
		}

		logger.debug("Trying to validate the certificate path(s) of the CRL issuer...");

		CRLCheckerException lastValidationException = null;
		LPCertPathValidatorResult validatorResult = null;

		// iterate through all possible valid certificate paths and stop when certificate path is valid
		for (LPCertPath lpCertPath : certPathBuilderResult.getCertPaths()) {
			// print validated certificate path
			StringBuilder sb = new StringBuilder();
			sb.append("Trying to validate the following certificate path of the CRL issuer:\n");
			CertUtils.displayLPCertPath(lpCertPath, sb, "");
			logger.debug(sb.toString());

			X509Certificate excludedCertificate = null;

			try {
				// CertPathValidator certificate path validation
				PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(trustAnchor));
				// Built-in PKIX revocation checking is off; revocation of the issuer path is
				// handled by the issuer checker configurations passed to validate below. The path
				// is judged at the validation time, not at the current time.
				pkixParams.setCertStores(crlParams.getCertStores());
				pkixParams.setRevocationEnabled(false);
				pkixParams.setDate(validationTime);
				pkixParams.setSigProvider(crlParams.getProvider());

				// The first element of the path is the CRL issuer certificate.
				X509Certificate crlIssuerCert = (X509Certificate)lpCertPath.getCertPath().getCertificates().get(0);

				// if the CRL issuer certificate is self-issued, exclude it from the revocation
				// verification
				if (crlIssuerCert.getIssuerX500Principal().equals(crlIssuerCert.getSubjectX500Principal())) {
					// A self-issued CRL issuer certificate is added to the excluded list of every
					// issuer revocation checker. These parameters are shared through crlParams, so
					// the finally block must remove the certificate again. If no checker is
					// configured, excludedCertificate stays null and nothing needs to be undone.
					for (RevocationCheckerConfig revInfoIssuerCheckerConfig : crlParams.getRevInfoIssuerCheckerConfigs()) {
						RevocationChecker revChecker = revInfoIssuerCheckerConfig.getRevocationChecker();

						excludedCertificate = crlIssuerCert;
						revChecker.getParameters().addExcludedCertificate(excludedCertificate);
					}
				}

				PKIXExtendedParameters.Builder pkixExtParams = new PKIXExtendedParameters.Builder(pkixParams);
				// Selects the PKIX validity model for the issuer path.
				pkixExtParams.setValidityModel(PKIXExtendedParameters.PKIX_VALIDITY_MODEL);

				LPCertPathValidator certPathValidator = new LPCertPathValidator();

				// Issuer path validation also runs the configured revocation checkers on the
				// issuer path; a revoked or undetermined result arrives as the exceptions caught
				// below.
				validatorResult = certPathValidator.validate(lpCertPath.getCertPath(), trustAnchor, pkixExtParams.build(), "BC", crlParams.getRevInfoIssuerCheckerConfigs());

				logger.debug("Issuer's certificate path of the CRL validated with success at the validation time " + validationTime);

				// Stops at the first valid path; the finally block still runs on this break, so
				// the exclusions are undone.
				break;
			} catch (RevokedCertStatusException e) {
				// A failed path is only recorded and the next path is tried; each failure replaces
				// the previously recorded one.
				CertStatus certStatus = e.getRevocationCheckerResult().getCertStatus();
				logger.debug("ERROR: certificate of the CRL issuer was revoked at the validation time (reason=" + certStatus.getCertStatus() + ", revocationDate=" + certStatus.getRevocationDate() + ")");
				lastValidationException = new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.CRLCertPathStatusRevoked",
						new Object[] { certStatus.getCertStatus(), certStatus.getRevocationDate() }), RevocationCheckerErrorCodes.CRL_ISSUER_STATUS_REVOKED, e);
			} catch (UndeterminedCertStatusException e) {
				logger.debug("ERROR: revocation status of the CRL issuer's certificate was undetermined at the validation time");
				lastValidationException = new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.CRLCertPathStatusUndetermined"), RevocationCheckerErrorCodes.CRL_ISSUER_STATUS_UNDETERMINED, e);
			} catch (Exception e) {
				logger.debug("ERROR: error when validating the certificate path of the CRL issuer (" + e.getMessage() + ")");
				lastValidationException = new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.CRLCertPathValidationError"), RevocationCheckerErrorCodes.CRL_ISSUER_CERTPATH_VALIDATION_ERROR, e);
			} finally {
				// Runs on success, break and failure alike, so the shared checker parameters never
				// keep the temporary exclusion.
				if (excludedCertificate != null) {
					// after the validation of the CRL issuer certificate path
					// we need to revert back to the initial revocation settings
					for (RevocationCheckerConfig revInfoIssuerCheckerConfig : crlParams.getRevInfoIssuerCheckerConfigs()) {
						RevocationChecker revChecker = revInfoIssuerCheckerConfig.getRevocationChecker();
						revChecker.getParameters().removeExcludedCertificate(excludedCertificate);
					}
				}
			}
		}

		// Only the error from the last tried path is thrown; earlier ones were only logged.
		if ((validatorResult == null) && (lastValidationException != null)) {
			throw lastValidationException;
		}

		return validatorResult;
	}

	/**
	 * Verifies if the respective AuthorityKeyIdentifier extension and SubjectKeyIdentifier extensions are equal.
	 */
	private static boolean checkKeyIdentifier(AuthorityKeyIdentifier crlAuthorityKeyIdentifier, X509Certificate possibleCRLIssuerCert)
	{
		// A missing CRL identifier matches any certificate. Each part that is present must agree:
		// key identifier against the candidate's subject key identifier, first issuer name against
		// the candidate's issuer DN, and serial number against the candidate's serial number.
		try {
			if (crlAuthorityKeyIdentifier == null) {
				return true;
			}

			// keyIdentifier
			byte[] keyIdentifier = crlAuthorityKeyIdentifier.getKeyIdentifierOctets();

			if (keyIdentifier != null) {
				ASN1Primitive possibleCertSKI = ASN1Utils.getExtensionValue(possibleCRLIssuerCert, Extension.subjectKeyIdentifier.getId());

				// A candidate without a subject key identifier is not rejected on the key
				// identifier alone.
				if (possibleCertSKI != null) {
					// gets the octets component of the extension
					SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(possibleCertSKI);

					// compare with the keyIdentifier
					if (!Arrays.equals(keyIdentifier, ski.getKeyIdentifier())) {
						return false;
					}
				}
			}

			// authorityCertIssuer and authorityCertSerialNumber
			GeneralNames generalNames = crlAuthorityKeyIdentifier.getAuthorityCertIssuer();

			// Only the first authorityCertIssuer name is compared with the candidate's issuer.
			if (generalNames != null) {
				// get the first name:
				GeneralName issuerDN = generalNames.getNames()[0];

				// get the DN of the GeneralName
				X500Name x500nameFromCRL = X500Name.getInstance(issuerDN.getName());

				// get the issuer of the "possible CRL Issuer Certificate"
				X500Name x500nameFromCertificate = X500Name.getInstance(possibleCRLIssuerCert.getIssuerX500Principal().getEncoded());

				// compare issuers
				if (!x500nameFromCRL.equals(x500nameFromCertificate)) {
					return false;
				}

			}

			// get the authorityCertSerialNumber
			BigInteger authorityCertSerialNumber = crlAuthorityKeyIdentifier.getAuthorityCertSerialNumber();

			// For example, an identifier carrying serial 5 rejects a candidate with serial 6 even
			// when the key identifiers match.
			if ((authorityCertSerialNumber != null) && !authorityCertSerialNumber.equals(possibleCRLIssuerCert.getSerialNumber())) {
				return false;
			}
		} catch (Exception e) {
			// A malformed extension only rejects this candidate, so the search can continue with
			// others instead of aborting.
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	private static void verifyCRLSignature(X509CRL crl, X509Certificate crlIssuerCert, String provider) throws CRLCheckerException
	{
		try {
			// Without a configured provider, the signature is verified with the BC provider. Any
			// failure, whether a wrong key, an unknown provider or a bad signature, ends as
			// CRL_SIGNATURE_VALIDATION_FAILED.
			if (provider == null) {
				crl.verify(crlIssuerCert.getPublicKey(), "BC");

			} else {
				crl.verify(crlIssuerCert.getPublicKey(), provider);
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.crlSignatureValidationFailed"), RevocationCheckerErrorCodes.CRL_SIGNATURE_VALIDATION_FAILED, e);
		}
	}

	/**
	 * Checks if the certificate's status is UNREVOKED and if it's revoked in the CRL.
	 */
	private static void checkRevocationStatus(X509CRL crl, X509Certificate cert, CertStatus certStatus, Date verificationTime, long gracePeriod, long tolerancePeriod, Date thisUpdate)
			throws CRLCheckerException {
		// A status already set, for example by an earlier CRL, is left as it is; only an UNREVOKED
		// status can be changed here.
		if (certStatus.getCertStatus() != CertStatus.UNREVOKED) {
			logger.debug("Certificate's status is not UNREVOKED");
			return;
		}

		// expiredCertsOnCRL extension (2.5.29.60)
		byte[] idCeExpiredCertsOnCRLExtension = crl.getExtensionValue(Extension.expiredCertsOnCRL.getId());

		// without this extension, a certificate expired before thisUpdate cannot be checked against the CRL
		if ((idCeExpiredCertsOnCRLExtension == null) && !cert.getNotAfter().after(thisUpdate)) {
			// The expiry must fall strictly after thisUpdate. A certificate whose notAfter equals
			// thisUpdate is rejected unless the CRL carries expiredCertsOnCRL.
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.certExpiredBeforeThisUpdate", new Object[] { thisUpdate }),
					RevocationCheckerErrorCodes.CRL_CERT_EXPIRED_BEFORE_THIS_UPDATE);
		}

		// "cert" has not been revoked (if currently unverified)
		X509CRLEntry entry = crl.getRevokedCertificate(cert);

		// No entry means not revoked, unless the grace period has not yet passed. For example,
		// with gracePeriod 1,800,000 ms (30 min) and now plus tolerance at verificationTime plus
		// 10 min, verificationTime plus 30 min is later, so this throws with 20 minutes remaining.
		// A gracePeriod of 0 disables this check.
		if (entry == null) {
			Date currentDate = new Date(System.currentTimeMillis() + tolerancePeriod);

			if (gracePeriod != 0 && verificationTime.getTime() + gracePeriod > currentDate.getTime()) {
				// Integer division in minutes truncates, so 90 seconds remaining is reported as 1
				// minute.
				long timeRemaining = (verificationTime.getTime() + gracePeriod - currentDate.getTime()) / (60 * 1000);
				logger.error("Verification time (" + verificationTime.getTime() + ") is after the current time (" + currentDate.getTime() + ") or the grace period has not elapsed. Verification will be retried in " + timeRemaining + " minute(s)");
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.verificationTimeCannotBeUsed", new Object[] { timeRemaining }),
						RevocationCheckerErrorCodes.CRL_VERIFICATION_TIME_IN_FUTURE_OR_GRACE_PERIOD_NOT_ELAPSED);
			}
			// The status stays UNREVOKED.
			return;
		}

		// if the revoked certificate has a certificateIssuer CRL entry extension, check if it corresponds to the
		// certificate
		X500Principal certificateIssuerExt = entry.getCertificateIssuer();

		// The entry names a different certificate issuer, as can happen in an indirect CRL, so it
		// does not concern this certificate and the status is left unchanged.
		if ((certificateIssuerExt != null) && !certificateIssuerExt.equals(cert.getIssuerX500Principal())) {
			logger.debug("The found CRL entry does not correspond to the certificate\nCertificate Issuer CRL entry extension: " + certificateIssuerExt + ")");
			return;
		}

		Date revocationDate;
		try {
			// check if an InvalidityDate CRL entry extension is present
			ASN1GeneralizedTime invalidityDate = ASN1GeneralizedTime.getInstance(ASN1Utils.getExtensionValue(entry, Extension.invalidityDate.getId()));

			// An invalidity date, when present, replaces the entry's revocation date as the
			// effective revocation date.
			if (invalidityDate != null) {
				// process the date of Invalidity Date CRL entry extension
				revocationDate = invalidityDate.getDate();
				logger.debug("Uses Invalidity Date CRL Entry extension (" + revocationDate + ") for the revocation date");
			} else {
				// otherwise use the revocation date of the CRL entry
				revocationDate = entry.getRevocationDate();
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.decodingInvalidityDateExtensionError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}

		// The grace period is subtracted, so a revocation dated up to gracePeriod after the
		// verification time still counts. For example, a revocation at verificationTime plus 10
		// min with a 30 min grace period gives verificationTime minus 20 min, so the certificate
		// is treated as revoked.
		if (revocationDate.getTime() - gracePeriod > verificationTime.getTime()) {
			logger.debug("Certificate has been revoked AFTER the verification time:\n" + entry.toString());
			return; // 'certStatus' has remained unchanged
		}

		// process the reason code of the CRL entry extension
		int reasonCode = 0;
		// If there is no reason code extension, reasonCode stays 0, the RFC 5280 "unspecified"
		// code.
		try {
			ASN1Primitive reasonCodeExt = ASN1Utils.getExtensionValue(entry, Extension.reasonCode.getId());
			if (reasonCodeExt != null) {
				CRLReason crlReason = CRLReason.getInstance(reasonCodeExt);
				reasonCode = crlReason.getValue().intValue();
			}
		} catch (Exception e) {
			throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.decodingReasonCodeExtensionError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e);
		}

		// check if the CRL entry contains unknown critical extensions
		Set<String> criticalExtensions = entry.getCriticalExtensionOIDs();

		if ((criticalExtensions != null) && !criticalExtensions.isEmpty()) {
			criticalExtensions = new HashSet<>(criticalExtensions);
			// Reason code, certificate issuer and invalidity date are the only critical entry
			// extensions understood; any other critical OID rejects the CRL.
			criticalExtensions.remove(Extension.reasonCode.getId());
			criticalExtensions.remove(Extension.certificateIssuer.getId());
			criticalExtensions.remove(Extension.invalidityDate.getId());

			if (!criticalExtensions.isEmpty()) {
				throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLValidatorUtils.unsupportedCriticalExtensionsInCRLEntry", new Object[] { ArrayUtils.implode(criticalExtensions, ", ") }),
						RevocationCheckerErrorCodes.CRL_UNSUPPORTED_CRLENTRY_CRITICAL_EXTENSIONS);
			}
		}

		// update the status of "certStatus"
		certStatus.setCertStatus(reasonCode);
		// The status now holds the reason code and the effective revocation date; verifyCRL maps
		// removeFromCRL back to UNREVOKED afterwards.
		certStatus.setRevocationDate(revocationDate);

		logger.debug("Certificate was revoked at the verification time:\n" + entry.toString());
	}

}

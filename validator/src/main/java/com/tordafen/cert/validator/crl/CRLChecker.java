package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.RevocationChecker;
import com.tordafen.cert.validator.RevocationCheckerErrorCodes;
import com.tordafen.cert.validator.RevocationCheckerException;
import com.tordafen.cert.validator.RevocationCheckerParameters;
import com.tordafen.cert.validator.RevocationCheckerResult;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcher;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherException;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherParameters;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherResult;
import com.tordafen.cert.validator.crl.store.CRLInfo;
import com.tordafen.cert.validator.crl.store.CRLInfoSelector;
import com.tordafen.cert.validator.crl.store.CRLStore;
import com.tordafen.cert.validator.crl.store.CRLStoreException;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;
import com.tordafen.commons.cert.SecurityUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.commons.utils.ValidationUtils;

import java.security.InvalidParameterException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * <p>
 * Main class for CRL certificate validation.
 *
 */
public class CRLChecker implements RevocationChecker {

    static {
        // Registers the Bouncy Castle provider once per class load, before any instance exists.
        // CRLs are later decoded with the provider name "BC" (getCRL("BC") and the fetcher's
        // setProvider("BC")), and both need the provider registered.
        SecurityUtils.installBCProviderIfNeeded();
    }

    /**
     * The logger
     */
    private static final LPLogger logger = LPLogger.getLogger(CRLChecker.class);

    /**
     * The name of the resource bundle.
     */
    private static final String RESOURCE_NAME = "com.tordafen.cert.validator.Internationalization";

    /**
     * Computed once and passed to every CRL fetcher as the digest algorithm for downloaded CRLs.
     */
    private static final String CRL_DIGEST_ALGORITHM_OID = LP7MessageDigestAlgorithm.SHA1.getAlgorithmOID();

    private CRLCheckerParameters crlParams;

    /**
     * Constructs a new {@link CRLChecker} using the specified {@link CRLCheckerParameters}.
     * @param crlParams the parameters for this CRL checker.
     */
    public CRLChecker(CRLCheckerParameters crlParams) {
        // Rejected here so that every later crlParams access in this class can assume a non-null
        // value.
        if (crlParams == null) {
            throw new InvalidParameterException("crlParams must be non-null");
        }
        this.crlParams = crlParams;
    }

    @Override
    public RevocationCheckerParameters getParameters() {
        return crlParams;
    }

    @Override
    public RevocationCheckerResult check(List<X509Certificate> certPath, int certIndex, TrustAnchor trustAnchor,
            RevocationDataSourceMask revocationDataSourceMask) throws RevocationCheckerException {
        // Preconditions: the path must hold at least one certificate and certIndex must be a valid
        // index into it.
        if (ValidationUtils.isCollectionNullOrEmpty(certPath)) {
            throw new IllegalArgumentException("certPath must be non-null and non-empty");
        }
        if ((certIndex < 0) || (certIndex >= certPath.size())) {
            throw new IndexOutOfBoundsException("certIndex: " + certIndex + ", size: " + certPath.size());
        }

        X509Certificate cert = certPath.get(certIndex);
        // The verification time comes from the configured validation time and validity model, so
        // it can differ from the current time. All validity, CRL time and revocation checks below
        // use it.
        Date verificationTime = CertUtils.getValidationDate(crlParams.getValidationTime(),
                crlParams.getCertPathValidityModel(), certPath, certIndex);

        // Grace and tolerance periods are held in milliseconds and logged in whole minutes. For
        // example, 300000 logs as 5, and 90000 is truncated to 1.
        logger.debug("Checking certificate revocation status with CRL"
                + "\n           SubjectDN: " + cert.getSubjectX500Principal()
                + "\n       Serial number: " + cert.getSerialNumber()
                + "\n            IssuerDN: " + cert.getIssuerX500Principal()
                + "\n   Verification time: " + verificationTime
                + "\n   Revocation source: " + revocationDataSourceMask
                + "\n        Grace period: " + (crlParams.getGracePeriod() / 60000L) + " minutes(s)"
                + "\n    Tolerance period: " + (crlParams.getTolerancePeriod() / 60000L) + " minutes(s)");

        try {
            // The certificate must be valid at the verification time before any CRL is looked at.
            // Otherwise a distinct error is raised for "not yet valid" and for "expired".
            cert.checkValidity(verificationTime);
        } catch (CertificateNotYetValidException e) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.certNotYetValidAtVerificationTime"),
                    RevocationCheckerErrorCodes.CRL_VERIF_TIME_BEFORE_CERT_VALIDITY, e);
        } catch (CertificateExpiredException e) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.certExpiredBeforeVerificationTime"),
                    RevocationCheckerErrorCodes.CRL_VERIF_TIME_AFTER_CERT_VALIDITY, e);
        }

        X509Certificate issuerCert = null;
        // The last certificate of the path is issued by the trust anchor. getTrustedCert() returns
        // null when the anchor was built from a name and key only, which leads to the search
        // below.
        if (certIndex == certPath.size() - 1) {
            issuerCert = trustAnchor.getTrustedCert();
        } else {
            issuerCert = certPath.get(certIndex + 1);
        }

        // still no issuer cert, search for it
        if (issuerCert == null) {
            try {
                // Any failure during the search is reported as an issuer error, not as a missing
                // issuer.
                issuerCert = CertUtils.searchIssuerCert(cert, crlParams.getCertStores());
            } catch (Exception e) {
                logger.error("Error when looking for the issuer's certificate", e);
                throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "CRLChecker.issuerCertError"), RevocationCheckerErrorCodes.CRL_ISSUER_NOT_FOUND, e);
            }

            if (issuerCert == null) {
                logger.error("Issuer's certificate not found");
                throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "CRLChecker.issuerCertNotFound"), RevocationCheckerErrorCodes.CRL_ISSUER_NOT_FOUND);
            }
        }

        // Copies the configured points so that adding the certificate's own points never changes
        // the parameter list. Configured points come first, so they are tried before the
        // certificate's.
        List<CRLDistributionPoint> distributionPoints =
                new ArrayList<CRLDistributionPoint>(crlParams.getCRLDistributionPoints());
        try {
            // Add distribution points from certificate extension?
            if (crlParams.isUseCRLDPFromCertificate()) {
                List<CRLDistributionPoint> crldpExt = ASN1Utils.getDistributionPoints(cert);
                for (CRLDistributionPoint crldp : crldpExt) {
                    distributionPoints.add(crldp);
                }
            }

            // No CRL distribution point found, so build one from the certificate's issuer name
            if (distributionPoints.isEmpty()) {
                logger.debug("No CRLDP found");
                // Fallback: a single full-name distribution point holding only the certificate
                // issuer's DN, with no reasons and no CRL issuer.
                X500Principal directoryName = new X500Principal(cert.getIssuerX500Principal().getEncoded());
                DistributionPoint dp = new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME,
                        new GeneralNames(new GeneralName(GeneralName.directoryName, directoryName.getName()))), null,
                        null);
                // The immutable singleton is safe here because the list is only iterated
                // afterwards.
                distributionPoints = Collections.singletonList(new CRLDistributionPoint(dp, cert));
            }
        } catch (Exception e) {
            // Any failure while reading or building distribution points, including a malformed
            // CRLDP extension, ends the check.
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.crldpProcessError"),
                    RevocationCheckerErrorCodes.CRL_GETTING_DISTRIBUTION_POINT_ERROR, e);
        }

        // For every CRL distribution point, attempting to validate a CRL from the CertStores, from the CRL stores,
        // and finally from the remote location
        List<CRLDPCheckerResult> crldpCheckingResults = new ArrayList<CRLDPCheckerResult>();
        CertStatus certStatus = new CertStatus();
        ReasonsMask reasonsMask = new ReasonsMask();
        List<Throwable> exceptions = new ArrayList<Throwable>();

        /*
         * checking the status of the certificate, using CRLs from every distribution point while it is still
         * unrevoked and not all revocation reasons have been covered
         */
        for (Iterator<CRLDistributionPoint> it = distributionPoints.iterator(); it.hasNext()
                && certStatus.getCertStatus() == CertStatus.UNREVOKED && !reasonsMask.isAllReasons();) {
            // A failing distribution point is recorded and the next one is tried. The loop ends
            // early once the status changes or every reason is covered.
            CRLDistributionPoint distributionPoint = it.next();
            try {
                logger.debug("Trying to get valid CRL(s) from distribution point:\n" + distributionPoint);
                List<CRLDPCheckerResult> dpResults = checkCRLDP(cert, issuerCert, trustAnchor, verificationTime,
                        revocationDataSourceMask, distributionPoint, reasonsMask, certStatus);
                crldpCheckingResults.addAll(dpResults);
            } catch (Exception e) {
                logger.warn("Error when getting CRL from distribution point: " + e.getMessage(), e);
                exceptions.add(e);
            }
        }

        // Fails only when no distribution point produced any result. Errors from all points are
        // attached.
        if (crldpCheckingResults.isEmpty()) {
            logger.debug("No valid CRL found for the certificate");
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.crlNotFound"), RevocationCheckerErrorCodes.CRL_NOT_FOUND, exceptions);
        }

        // if the certificate is not revoked, and not all revocation reasons are covered, throwing an exception
        reasonsMask.addReasons(new ReasonsMask(ReasonFlags.unused));
        // The mask merged just above counts as covered before this test. Only a still-unrevoked
        // certificate needs full reason coverage; a revoked one is reported as is.
        if (!reasonsMask.isAllReasons() && certStatus.isUnrevoked()) {
            // reasonsMask is a subset of allReasons, so the xor leaves exactly the reasons not yet
            // covered. If every reason but one is covered, only that one remains.
            String reasonsNotCovered = reasonsMask.xor(ReasonsMask.allReasons).toString();
            logger.debug("Certificate status could not be determined because the following revocation reasons has not been checked: "
                    + reasonsNotCovered);
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.certStatusUndetermined", new Object[] { reasonsNotCovered }),
                    RevocationCheckerErrorCodes.CRL_CERT_STATUS_UNDETERMINED, exceptions);
        }

        if (certStatus.isRevoked()) {
            // For a revoked certificate, the status code itself is logged as the reason.
            logger.debug("Certificate has been revoked (at " + certStatus.getRevocationDate() + "; reason="
                    + certStatus.getCertStatus() + ")");
        } else if (certStatus.isUnrevoked()) {
            logger.debug("Certificate was not revoked at the verification time");
        } else if (certStatus.isUndetermined()) {
            logger.debug("Certificate status is undetermined");
        }

        CRLCheckerResult result = new CRLCheckerResult(cert);
        result.setCRLDPCheckingResults(crldpCheckingResults);
        result.setVerificationTime(verificationTime);
        result.setCertStatus(certStatus);

        return result;
    }

    /**
     * Checks the certificate status, and updates it and the ReasonsMask object when a CRL is found matching the
     * CRLDistributionPoint.<br>
     * Returns a list of all the CRL checking results, and updates the CertStatus object.<br>
     * An exception is thrown if no CRL is found matching the CRLDistributionPoint.
     * @param cert the certificate
     * @param issuerCert the issuer certificate
     * @param trustAnchor the trust anchor
     * @param verificationTime the verification time
     * @param revocationDataSourceMask the revocation data source mask
     * @param distributionPoint the CRL distribution point
     * @param reasonsMask the mask of the reasons not yet covered by checked CRLs.
     * @param certStatus the current certificate status.
     * @return the CRL checking result
     * @throws CRLCheckerException if any error is encountered during processing and no CRL has been found at all for
     *             this distribution point.
     */
    private List<CRLDPCheckerResult> checkCRLDP(X509Certificate cert, X509Certificate issuerCert,
            TrustAnchor trustAnchor, Date verificationTime, RevocationDataSourceMask revocationDataSourceMask,
            CRLDistributionPoint distributionPoint, ReasonsMask reasonsMask, CertStatus certStatus)
            throws CRLCheckerException {
        // Errors are collected per source so that a failing source does not stop the next source
        // from being tried.
        List<CRLDPCheckerResult> results = new ArrayList<CRLDPCheckerResult>();
        List<Throwable> exceptions = new ArrayList<Throwable>();
        X500Principal crlIssuer = distributionPoint.getCRLIssuer();

        // Without an explicit CRL issuer in the distribution point, CRLs are expected from the
        // certificate's issuer.
        if (crlIssuer == null) {
            try {
                byte[] encodedIssuerPrincipal = cert.getIssuerX500Principal().getEncoded();
                crlIssuer = new X500Principal(encodedIssuerPrincipal);
            } catch (Exception e) {
                // The failure is recorded and processing goes on with whatever crlIssuer holds.
                exceptions.add(new CRLCheckerException(new ErrorBundle(RESOURCE_NAME, "CRLChecker.certProcessError"),
                        RevocationCheckerErrorCodes.CRL_CERT_PROCESS_ERROR, e));
            }
        }

        // CertStores
        if (revocationDataSourceMask.isLocalClient()) {
            // Sources are tried in a fixed order: CertStores, then CRL stores, then remote. Each
            // later source runs only while the status is unchanged and reasons remain uncovered,
            // so network access happens only when local data is not enough.
            try {
                List<CRLDPCheckerResult> certStoresResults = checkCRLDPFromCertStores(cert, issuerCert, trustAnchor,
                        verificationTime, distributionPoint, reasonsMask, certStatus, crlIssuer);
                results.addAll(certStoresResults);
                // if the certificate is not UNREVOKED or if all reasons have been covered by tested CRLs, don't try
                // with anything else
                if (certStatus.getCertStatus() != CertStatus.UNREVOKED || reasonsMask.isAllReasons()) {
                    return results;
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // CRL stores
        if (revocationDataSourceMask.isLocalStore()) {
            try {
                List<CRLDPCheckerResult> crlStoreResults = checkCRLDPFromCRLStores(cert, issuerCert, trustAnchor,
                        verificationTime, distributionPoint, reasonsMask, certStatus, crlIssuer);
                results.addAll(crlStoreResults);
                // if the certificate is not UNREVOKED or if all reasons have been covered by tested CRLs, don't try
                // with anything else
                if (certStatus.getCertStatus() != CertStatus.UNREVOKED || reasonsMask.isAllReasons()) {
                    return results;
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // Remote CRL
        if (revocationDataSourceMask.isRemote()) {
            try {
                List<CRLDPCheckerResult> remoteCRLsResults = checkCRLDPFromRemoteCRLs(cert, issuerCert, trustAnchor,
                        verificationTime, distributionPoint, reasonsMask, certStatus, crlIssuer);
                results.addAll(remoteCRLsResults);
                // if the certificate is not UNREVOKED or if all reasons have been covered by tested CRLs, don't try
                // with anything else
                if (certStatus.getCertStatus() != CertStatus.UNREVOKED || reasonsMask.isAllReasons()) {
                    return results;
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        if (results.isEmpty()) {
            // Also reached when the mask enables no source, or every enabled source found nothing.
            // In that case the exceptions list may be empty.
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.noValidCRLForCRLDP"), RevocationCheckerErrorCodes.CRL_NOT_FOUND_FOR_CRLDP,
                    exceptions);
        }
        return results;
    }

    /**
     * Checks the certificate status, and updates it and the ReasonsMask object when a CRL is found matching the
     * CRLDistributionPoint.
     * @param cert the certificate
     * @param issuerCert the issuer certificate
     * @param trustAnchor the trust anchor
     * @param verificationTime the verification time
     * @param distributionPoint the CRL distribution point
     * @param crlIssuer the expected CRL issuer
     * @return the CRL checking result
     * @throws CRLCheckerException if any error is encountered when checking if the certificate is revoked.
     */
    private List<CRLDPCheckerResult> checkCRLDPFromCertStores(X509Certificate cert, X509Certificate issuerCert,
            TrustAnchor trustAnchor, Date verificationTime, CRLDistributionPoint distributionPoint,
            ReasonsMask reasonsMask, CertStatus certStatus, X500Principal crlIssuer) throws CRLCheckerException {
        logger.debug("Trying to check certificate status with CRLs from the CertStores...");

        // A set, so that the same CRL offered by several CertStores is checked once. X509CRL
        // equality compares encoded forms. Iteration order is unspecified.
        HashSet<X509CRL> mPossibleCRLs = new HashSet<X509CRL>();
        try {
            // getting the CRLs from the CertStores matching the issuer
            X509CRLSelector selector = new X509CRLSelector();
            // CertStore CRLs are matched on issuer only, not on the distribution point's URIs or
            // reasons.
            selector.addIssuerName(crlIssuer.getEncoded());
            for (CertStore certStore : crlParams.getCertStores()) {
                for (CRL crl : certStore.getCRLs(selector)) {
                    try {
                        // A non-X.509 CRL, or one with a missing or expired nextUpdate, is logged
                        // and skipped without failing the lookup.
                        X509CRL x509CRL = (X509CRL) crl;
                        checkCRLTimes(verificationTime, x509CRL.getNextUpdate());
                        mPossibleCRLs.add(x509CRL);
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Only a failure of the store queries themselves aborts this source.
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.gettingCRLFromCertStoresError"),
                    RevocationCheckerErrorCodes.CRL_GETTING_FROM_CERTSTORES_ERROR, e);
        }
        logger.debug(mPossibleCRLs.size() + " possible CRL(s) found in the CertStores");

        // An empty result with no exception tells checkCRLDP to move on to the next source.
        if (mPossibleCRLs.isEmpty()) {
            return Collections.emptyList();
        }

        List<Throwable> exceptions = new ArrayList<Throwable>();
        List<CRLDPCheckerResult> results = new ArrayList<CRLDPCheckerResult>();
        // check the status against every CRL
        for (Iterator<X509CRL> crlIt = mPossibleCRLs.iterator(); crlIt.hasNext()
                && certStatus.getCertStatus() == CertStatus.UNREVOKED
                && !reasonsMask.isAllReasons();) {
            try {
                X509CRL crl  = crlIt.next();
                // verifyCRL updates certStatus and reasonsMask in place, which is what the loop
                // condition reads to stop early.
                CRLDPCheckerResult result = CRLValidatorUtils.verifyCRL(cert, issuerCert, verificationTime, crl,
                        certStatus, reasonsMask, distributionPoint, crlParams, trustAnchor,
                        RevocationDataSource.LOCAL_CLIENT);
                results.add(result);
            } catch (Exception e) {
                logger.warn("Error when validating a CRL which is contained in a CertStore: " + e.getMessage(), e);
                // We continue with the other available CRLs
                exceptions.add(e);
            }
        }

        // If no CRL from the CertStores could be used, throw an exception
        if (results.isEmpty() && !exceptions.isEmpty()) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.checkCRLDPFromCertStoresFailed"),
                    RevocationCheckerErrorCodes.CRL_CHECK_CRLDP_FROM_CERTSTORES_FAILED,
                    exceptions);
        }

        return results;
    }

    /**
     * Checks the certificate status, and updates it and the ReasonsMask object when a CRL is found matching the
     * CRLDistributionPoint.
     * @param cert the certificate
     * @param issuerCert the issuer certificate
     * @param trustAnchor the trust anchor
     * @param verificationTime the verification time
     * @param distributionPoint the CRL distribution point
     * @param crlIssuer the expected CRL issuer
     * @return the CRL checking result
     * @throws CRLCheckerException if any error is encountered when checking if the certificate is revoked.
     */
    private List<CRLDPCheckerResult> checkCRLDPFromCRLStores(X509Certificate cert, X509Certificate issuerCert,
            TrustAnchor trustAnchor, Date verificationTime, CRLDistributionPoint distributionPoint,
            ReasonsMask reasonsMask, CertStatus certStatus, X500Principal crlIssuer) throws CRLCheckerException {
        logger.debug("Trying to check certificate status with CRLs from the CRL stores...");

        List<CRLStore> crlStores = crlParams.getCRLStores();
        // Returns an empty result rather than failing, so the remote source can still be tried.
        if (crlStores.isEmpty()) {
            logger.debug("No CRL store");
            return Collections.emptyList();
        }

        List<CRLInfo> mPossibleCRLInfos = new ArrayList<CRLInfo>();
        try {
            CRLInfoSelector crlInfoSelector = new CRLInfoSelector();
            // Unlike CertStores, CRL stores are filtered on the distribution point URIs, the
            // expected issuer and the reasons.
            crlInfoSelector.setDistributionPointURIs(distributionPoint.getURIs());
            crlInfoSelector.addIssuerPrincipal(crlIssuer);
            crlInfoSelector.setReasons(distributionPoint.getReasons());

            for (CRLStore crlStore : crlStores) {
                Collection<CRLInfo> crlInfos = crlStore.getCRLs(crlInfoSelector);
                for (CRLInfo crlInfo : crlInfos) {
                    try {
                        // Stored CRLs whose nextUpdate is missing or past the tolerance are
                        // skipped, not reported as errors.
                        checkCRLTimes(verificationTime, crlInfo.getNextUpdate());
                        mPossibleCRLInfos.add(crlInfo);
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
            }
        } catch (CRLStoreException e) {
            // Only CRLStoreException is mapped here; other runtime failures leave the method and
            // are recorded by checkCRLDP.
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.gettingCRLFromCRLStoresError"),
                    RevocationCheckerErrorCodes.CRL_GETTING_FROM_CRLSTORES_ERROR, e);
        }
        logger.debug(mPossibleCRLInfos.size() + " possible CRL(s) found in the CRLStores");

        if (mPossibleCRLInfos.isEmpty()) {
            return Collections.emptyList();
        }

        List<Throwable> exceptions = new ArrayList<Throwable>();
        List<CRLDPCheckerResult> results = new ArrayList<CRLDPCheckerResult>();
        for (Iterator<CRLInfo> crlInfoIt = mPossibleCRLInfos.iterator(); crlInfoIt.hasNext()
                && certStatus.getCertStatus() == CertStatus.UNREVOKED
                && !reasonsMask.isAllReasons();) {
            try {
                CRLInfo crlInfo = crlInfoIt.next();
                // Stored CRLs are decoded with the Bouncy Castle provider.
                X509CRL crl = crlInfo.getCRL("BC");
                CRLDPCheckerResult result = CRLValidatorUtils.verifyCRL(cert, issuerCert, verificationTime, crl,
                        certStatus, reasonsMask, distributionPoint, crlParams, trustAnchor,
                        RevocationDataSource.LOCAL_STORE);
                results.add(result);
            } catch (CRLStoreException e) {
                logger.warn("Error when getting CRL", e);
                // A CRL that cannot be read from its store is recorded and the next stored CRL is
                // tried.
                exceptions.add(new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "CRLChecker.gettingCRLFromCRLStoresError"),
                        RevocationCheckerErrorCodes.CRL_GETTING_FROM_CRLSTORES_ERROR, e));
            } catch (CRLCheckerException e) {
                logger.warn("Error when validating a CRL which is contained in a CRLStore", e);
                // We continue with the other available CRLs
                exceptions.add(e);
            }
        }

        // Throws only if at least one stored CRL was found but none yielded a result.
        if (results.isEmpty() && !exceptions.isEmpty()) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.checkCRLDPFromCRLStoresFailed"),
                    RevocationCheckerErrorCodes.CRL_CHECK_CRLDP_FROM_CRLSTORES_FAILED, exceptions);
        }

        return results;
    }

    /**
     * Checks the certificate status against CRLs available in remote location, and updates it and the ReasonsMask
     * object when a CRL is found and matches the CRLDistributionPoint.
     * @param cert the certificate
     * @param issuerCert the issuer certificate
     * @param trustAnchor the trust anchor
     * @param verificationTime the verification time
     * @param distributionPoint the CRL distribution point
     * @param crlIssuer the expected CRL issuer
     * @return the CRL checking result
     * @throws CRLCheckerException if any error is encountered when checking if the certificate is revoked
     */
    private List<CRLDPCheckerResult> checkCRLDPFromRemoteCRLs(X509Certificate cert, X509Certificate issuerCert,
            TrustAnchor trustAnchor, Date verificationTime, CRLDistributionPoint distributionPoint,
            ReasonsMask reasonsMask, CertStatus certStatus, X500Principal crlIssuer) throws CRLCheckerException {
        logger.debug("Trying to check certificate status with remote CRLs...");

        // Fetchers are tried in the order returned by sortCRLFetchers.
        List<CRLFetcher> crlFetchers = CRLUtils.sortCRLFetchers(crlParams.getCRLFetchers());
        if (crlFetchers.isEmpty()) {
            logger.error("No CRL fetcher is configured to obtain remote CRLs");
            // No fetcher means no remote attempt. This returns an empty result instead of failing.
            return Collections.emptyList();
        }

        List<String> distributionPointURIs = distributionPoint.getURIs();
        // Without a URI there is nothing to download.
        if (distributionPointURIs.isEmpty()) {
            logger.debug("No URI specified in the CRLDP");
            return Collections.emptyList();
        }

        List<Throwable> exceptions = new ArrayList<Throwable>();
        List<CRLDPCheckerResult> results = new ArrayList<CRLDPCheckerResult>();
        // URIs are alternative locations for the same distribution point. They are tried in order
        // until one yields a verified CRL.
        for (String uri : distributionPointURIs) {
            logger.debug("Trying to get CRL from URI " + uri);
            try {
                CRLFetcherResult result = null;
                List<Throwable> gettingCRLExceptions = new ArrayList<Throwable>();
                // For one URI, the first fetcher that accepts it and succeeds wins. A size-limit
                // or fetch failure moves on to the next fetcher.
                for (CRLFetcher crlFetcher : crlFetchers) {
                    if (!crlFetcher.canProcessURI(uri)) {
                        // skip the fetchers which cannot handle this URI
                        continue;
                    }
                    logger.debug("Trying to get CRL with " + crlFetcher.getClass().getName());
                    try {
                        CRLFetcherParameters params = new CRLFetcherParameters(uri);
                        params.setDigestAlgorithmOID(CRL_DIGEST_ALGORITHM_OID);
                        params.setProvider("BC");

                        // Checking the max size permitted if defined
                        long maxSizePermitted = crlParams.getDownloadedCRLMaxSizePermitted();
                        // A limit of zero or less disables the size check. When the check is
                        // enabled, the content length is asked for before the download, so an
                        // oversized CRL is never fetched.
                        if (maxSizePermitted > 0) {
                            long contentLength = crlFetcher.getContentLength(uri);
                            if (contentLength > maxSizePermitted) {
                                throw new CRLSizeLimitExceededException("actual=" + contentLength
                                        + ", permitted=" + maxSizePermitted, contentLength, maxSizePermitted, uri,
                                        distributionPoint);
                            }
                        }

                        // Getting the CRL

                        result = crlFetcher.getCRL(params);
                    } catch (CRLSizeLimitExceededException e) {
                        logger.warn("CRL to be downloaded exceeded the maximum size permitted", e);
                        gettingCRLExceptions.add(e);
                        continue;
                    } catch (CRLFetcherException e) {
                        logger.warn("CRL downloading failed", e);
                        gettingCRLExceptions.add(e);
                        continue;
                    }
                    // Reached only after a successful getCRL. Leaves the fetcher loop with result
                    // set.
                    break;
                }
                // If no fetcher produced a CRL, the error is logged and recorded, and the next URI
                // is tried.
                if (result == null) {
                    CRLCheckerException e = new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                            "CRLChecker.downloadCRLFailed", new Object[] { uri }),
                            RevocationCheckerErrorCodes.CRL_DOWNLOADING_ERROR, gettingCRLExceptions);
                    logger.warn(e.getMessage(), e);
                    exceptions.add(e);
                } else {
                    X509CRL crl = result.getCRL();
                    CRLStore crlStoreForDownloadedCRLs = crlParams.getCRLStoreForDownloadedCRLs();
                    CRLInfo addedCRL = null;

                    // Adding the CRL to the store?
                    if (crlParams.getAddDownloadedCRLToStoreType() == AddDownloadedRevocationDataToStoreType.ALL
                            && crlStoreForDownloadedCRLs != null) {
                        try {
                            addedCRL = crlStoreForDownloadedCRLs.addCRL(false, distributionPoint.getReasons(),
                                    distributionPointURIs, crl, result.getLastModified());
                        } catch (CRLStoreException exception) {
                            logger.warn(
                                    "Cannot add the downloaded CRL to the specified CRL store",
                                    exception);
                        }
                    }

                    // Ensure that the CRL is valid
                    checkCRLTimes(verificationTime, crl.getNextUpdate());
                    // The downloaded CRL must come from the expected CRL issuer. Otherwise this
                    // URI fails and the next URI is tried.
                    X500Principal downloadedCRLIssuer = crl.getIssuerX500Principal();
                    if (!(new X500Principal(downloadedCRLIssuer.getEncoded()).equals(crlIssuer))) {
                        throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                                "CRLChecker.invalidIssuerForTheDownloadedCRL"),
                                RevocationCheckerErrorCodes.CRL_INVALID_REMOTE_CRL_ISSUER);
                    }
                    // If verification throws, nothing is stored in ONLY_VERIFIED mode and the next
                    // URI is tried.
                    CRLDPCheckerResult verifyCRLResult = CRLValidatorUtils.verifyCRL(cert, issuerCert,
                            verificationTime, crl, certStatus, reasonsMask, distributionPoint, crlParams, trustAnchor,
                            RevocationDataSource.REMOTE);

                    // The CRL has been verified, it can now be added to the store
                    if (crlParams.getAddDownloadedCRLToStoreType() == AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED
                            && crlStoreForDownloadedCRLs != null && addedCRL == null) {
                        // The addedCRL check ensures the same CRL is stored at most once per
                        // download.
                        try {
                            addedCRL = crlStoreForDownloadedCRLs.addCRL(false, distributionPoint.getReasons(),
                                    distributionPointURIs, crl, result.getLastModified());
                        } catch (CRLStoreException e) {
                            logger.warn("Cannot add the verified downloaded CRL to the specified CRL store", e);
                        }
                    }
                    verifyCRLResult.setURI(uri);
                    verifyCRLResult.setLastModified(result.getLastModified());
                    // Records where the CRL was stored, if it was stored, so callers can see it in
                    // the result.
                    verifyCRLResult.setCRLAddedToCRLStore(addedCRL, crlStoreForDownloadedCRLs);
                    results.add(verifyCRLResult);

                    // We stop after the first CRL successfully verified
                    break;
                }
            } catch (CRLCheckerException e) {
                // Any failure for one URI is recorded and the next URI is tried. Exceptions other
                // than CRLCheckerException are wrapped.
                exceptions.add(e);
            } catch (Exception e) { // NOSONAR
                exceptions.add(new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "CRLChecker.crlProcessError"), RevocationCheckerErrorCodes.CRL_PROCESS_ERROR, e));
            }
        }

        // All URIs of the distribution point have been tried
        if (results.isEmpty() && !exceptions.isEmpty()) {
            // Throws only if nothing was verified and some URI actually failed.
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.checkCRLDPFromRemoteCRLsFailed"),
                    RevocationCheckerErrorCodes.CRL_CHECK_CRLDP_FROM_REMOTE_CRLS_FAILED,
                    exceptions);
        }
        return results;
    }

    /**
     * Checks that the verification time is inside the nextUpdate time plus a tolerance interval.
     * @param verificationTime the verification time
     * @param nextUpdate the nextUpdate time of the CRL
     * @throws CRLCheckerException if nextUpdate is missing or the verification time is after it
     */
    private void checkCRLTimes(Date verificationTime, Date nextUpdate) throws CRLCheckerException {
        // A CRL without nextUpdate gives no end to its validity, so it is rejected.
        if (nextUpdate == null) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.nextUpdateOmitted"), RevocationCheckerErrorCodes.CRL_NEXT_UPDATE_OMITTED);
        }
        // Checking that the nextUpdate time is after the verificationTime
        if (verificationTime.getTime() > nextUpdate.getTime() + crlParams.getTolerancePeriod()) {
            throw new CRLCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "CRLChecker.verificationTimeAfterNextUpdate", new Object[] { nextUpdate }),
                    RevocationCheckerErrorCodes.CRL_VERIF_TIME_AFTER_NEXT_UPDATE);
        }
    }
}

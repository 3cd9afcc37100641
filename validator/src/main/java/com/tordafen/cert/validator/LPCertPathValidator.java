package com.tordafen.cert.validator;

import com.tordafen.cert.validator.crl.CRLChecker;
import com.tordafen.cert.validator.crl.CRLCheckerException;
import com.tordafen.cert.validator.crl.CRLCheckerParameters;
import com.tordafen.cert.validator.crl.CRLCheckerResult;
import com.tordafen.cert.validator.ocsp.OCSPChecker;
import com.tordafen.cert.validator.ocsp.OCSPCheckerException;
import com.tordafen.cert.validator.ocsp.OCSPCheckerParameters;
import com.tordafen.cert.validator.ocsp.OCSPCheckerResult;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.commons.utils.ValidationUtils;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jcajce.PKIXExtendedParameters;

public final class LPCertPathValidator {
    /**
     * Logger reference.
     */
    private static final LPLogger logger = LPLogger.getLogger(LPCertPathValidator.class);

    private static final String RESOURCE_NAME = "com.tordafen.cert.validator.Internationalization";

    /**
     * Performs the validation of the certPath over trustAnchor based on the validator configuration.
     *
     * @param certPath the certificate to validate.
     * @param trustAnchor the most trusted anchor to build the certification chain.
     * @param pkixParams the validation parameters.
     * @param validatorProvider the provider name.
     * @return an instance of {@link LPCertPathValidatorResult}.
     * @throws LPCertPathValidatorException the certPath is not valid.
     */
    public LPCertPathValidatorResult validate(CertPath certPath, TrustAnchor trustAnchor,
            PKIXExtendedParameters pkixParams, String validatorProvider)
            throws LPCertPathValidatorException {
        try {
            return validate(certPath, trustAnchor, pkixParams, validatorProvider, null);
        } catch (RevokedCertStatusException | UndeterminedCertStatusException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Performs the validation of the certPath over trustAnchor based on the validator configuration
     *
     * @param certPath the certificate to validate.
     * @param trustAnchor the most trusted anchor to build the certification chain.
     * @param pkixParams the validation parameters.
     * @param validatorProvider the provider name.
     * @param ocspParams the OCSP validation parameters.
     * @param crlParams the CRL validation parameters.
     * @throws LPCertPathValidatorException the certificate is not valid.
     * @throws RevokedCertStatusException the certificate is revoked.
     * @throws UndeterminedCertStatusException the certificate status is not determined.
     */
    public LPCertPathValidatorResult validate(CertPath certPath, TrustAnchor trustAnchor,
            PKIXExtendedParameters pkixParams, String validatorProvider,
            OCSPCheckerParameters ocspParams, CRLCheckerParameters crlParams)
                    throws LPCertPathValidatorException, RevokedCertStatusException,
                    UndeterminedCertStatusException {
        List<RevocationCheckerConfig> revocationCheckers = new ArrayList<>();

        OCSPChecker ocspChecker = null;
        if (ocspParams != null) {
            ocspChecker = new OCSPChecker(ocspParams);
        }

        CRLChecker crlChecker = null;
        if (crlParams != null) {
            crlChecker = new CRLChecker(crlParams);
        }

        if (ocspChecker != null) {
            revocationCheckers.add(new RevocationCheckerConfig(ocspChecker,
                    RevocationDataSourceMask.LOCAL_ONLY, RevocationCheckerConfig.TargetCertificateType.ALL));
        }

        if (crlChecker != null) {
            revocationCheckers.add(new RevocationCheckerConfig(crlChecker,
                    RevocationDataSourceMask.LOCAL_ONLY, RevocationCheckerConfig.TargetCertificateType.ALL));
        }

        if (ocspChecker != null) {
            revocationCheckers.add(new RevocationCheckerConfig(ocspChecker,
                    RevocationDataSourceMask.REMOTE_ONLY, RevocationCheckerConfig.TargetCertificateType.END_ENTITY));
        }

        if (crlChecker != null) {
            revocationCheckers.add(new RevocationCheckerConfig(crlChecker,
                    RevocationDataSourceMask.REMOTE_ONLY, RevocationCheckerConfig.TargetCertificateType.ALL));
        }

        return validate(certPath, trustAnchor, pkixParams, validatorProvider, revocationCheckers);
    }

    /**
     * Performs the validation of the certPath over trustAnchor based on the validator configuration
     *
     * @param certPath the certificate to validate.
     * @param trustAnchor the most trusted anchor to build the certification chain.
     * @param pkixParams the validation parameters.
     * @param validatorProvider the provider name.
     * @param revocationCheckerConfigs the revocation checker configuration list
     * @throws LPCertPathValidatorException the certificate is not valid.
     * @throws RevokedCertStatusException the certificate is revoked.
     * @throws UndeterminedCertStatusException the certificate status is not determined.
     */
    public LPCertPathValidatorResult validate(CertPath certPath, TrustAnchor trustAnchor,
            PKIXExtendedParameters pkixParams, String validatorProvider,
            List<RevocationCheckerConfig> revocationCheckerConfigs)
            throws LPCertPathValidatorException, RevokedCertStatusException,
            UndeterminedCertStatusException {
        PKIXCertPathValidatorResult certPathValidatorResult = null;

        // Validating the certificate
        try {
            CertPathValidator validator = CertUtils.createPKIXCertPathValidator(validatorProvider);

            // Make the certification path verifiable before validating it
            CertPath realCertPath = CertUtils.ensureCertPathVerifiable(certPath);

            certPathValidatorResult = (PKIXCertPathValidatorResult) validator.validate(realCertPath,
                    pkixParams);
        } catch (CertPathValidatorException e) {
            X509Certificate cert = null;
            // we check if we can retrieve the certificate causing the
            // exception
            CertPath cp = e.getCertPath();
            if (cp != null && e.getIndex() != -1) {
                cert = (X509Certificate) cp.getCertificates().get(e.getIndex());
            }
            throw new LPCertPathValidatorException(new ErrorBundle(RESOURCE_NAME, // $NON-NLS-0$
                    "LPCertPathValidator.certPathValidationFailed"), e, cert);
        } catch (IllegalStateException e) {
            logger.error(e.getMessage(), e);
            throw new LPCertPathValidatorException(new ErrorBundle(RESOURCE_NAME, // $NON-NLS-0$
                    "LPCertPathValidator.certPathValidationError"), e);
        } catch (Exception e) {
            throw new LPCertPathValidatorException(new ErrorBundle(RESOURCE_NAME, // $NON-NLS-0$
                    "LPCertPathValidator.certPathValidationError"), e);
        }

        // Checking certificate revocation
        List<X509Certificate> certificatePath = CastUtils
                .dynamicCastToList(certPath.getCertificates(), X509Certificate.class);

        // Creating the list of size certificatPath size
        List<RevocationCheckerResult> revocationCheckerResults = new ArrayList<>(
                certificatePath.size());

        if (ValidationUtils.isCollectionNotNullAndNotEmpty(revocationCheckerConfigs)) {
            for (int index = certificatePath.size() - 1; index >= 0; index--) {
                X509Certificate currentCert = certificatePath.get(index);

                boolean isCA = CertUtils.isCA(currentCert);

                List<RevocationCheckerError> revCheckerErrors = new ArrayList<>();

                RevocationCheckerResult result = null;
                for (RevocationCheckerConfig revCheckerConfig : revocationCheckerConfigs) {
                    RevocationChecker revocationChecker = revCheckerConfig.getRevocationChecker();

                    // If the checker configuration must be skipped for this certificate
                    if (revCheckerConfig.getTargetCertificate().reject(isCA)
                            // Check if it is in the excluded list
                            || revocationChecker.getParameters().getExcludedCertificates()
                                    .contains(currentCert)) {
                        continue;
                    }

                    try {
                        result = revocationChecker.check(certificatePath, index, trustAnchor,
                                revCheckerConfig.getRevocationDataSourceMask());
                        if (result != null && result.getCertStatus().isUndetermined()) {
                            // The status is undetermined: record an error
                            // and try the next checker configuration
                            if (result instanceof CRLCheckerResult) {
                                revCheckerErrors.add(new RevocationCheckerError(revCheckerConfig,
                                        new CRLCheckerException(
                                                new ErrorBundle(RESOURCE_NAME,
                                                        "LPCertPathValidator.certStatusUndetermined"),
                                                RevocationCheckerErrorCodes.CRL_STATUS_UNDETERMINED)));
                            } else if (result instanceof OCSPCheckerResult) {
                                revCheckerErrors.add(new RevocationCheckerError(revCheckerConfig,
                                        new OCSPCheckerException(
                                                new ErrorBundle(RESOURCE_NAME,
                                                        "LPCertPathValidator.certStatusUndetermined"),
                                                RevocationCheckerErrorCodes.OCSP_STATUS_UNDETERMINED)));
                            }
                        } else {
                            // Check succeeded
                            // either the certificate status is not set (valid)
                            // or, it is not undetermined.
                            // In both cases, we must stop the loop
                            // and keep the result for the current certificate.
                            break;
                        }
                    } catch (RevocationCheckerException e) {
                        revCheckerErrors.add(new RevocationCheckerError(revCheckerConfig, e));
                    }
                }

                if (result == null) {
                    if (!revCheckerErrors.isEmpty()) {
                        throw new LPCertPathValidatorException(
                                new ErrorBundle(RESOURCE_NAME,
                                        "LPCertPathValidator.certPathRevocationCheckFailed"),
                                currentCert, revCheckerErrors);
                    } else {
                        revocationCheckerResults.add(0, null);
                    }
                } else {
                    // Checking if the
                    // certificate is revoked
                    if (result.getCertStatus().isRevoked()) {
                        throw new RevokedCertStatusException(result);
                    }

                    // Checking if the
                    // certificate is undetermined
                    if (result.getCertStatus().isUndetermined()) {
                        throw new UndeterminedCertStatusException(result);
                    }

                    revocationCheckerResults.add(0, result);
                }
            }
        }

        return new LPCertPathValidatorResult(certPath, pkixParams.getDate(),
                certPathValidatorResult, revocationCheckerResults);
    }
}

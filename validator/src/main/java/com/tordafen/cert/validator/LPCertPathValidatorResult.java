package com.tordafen.cert.validator;

import java.security.cert.CertPath;
import java.security.cert.PKIXCertPathValidatorResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class is a POJO for holding the data returned from the
 * {@link LPCertPathValidator#validate} method.
 */
public class LPCertPathValidatorResult {
    private CertPath certPath;
    private Date validationTime;
    private PKIXCertPathValidatorResult validatorResult;
    private List<RevocationCheckerResult> revocationResultList;

    public LPCertPathValidatorResult(CertPath certPath, Date validationTime,
            PKIXCertPathValidatorResult validatorResult, List<RevocationCheckerResult> revocationResultList) {
        if (certPath == null) {
            throw new IllegalArgumentException("certPath must be non-null");
        }

        if (validationTime == null) {
            throw new IllegalArgumentException("validationTime must be non-null");
        }

        if (validatorResult == null) {
            throw new IllegalArgumentException("validatorResult must be non-null");
        }

        this.certPath = certPath;
        this.validationTime = validationTime;
        this.validatorResult = validatorResult;

        if (revocationResultList == null) {
            this.revocationResultList = new ArrayList<>();
        } else {
            this.revocationResultList = revocationResultList;
        }
    }

    /**
     * @return the certPath
     */
    public CertPath getCertPath() {
        return certPath;
    }

    /**
     * @return the validationTime
     */
    public Date getValidationTime() {
        return validationTime;
    }

    /**
     * @return the validatorResult
     */
    public PKIXCertPathValidatorResult getValidatorResult() {
        return validatorResult;
    }

    /**
     * Gets the unmodifiable view of the revocation checker result list.
     *
     * @return the revocation checker result list.
     */
    public List<RevocationCheckerResult> getRevocationResult() {
        return Collections.unmodifiableList(revocationResultList);
    }
}

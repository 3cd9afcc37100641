/*
 * Runs the configured revocation checkers on each certificate of one fixed path while a PKIX
 * validator walks it in reverse, from the certificate nearest the trust anchor down to the target.
 * The constructor captures the path, the anchor and the checker list. init resets the results and
 * the index, and each check call moves the index one step toward the target, tries the applicable
 * checkers in list order and keeps the first unrevoked result. A revoked status, or a certificate
 * that no checker can settle, aborts validation with CertPathValidatorException.
 */
package com.tordafen.cert.validator;

import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.utils.CastUtils;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link PKIXCertPathChecker} for revocation checking.
 * 
 */
public class CertPathRevocationChecker extends PKIXCertPathChecker {

    /**
     * Used only when reporting a failure; the indices refer to certificatePath, which is taken
     * from this same path.
     */
    private CertPath certPath;
    private TrustAnchor trustAnchor;
    private List<RevocationCheckerConfig> revocationCheckers;
    private List<RevocationCheckerResult> revocationResultList;

    /**
     * Position in certificatePath of the certificate being checked. init sets it to the path size,
     * and check decrements it before use, so the first call sees the last index.
     */
    private int certIndex;
    private List<X509Certificate> certificatePath;

    public CertPathRevocationChecker(CertPath certPath, TrustAnchor trustAnchor,
            List<RevocationCheckerConfig> revocationCheckers) {
        this.certPath = certPath;
        this.trustAnchor = trustAnchor;
        this.certificatePath = CastUtils.dynamicCastToList(certPath.getCertificates(),
                X509Certificate.class);

        // With no checkers, every call to check throws "Cannot determine the certificate
        // revocation status" with a null cause.
        if (null == revocationCheckers) {
            this.revocationCheckers = new ArrayList<RevocationCheckerConfig>();
        } else {
            this.revocationCheckers = revocationCheckers;
        }

        this.revocationResultList = new ArrayList<RevocationCheckerResult>();
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        // Only reverse order is handled, because the index counts down from the end of the path.
        if (forward) {
            throw new CertPathValidatorException("Forward checking not supported");
        }
        // Clearing lets the same instance be validated again without mixing old results into new
        // ones; init must run before the first check.
        this.revocationResultList.clear();
        this.certIndex = this.certificatePath.size();
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // forward checking not supported
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // No extensions are claimed, so check leaves unresolvedCritExts untouched for other
        // checkers.
        return Collections.emptySet();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        --certIndex;
        X509Certificate currentCert = (X509Certificate) cert;
        boolean isCA = CertUtils.isCA(currentCert);
        Exception lastException = null;
        for (RevocationCheckerConfig checkerParam : this.revocationCheckers) {
            // END_ENTITY configs are skipped for CA certificates and CA configs for the others; a
            // config with any other target type is never skipped.
            if ((checkerParam.getTargetCertificate() == RevocationCheckerConfig.TargetCertificateType.END_ENTITY && isCA)
                    || (checkerParam.getTargetCertificate() == RevocationCheckerConfig.TargetCertificateType.CA && !isCA)) {
                continue;
            }

            RevocationChecker revocationChecker = checkerParam.getRevocationChecker();
            // A revoked status stops the validation at once. The undetermined exception thrown
            // here is caught below like any other failure. It only surfaces as the cause of the
            // final exception if no later checker succeeds.
            try {
                RevocationCheckerResult result = revocationChecker.check(this.certificatePath,
                        this.certIndex, this.trustAnchor, checkerParam.getRevocationDataSourceMask());
                if (result.getCertStatus().isRevoked()) {
                    throw new CertPathValidatorException(
                            "Certificate was revoked at the verification time",
                            new RevokedCertStatusException(result), certPath, certIndex);
                } else if (result.getCertStatus().isUndetermined()) {
                    throw new UndeterminedCertStatusException(result);
                }
                // Inserting at the front keeps the list in path order. For a path [EE, CA1], CA1
                // is checked first at index 1 and EE next at index 0, so the list ends as [EE
                // result, CA1 result].
                this.revocationResultList.add(0, result);
                return;
            } catch (CertPathValidatorException exception) {
                throw exception;
            } catch (Exception exception) {
                lastException = exception;
            }
        }
        // Reached when no config applies, when the list is empty or when every applicable checker
        // failed; only in the last case is the cause non-null.
        throw new CertPathValidatorException("Cannot determine the certificate revocation status",
                lastException, this.certPath, this.certIndex);
    }

    /**
     * Returns the live list, filled during validation, not a copy.
     */
    public List<RevocationCheckerResult> getRevocationResultList() {
        return this.revocationResultList;
    }
    
    /**
     * PKIXParameters clones the checkers it holds. Returning this makes any copy the same object,
     * so results recorded during validation stay readable through the caller's reference.
     */
    @Override
    public Object clone() {
        return this;
    }
}

package com.tordafen.cert.validator;

/**
 * The error of one revocation checker during a certificate path validation.
 */
public class RevocationCheckerError {
    private RevocationCheckerConfig revocationCheckerConfig;
    private RevocationCheckerException exception;

    public RevocationCheckerError(RevocationCheckerConfig revocationCheckerConfig,
            RevocationCheckerException exception) {
        this.revocationCheckerConfig = revocationCheckerConfig;
        this.exception = exception;
    }

    /**
     * @return the configuration of the checker that failed
     */
    public RevocationCheckerConfig getRevocationCheckerConfig() {
        return revocationCheckerConfig;
    }

    /**
     * @return the exception of the checker
     */
    public RevocationCheckerException getException() {
        return exception;
    }
}

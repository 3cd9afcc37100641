/*
 * Base for exceptions that carry the RevocationCheckerResult behind a certificate status, so catch
 * sites can read the status that caused them.
 */
package com.tordafen.cert.validator;

/** Base class for certificate status exceptions. */
public abstract class CertStatusException extends Exception {

    private static final long serialVersionUID = 654266628066591628L;

    /**
     * Transient, so a deserialized exception holds null here.
     */
    private final transient RevocationCheckerResult revocationCheckerResult;

    protected CertStatusException(RevocationCheckerResult revocationCheckerResult) {
        this.revocationCheckerResult = revocationCheckerResult;
    }

    public RevocationCheckerResult getRevocationCheckerResult() {
        return revocationCheckerResult;
    }
}

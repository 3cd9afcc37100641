package com.tordafen.cert.validator;

/** Thrown when the revocation status of a certificate of the path is undetermined. */
public class UndeterminedCertStatusException extends CertStatusException {

    private static final long serialVersionUID = 5021947766204319585L;

    public UndeterminedCertStatusException(RevocationCheckerResult revocationCheckerResult) {
        super(revocationCheckerResult);
    }
}

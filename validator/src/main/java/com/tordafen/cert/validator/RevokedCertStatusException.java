package com.tordafen.cert.validator;

/** Thrown when a certificate of the path is revoked. */
public class RevokedCertStatusException extends CertStatusException {

    private static final long serialVersionUID = -3319874211427695032L;

    public RevokedCertStatusException(RevocationCheckerResult revocationCheckerResult) {
        super(revocationCheckerResult);
    }
}

/*
 * Reports a failed CRL revocation check by passing a localized error bundle and a numeric code up
 * to RevocationCheckerException, with no cause, one cause or a list of causes.
 */
package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.RevocationCheckerException;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;

import java.util.List;

/**
 * A distinct type lets callers tell CRL failures apart from other revocation failures.
 */
public class CRLCheckerException extends RevocationCheckerException {

    private static final long serialVersionUID = -6021337592358840216L;

    public CRLCheckerException(ErrorBundle errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }

    public CRLCheckerException(ErrorBundle errorMessage, int errorCode, Throwable cause) {
        super(errorMessage, errorCode, cause);
    }

    /**
     * Takes a list of causes, so several failures can be reported by one exception.
     */
    public CRLCheckerException(ErrorBundle errorMessage, int errorCode,
            List<Throwable> causes) {
        super(errorMessage, errorCode, causes);
    }
}

/*
 * Signals a failure during OCSP revocation checking: an error bundle message and an int error
 * code, with no cause, one cause or a list of causes, each form handed unchanged to the parent
 * constructor.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.RevocationCheckerException;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;

import java.util.List;

public class OCSPCheckerException extends RevocationCheckerException {

    /**
     * Fixed value keeps serialized instances compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 8137823239057748045L;

    public OCSPCheckerException(ErrorBundle errorMessage, int errorCode) {
        super(errorMessage, errorCode);
    }

    public OCSPCheckerException(ErrorBundle errorMessage, int errorCode, Throwable cause) {
        super(errorMessage, errorCode, cause);
    }

    public OCSPCheckerException(ErrorBundle errorMessage, int errorCode,
            List<Throwable> causes) {
        super(errorMessage, errorCode, causes);
    }

}

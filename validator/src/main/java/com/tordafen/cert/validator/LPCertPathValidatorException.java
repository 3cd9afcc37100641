package com.tordafen.cert.validator;

import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedException;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class LPCertPathValidatorException extends LocalizedException {
    private static final long serialVersionUID = 6989874539654965063L;

    private final X509Certificate certificate;

    private final transient List<RevocationCheckerError> revocationCheckerErrors;

    public LPCertPathValidatorException(ErrorBundle errorMessage, Throwable cause) {
        this(errorMessage, cause, null);
    }

    /**
     *
     * @param errorMessage         the object concerning the description of the error.
     * @param cause                the cause.
     * @param certificate the certificate concerned by the error
     */
    public LPCertPathValidatorException(ErrorBundle errorMessage, Throwable cause,
            X509Certificate certificate) {
        super(errorMessage, cause);
        this.certificate = certificate;
        this.revocationCheckerErrors = Collections.emptyList();
    }

    /**
     *
     * @param errorMessage     the object concerning the description of the error.
     * @param certificate      the certificate concerned by the error
     * @param revocationErrors the list of the errors of the checkers.
     */
    public LPCertPathValidatorException(ErrorBundle errorMessage, X509Certificate certificate,
            List<RevocationCheckerError> revocationErrors) {
        super(errorMessage,
                revocationErrors == null || revocationErrors.isEmpty() ? null
                        : revocationErrors.get(revocationErrors.size() - 1).getException());
        this.certificate = certificate;

        if (revocationErrors == null) {
            this.revocationCheckerErrors = Collections.emptyList();
        } else {
            this.revocationCheckerErrors = revocationErrors;
        }
    }

    /**
     * @return the revocation checker errors
     */
    public List<RevocationCheckerError> getRevocationCheckerErrors() {
        return revocationCheckerErrors;
    }

    /**
     * @return the certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
}

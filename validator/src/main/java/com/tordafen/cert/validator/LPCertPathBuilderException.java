package com.tordafen.cert.validator;

import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedException;

import java.security.cert.CertPath;

/**
 * Base exception class for the {@link LPCertPathBuilder}.
 */
public class LPCertPathBuilderException extends LocalizedException {
    private static final long serialVersionUID = -570502553510705733L;
    private final int errorCode;
    /**
     * Null for the constructors that take no certificate path; getCertPath then returns null.
     */
    private final CertPath certPath;

    /**
     * Instantiates an exception with a message
     * 
     * @param errorMessage
     *            The error message describing this exception.
     * @param errorCode
     *            The error code.
     */
    public LPCertPathBuilderException(final ErrorBundle errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.certPath = null;
    }

    /**
     * Instantiates an exception with a message
     * 
     * @param errorMessage
     *            The error message describing this exception.
     * @param errorCode
     *            The error code.
     * @param certPath
     *            The certificate path on which was found the exception.
     */
    public LPCertPathBuilderException(final ErrorBundle errorMessage, int errorCode,
            CertPath certPath) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.certPath = certPath;
    }

    /**
     * Instantiates an exception with a message
     * 
     * @param errorMessage
     *            The error message describing this exception.
     * @param cause
     *            The original cause of this exception.
     * @param errorCode
     *            The error code.
     */
    public LPCertPathBuilderException(final ErrorBundle errorMessage, int errorCode,
            final Throwable cause) {
        // Note the argument order: message, code, then cause. The certPath variant takes the path
        // before the cause.
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.certPath = null;
    }

    /**
     * Instantiates an exception with a message
     * 
     * @param errorMessage
     *            The error message describing this exception.
     * @param cause
     *            The original cause of this exception.
     * @param errorCode
     *            The error code.
     * @param certPath
     *            The certificate path on which was found the exception.
     */
    public LPCertPathBuilderException(final ErrorBundle errorMessage, int errorCode,
            CertPath certPath, final Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.certPath = certPath;
    }

    /**
     * @return returns the error code with this exception.
     */
    public int getErrorCode() {
        // LPCertPathBuilder uses the values in LPCertPathBuilderErrorCodes.
        return this.errorCode;
    }

    /**
     * Returns the certificate path on which was found the exception.
     * 
     * @return the certificate path, or null.
     */
    public CertPath getCertPath() {
        return certPath;
    }
}

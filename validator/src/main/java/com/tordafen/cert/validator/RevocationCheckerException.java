package com.tordafen.cert.validator;

import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedException;
import com.tordafen.commons.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;

public abstract class RevocationCheckerException extends LocalizedException {
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 1673245340483444722L;

    private final int errorCode;
    private final List<Throwable> causes;

    /**
     * @param errorMessage the object containing the information
     *                     of this exception.
     * @param errorCode    the error code.
     */
    protected RevocationCheckerException(ErrorBundle errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.causes = Collections.emptyList();
    }

    /**
     * @param errorMessage the object containing the information
     *                     of this exception.
     * @param errorCode    the error code.
     * @param cause        a cause for this exception.
     */
    protected RevocationCheckerException(ErrorBundle errorMessage, int errorCode, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        if (cause == null) {
            this.causes = Collections.emptyList();
        } else {
            this.causes = Collections.singletonList(cause);
        }
    }

    /**
     * @param errorMessage the object containing the information
     *                     of this exception.
     * @param errorCode    the error code.
     * @param causes       the list of causes for this exception.
     */
    protected RevocationCheckerException(ErrorBundle errorMessage, int errorCode,
            List<Throwable> causes) {
        super(errorMessage,
                ValidationUtils.isCollectionNotNullAndNotEmpty(causes)
                        ? causes.get(causes.size() - 1)
                        : null);
        this.errorCode = errorCode;
        if (causes == null) {
            this.causes = Collections.emptyList();
        } else {
            this.causes = causes;
        }
    }

    /**
     * Gets the exception error code.
     *
     * @return the exception error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Gets the immutable list of causes.
     *
     * @return the list of causes.
     */
    public List<Throwable> getCauses() {
        return this.causes;
    }
}

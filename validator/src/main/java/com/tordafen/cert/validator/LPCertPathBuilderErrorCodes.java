package com.tordafen.cert.validator;

/**
 * Error codes for the {@link LPCertPathBuilder}.
 */
public final class LPCertPathBuilderErrorCodes {

    /** Holds the build error code. */
    public static final int CERT_PATH_BUILDER_ERROR = 1;

    /** Holds the certificate path not found error code. */
    public static final int CERT_PATH_NOT_FOUND = 2;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private LPCertPathBuilderErrorCodes() {
        //NOOP
    }
}

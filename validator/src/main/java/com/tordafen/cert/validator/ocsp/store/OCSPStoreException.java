/*
 * Checked exception signalling an OCSP store failure, carrying a message and, with the second
 * constructor, the underlying cause.
 */
package com.tordafen.cert.validator.ocsp.store;

/**
 * Thrown when an OCSP store fails.
 */
public class OCSPStoreException extends Exception {

    private static final long serialVersionUID = -4739116094256624735L;

    public OCSPStoreException(String message) {
        super(message);
    }

    public OCSPStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

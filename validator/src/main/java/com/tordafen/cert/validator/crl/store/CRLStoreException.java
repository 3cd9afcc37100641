/*
 * Checked exception signalling a CRL store failure, carrying a message and, with the second
 * constructor, the underlying cause.
 */
package com.tordafen.cert.validator.crl.store;

/**
 * Thrown when a CRL store fails.
 */
public class CRLStoreException extends Exception {

    private static final long serialVersionUID = -1987360470513362044L;

    public CRLStoreException(String message) {
        super(message);
    }

    public CRLStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

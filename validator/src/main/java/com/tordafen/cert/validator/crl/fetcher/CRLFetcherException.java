package com.tordafen.cert.validator.crl.fetcher;

/**
 * It represents a fetcher exception thrown when a CRL fetching error occurs.
 */
public class CRLFetcherException extends Exception {

	/**
	 * It represents the unique identifier of this class for
	 * serialization/deserialization processes.
	 */
	private static final long serialVersionUID = 7365016826719457127L;

	/**
	 * Creates a CRLFetcherException with the given message.
	 * @param message The exception message.
	 */
	public CRLFetcherException(String message) {
		super(message);
	}

	/**
	 * Creates a CRLFetcherException with the given message and cause.
	 * @param message The exception message.
	 * @param cause the exception cause.
	 */
	public CRLFetcherException(String message, Throwable cause) {
		super(message, cause);
	}

}

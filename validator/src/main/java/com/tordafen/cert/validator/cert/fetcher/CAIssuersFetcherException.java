package com.tordafen.cert.validator.cert.fetcher;

/**
 * It represents a fetcher exception thrown when a fetching error occurs.
 */
public class CAIssuersFetcherException extends Exception {

	/**
	 * It represents the unique identifier of this class for 
	 * serialization/deserialization processes.
	 */
	private static final long serialVersionUID = -2152922579378832585L;

	/**
	 * Creates a CAIssuersFetcherException with the given message.
	 * @param message The exception message.
	 */
	public CAIssuersFetcherException(String message) {
		super(message);
	}
	
	/**
	 * Creates a CAIssuersFetcherException with the given message and cause.
	 * @param message The exception message.
	 * @param cause the exception cause. 
	 */
	public CAIssuersFetcherException(String message, Throwable cause) {
		super(message, cause);
	}

}

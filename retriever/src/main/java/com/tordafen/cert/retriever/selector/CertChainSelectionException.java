package com.tordafen.cert.retriever.selector;

/**
 * This exception means that the selection of a certificate path failed.
 * 
 * @see com.tordafen.cert.retriever.selector.BasicCertChainSelector
 * 
 */
public class CertChainSelectionException extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible. The exception is checked; it carries a
	 * cancel from the dialog notifier and wrapped digest failures from the SHA-1 matcher.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new certificate chain selection exception.
	 */
	public CertChainSelectionException() {
	}

	/**
	 * Constructs a new certificate chain selection exception.
	 * 
	 * @param message
	 *            the message
	 */
	public CertChainSelectionException(String message) {
		super(message);
	}

	/**
	 * Constructs a new certificate chain selection exception.
	 * 
	 * @param cause
	 *            the root cause
	 */
	public CertChainSelectionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new certificate chain selection exception.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the root cause
	 */
	public CertChainSelectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

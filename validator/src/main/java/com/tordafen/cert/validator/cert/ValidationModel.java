package com.tordafen.cert.validator.cert;

/**
 * Enum representing the certificate validation model.
 */
public enum ValidationModel {
	
	/**
	 * Unknown validation model.
	 */
	UNKNOWN,
	
	/**
	 * Simple PKIX validation.
	 */
	PKIX,
	
	/**
	 * The CHAIN validation model.
	 */
	CHAIN;

}

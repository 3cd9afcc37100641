/*
 * A single-method contract for building TrustedCertPathValidatorParameters, where creation may
 * fail with GeneralSecurityException.
 */
package com.tordafen.cert.validator.utils;

import java.security.GeneralSecurityException;

public interface CertPathValidatorParametersFactory {

	/**
	 * Create ValidatorParameters
	 * 
	 * @return TrustedCertPathValidatorParameters
	 * @throws GeneralSecurityException
	 */
	public TrustedCertPathValidatorParameters create() throws GeneralSecurityException;
}

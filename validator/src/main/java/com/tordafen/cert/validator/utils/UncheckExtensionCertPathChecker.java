/*
 * A path checker that empties the unresolved critical extension collection for each certificate it
 * sees. A validator that rejects leftover critical extensions therefore never fails on them.
 */
package com.tordafen.cert.validator.utils;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

/**
 * A <code>PKIXCertPathChecker</code> implementation that do not check certificate 
 * extensions.
 */
public class UncheckExtensionCertPathChecker extends PKIXCertPathChecker {

	/**
	 * getSupportedExtensions returns this null, which PKIXCertPathChecker allows to mean that the
	 * checker declares no extensions.
	 */
	private static final Set<String> NO_EXTENSIONS = null;

	@Override
	public void check(final Certificate cert, final Collection<String> unresolvedCritExts)
			throws CertPathValidatorException {

		unresolvedCritExts.clear();
	}

	@Override
	public Set<String> getSupportedExtensions() {
		return NO_EXTENSIONS;
	}

	@Override
	public void init(final boolean forward) throws CertPathValidatorException {
		// Nothing to init
	}

	@Override
	public boolean isForwardCheckingSupported() {
		// Forward checking can be claimed because check keeps no state and does not depend on the
		// order of certificates.
		return true;
	}
}

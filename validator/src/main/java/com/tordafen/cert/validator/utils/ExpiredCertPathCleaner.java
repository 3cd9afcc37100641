package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathValidator;
import com.tordafen.commons.utils.LPLogger;

import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * This class allow to clean certPath whose one or more certs are expired at the
 * specified date
 */
public class ExpiredCertPathCleaner {

	private static final LPLogger logger = LPLogger.getLogger(ExpiredCertPathCleaner.class);

	/**
	 * @param lpCertPaths
	 *            cert paths to check
	 * @param date
	 *            validation date
	 * @param provider
	 *            security provider
	 * @return lpCertPaths cleaned of cert path which could not be validated
	 * @throws Exception
	 *             the last validation error, if no cert path could be validated
	 */
	public Collection<LPCertPath> cleanLPCertPaths(final Collection<LPCertPath> lpCertPaths, final Date date,
			final String provider) throws Exception {
		Exception exception = null;
		final List<LPCertPath> badLPCertPaths = new ArrayList<LPCertPath>();
		final Collection<LPCertPath> cleanedCertPath = new ArrayList<LPCertPath>();
		// Works on a copy, so the caller's collection is never modified.
		cleanedCertPath.addAll(lpCertPaths);
		for (final LPCertPath lpCertPath : cleanedCertPath) {
			try {
				validateCertPath(lpCertPath, date, provider);
			} catch (final Exception e) {
				// Only the last failure is kept. Earlier ones are only logged.
				exception = e;
				logger.error(e.getMessage(), e);
				badLPCertPaths.add(lpCertPath);
			}
		}
		// Bad paths are removed after the loop. Removing inside it would break the iteration.
		cleanedCertPath.removeAll(badLPCertPaths);

		// Throws only when every path failed. Empty input returns an empty collection without
		// throwing.
		if (cleanedCertPath.isEmpty() && exception != null) {
			throw exception;
		}

		return cleanedCertPath;
	}

	private void validateCertPath(final LPCertPath certPath, final Date date, final String provider) throws Exception {
		final LPCertPathValidator certPathValidator = new LPCertPathValidator();

		final List<PKIXCertPathChecker> certPathCheckers = new ArrayList<PKIXCertPathChecker>();
		// uncheck extensions
		certPathCheckers.add(new UncheckExtensionCertPathChecker());

		// Prepare PKIXParameters
		final PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(certPath.getTrustAnchor()));
		pkixParams.setDate(date);
		pkixParams.setSigProvider(provider);
		pkixParams.setCertPathCheckers(certPathCheckers);
		// Revocation is off: this pass only removes paths with a certificate outside its validity
		// period at the date.
		pkixParams.setRevocationEnabled(false);

		final PKIXExtendedParameters.Builder pkixExtParams = new PKIXExtendedParameters.Builder(pkixParams);
		// PKIX model: every certificate in the path must be valid at the given date, not at its
		// issuing time.
		pkixExtParams.setValidityModel(PKIXExtendedParameters.PKIX_VALIDITY_MODEL);

		// Validate the certPath
		certPathValidator.validate(certPath.getCertPath(), certPath.getTrustAnchor(), pkixExtParams.build(), provider);
	}

}

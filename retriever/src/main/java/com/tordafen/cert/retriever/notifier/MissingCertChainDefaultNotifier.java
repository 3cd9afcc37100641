/*
 * Reports a missing cross-certified chain only by logging two warnings and returning normally, so
 * selection goes on. Only the provider class name is used; the certificate paths are ignored.
 */
package com.tordafen.cert.retriever.notifier;

import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;
import com.tordafen.commons.utils.LPLogger;

/**
 * Default implementation of {@link IMissingCertChainNotifier}.
 * 
 */
public class MissingCertChainDefaultNotifier implements
		IMissingCertChainNotifier {

	private static final LPLogger logger = LPLogger
			.getLogger(MissingCertChainDefaultNotifier.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyMissingCertificateChain(Class<?> providerClass,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException {
		// providerClass must not be null, since its name is read here.
		logger.warn("None of the certificate chains that have been found can be used with "
				+ providerClass.getName());
		logger.warn("The first certificate chain will be used by default.");
	}

}

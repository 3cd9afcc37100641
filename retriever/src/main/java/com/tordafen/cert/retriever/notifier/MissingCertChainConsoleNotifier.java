package com.tordafen.cert.retriever.notifier;

import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;
import com.tordafen.commons.console.ConsoleIO;

/**
 * This is an implementation of {@link IMissingCertChainNotifier} that prints
 * for missing certificate paths warning messages onto the console.
 * 
 */
public class MissingCertChainConsoleNotifier implements
		IMissingCertChainNotifier {

	private ConsoleIO consoleIO = new ConsoleIO();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyMissingCertificateChain(Class<?> providerClass,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException {
		// Only prints two lines to the error stream and never throws, so the operation is not
		// cancelled. providerClass must not be null, since its name is read.
		consoleIO
				.getErr()
				.println(
						"None of the certificate chains that have been found can be used with "
								+ providerClass.getName());
		consoleIO.getErr().println(
				"The first certificate path will be used by default:");
	}

}

package com.tordafen.cert.retriever.notifier;

import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;

/**
 * This notifies the user that none of the certificate chains that have been
 * built meet the crossed certification requirements of the provider.
 * <p>
 * The implementors have to throw an Exception when the client wants a notifier.
 * A notifier that ignores the missing certificate, a notifier which logs the
 * missing certificate must NOT throw an Exception.
 * 
 * @see com.tordafen.cert.retriever.selector.ICertChainSelector
 * @see com.tordafen.cert.retriever.selector.BasicCertChainSelector
 * 
 */
public interface IMissingCertChainNotifier {

	/**
	 * @param providerClass
	 *            The provider used for signing the field.
	 * @param certificatePaths
	 *            The certificate paths build for this provider and for the
	 *            current end user certificate.
	 * @throws CertChainSelectionException
	 */
	public void notifyMissingCertificateChain(Class<?> providerClass,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException;
}

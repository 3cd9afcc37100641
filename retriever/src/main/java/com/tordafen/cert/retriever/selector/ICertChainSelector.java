package com.tordafen.cert.retriever.selector;

/**
 * A chain selector responsible for determining which certificates are being
 * used by the providers depending on the crossed certification settings.
 * 
 * @see com.tordafen.cert.retriever.selector.BasicCertChainSelector
 * @see com.tordafen.cert.retriever.notifier.IMissingCertChainNotifier
 * 
 */
public interface ICertChainSelector<P> {

	/**
	 * Returns the certificate path that has been selected to be used with the
	 * provider. The selected certificate path is chosen according to the
	 * crossed certification settings.
	 * 
	 * @param provider
	 *            the provider
	 * @param certificatePaths
	 *            the possible certificate paths
	 * @return the selected certificate path
	 * @throws CertChainSelectionException
	 */
	public LPCertChain selectCertificatePath(P provider,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException;

	/**
	 * @return <code>true</code> if a warning is generated when the certificate
	 *         path is missing
	 */
	public boolean isWarningOnMissingCertificatePath();

}

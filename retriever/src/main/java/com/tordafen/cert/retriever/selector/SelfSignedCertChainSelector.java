/*
 * Returns the first certificate of the first chain of the first built path as a one-certificate
 * chain, and never asks for a warning.
 */
package com.tordafen.cert.retriever.selector;

public class SelfSignedCertChainSelector implements
		ICertChainSelector<Class<?>> {

	@Override
	public LPCertChain selectCertificatePath(Class<?> provider,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException {
		return new LPCertChain(
				(certificatePaths.getFirstCertificatePath().getCertChains()
						.get(0))[0]);
	}

	@Override
	public boolean isWarningOnMissingCertificatePath() {
		return false;
	}
}

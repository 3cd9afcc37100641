package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A set of possible certificate path build from respective chains of the
 * certificate signer to trust anchor.
 * 
 */
public interface IBuiltCertificatePaths {

	/**
	 * @return the certificate path from signer to trust anchor
	 */
	public LPCertPath getCertPath();

	/**
	 * @return the list of certificate chains.
	 */
	public List<X509Certificate[]> getCertChains();

	/**
	 * @return <code>true</code> if end entity certificate is self signed
	 */
	public boolean isEndEntitySelfSigned();

}

package com.tordafen.cert.validator.cert.fetcher;

import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherParameters;

/**
 * It represents the CAIssuers parameters.
 */
public class CAIssuersFetcherParameters extends PKIDataFetcherParameters {

	/**
	 * Creates the parameters with the given URI.
	 * @param uri The URI of the CA Issuers.
	 */
	public CAIssuersFetcherParameters(String uri) {
		super(uri);
	}

}

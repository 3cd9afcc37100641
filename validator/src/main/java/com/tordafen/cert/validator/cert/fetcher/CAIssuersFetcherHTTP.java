package com.tordafen.cert.validator.cert.fetcher;

import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;

/**
 * It represents a CAIssuers fetcher that is able to download the issuers 
 * certificates contained in a CAIssuers URI via HTTP/HTTPS protocols.
 */
public class CAIssuersFetcherHTTP implements CAIssuersFetcher {

	/** The data fetcher */
	private CAIssuersDataFetcherHTTP fetcher;
	
	/**
	 * It represents a CAIssuers fetcher that is able to download the issuers 
	 * certificates contained in a CAIssuers URI via HTTP/HTTPS protocols.
	 * This CAIssuersFetcherHTTP implementation uses the default runtime 
	 * network parameters.
	 */
	public CAIssuersFetcherHTTP() {
		this(new RuntimeNetworkParameters());
	}
	
	/**
	 * It represents a CAIssuers fetcher that is able to download the issuers 
	 * certificates contained in a CAIssuers URI via HTTP/HTTPS protocols.
	 * This CAIssuersFetcherHTTP implementation uses the given runtime 
	 * network parameters.
	 */
	public CAIssuersFetcherHTTP(RuntimeNetworkParameters networkParameters) {
		super();
		this.fetcher = new CAIssuersDataFetcherHTTP(networkParameters);
	}
	
	@Override
	public boolean canProcessLastModified(String uri) {
		return this.fetcher.canProcessLastModified(uri);
	}

	@Override
	public boolean canProcessURI(String uri) {
		return this.fetcher.canProcessURI(uri);
	}

	@Override
	public long getLastModified(String uri) throws CAIssuersFetcherException {
		try {
			return this.fetcher.getLastModified(uri);
		} catch(Exception e) {
			throw new CAIssuersFetcherException(e.getMessage(), e);
		}
	}

	@Override
	public long getContentLength(String uri) 
			throws CAIssuersFetcherException {
		try {
			return this.fetcher.getContentLength(uri);
		} catch(Exception e) {
			throw new CAIssuersFetcherException(e.getMessage(), e);
		}
	}

	@Override
	public CAIssuersFetcherResult getCAIssuers(
			CAIssuersFetcherParameters params)
					throws CAIssuersFetcherException {
		try {
			return this.fetcher.fetch(params);
		} catch(Exception e) {
			throw new CAIssuersFetcherException(e.getMessage(), e);
		}
	}
}

package com.tordafen.cert.validator.cert.fetcher;

/**
 * It represents a CAIssuers fetcher that is able to download the issuers 
 * certificates contained in a CAIssuers URI.
 */
public interface CAIssuersFetcher {

	/**
	 * Checks if this fetcher can process the given CAIssuers URI.
	 * @param uri The CAIssuers URI.
	 * @return true if this fetcher is able to download the CAIssuers.
	 */
	boolean canProcessURI(String uri);

	/**
	 * Checks if this fetcher can download the CAIssuers and also get the 
	 * last modified timestamp.
	 * @param uri The CAIssuers URI.
	 * @return true if this fetcher is able to download the CAIssuers and get 
	 * also the last modified timestamp.
	 */
	boolean canProcessLastModified(String uri);

	/**
	 * Gets the timestamp of the CAIssuers last modification.
	 * @param uri The CAIssuers URI.
	 * @return the CAIssuers last modification date timestamp.
	 * @throws CAIssuersFetcherException Thrown if there is a fetcher error.
	 */
	long getLastModified(String uri) throws CAIssuersFetcherException;

	/**
	 * Gets the content length of the CAIssuers data.
	 * @param uri The CAIssuers URI.
	 * @return the CAIssuers content length.
	 * @throws CAIssuersFetcherException Thrown if there is a fetcher error.
	 */
	long getContentLength(String uri) throws CAIssuersFetcherException;

	/**
	 * Downloads the CA Issuers.
	 * @param caIssuersFetcherParameters The fetcher parameters.
	 * @return the fetcher result.
	 * @throws CAIssuersFetcherException Thrown if there is a fetcher error.
	 */
	CAIssuersFetcherResult getCAIssuers(
			CAIssuersFetcherParameters caIssuersFetcherParameters)
			throws CAIssuersFetcherException;

}

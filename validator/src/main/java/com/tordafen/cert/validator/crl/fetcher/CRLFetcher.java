package com.tordafen.cert.validator.crl.fetcher;

/**
 * It represents a CRL fetcher that is able to download the CRL of a
 * distribution point URI.
 */
public interface CRLFetcher {

	/**
	 * Checks if this fetcher can process the given CRL URI.
	 * @param uri The CRL URI.
	 * @return true if this fetcher is able to download the CRL.
	 */
	boolean canProcessURI(String uri);

	/**
	 * Checks if this fetcher can download the CRL and also get the
	 * last modified timestamp.
	 * @param uri The CRL URI.
	 * @return true if this fetcher is able to download the CRL and get
	 * also the last modified timestamp.
	 */
	boolean canProcessLastModified(String uri);

	/**
	 * Gets the timestamp of the CRL last modification.
	 * @param uri The CRL URI.
	 * @return the CRL last modification date timestamp.
	 * @throws CRLFetcherException Thrown if there is a fetcher error.
	 */
	long getLastModified(String uri) throws CRLFetcherException;

	/**
	 * Gets the content length of the CRL data.
	 * @param uri The CRL URI.
	 * @return the CRL content length.
	 * @throws CRLFetcherException Thrown if there is a fetcher error.
	 */
	long getContentLength(String uri) throws CRLFetcherException;

	/**
	 * Downloads the CRL.
	 * @param crlFetcherParameters The fetcher parameters.
	 * @return the fetcher result.
	 * @throws CRLFetcherException Thrown if there is a fetcher error.
	 */
	CRLFetcherResult getCRL(CRLFetcherParameters crlFetcherParameters) throws CRLFetcherException;

}

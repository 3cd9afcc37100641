/*
 * Implements the CRLFetcher interface over HTTP by delegating every call to one CRLDataFetcherHTTP
 * created in the constructor. The three throwing methods wrap whatever the delegate throws in a
 * CRLFetcherException that keeps the message and cause, so callers only ever see the interface's
 * exception type. The no-argument constructor falls back to default RuntimeNetworkParameters.
 */
package com.tordafen.cert.validator.crl.fetcher;

import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;

/**
 * <p>
 * HTTP CRL fetcher
 * </p>
 */
public class CRLFetcherHTTP implements CRLFetcher {

  /**
   * Set once in the constructor and never reassigned; the network parameters are held by this
   * delegate, not by this class.
   */
  private CRLDataFetcherHTTP fetcher;

  public CRLFetcherHTTP() {
    this(new RuntimeNetworkParameters());
  }

  public CRLFetcherHTTP(RuntimeNetworkParameters networkParameters) {
    fetcher = new CRLDataFetcherHTTP(networkParameters);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tordafen.cert.validator.crl.fetcher.CRLFetcher#canProcessLastModified(java.lang.String)
   */
  @Override
  public boolean canProcessLastModified(String uri) {
    return fetcher.canProcessLastModified(uri);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tordafen.cert.validator.crl.fetcher.CRLFetcher#canProcessURI(java.lang.String)
   */
  @Override
  public boolean canProcessURI(String uri) {
    return fetcher.canProcessURI(uri);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tordafen.cert.validator.crl.fetcher.CRLFetcher#getLastModified(java.lang.String)
   */
  @Override
  public long getLastModified(String uri) throws CRLFetcherException {
    // Catching Exception also turns unchecked failures from the delegate into CRLFetcherException.
    try {
      return fetcher.getLastModified(uri);
    } catch (Exception e) {
      throw new CRLFetcherException(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tordafen.cert.validator.crl.fetcher.CRLFetcher#getContentLength(java.lang.String)
   */
  @Override
  public long getContentLength(String uri) throws CRLFetcherException {
    try {
      return fetcher.getContentLength(uri);
    } catch (Exception e) {
      throw new CRLFetcherException(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tordafen.cert.validator.crl.fetcher.CRLFetcher#getCRL(com.tordafen.cert.validator.crl.fetcher.CRLFetcherParameters)
   */
  @Override
  public CRLFetcherResult getCRL(CRLFetcherParameters params) throws CRLFetcherException {
    // The parameters are passed to the delegate unchanged; the result it returns is handed back as
    // is.
    try {
      return fetcher.fetch(params);
    } catch (Exception e) {
      throw new CRLFetcherException(e.getMessage(), e);
    }
  }
}

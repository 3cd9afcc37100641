package com.tordafen.cert.validator.crl.fetcher;

import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherParameters;

/**
 * <p>
 * CRL parameters for a fetcher
 * </p>
 */
public class CRLFetcherParameters extends PKIDataFetcherParameters {

  /**
   * Adds nothing to the base parameters. It only gives CRL fetchers their own type.
   */
  public CRLFetcherParameters(String uri) {
    super(uri);
  }
}

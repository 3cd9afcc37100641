/*
 * Supplies the two CRL-specific hooks of the generic HTTP fetcher base: readData parses a response
 * stream into an X509CRL, and newResultInstance wraps that CRL together with the URL it came from.
 */
package com.tordafen.cert.validator.crl.fetcher;

import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherHTTP;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;
import com.tordafen.fileutils.cert.X509CRLLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509CRL;

/**
 * <p>
 * HTTP CRL fetcher
 * </p>
 */
class CRLDataFetcherHTTP extends PKIDataFetcherHTTP<X509CRL, CRLFetcherResult> {

  public CRLDataFetcherHTTP() {
    super();
  }
  
  public CRLDataFetcherHTTP(RuntimeNetworkParameters networkParameters) {
    super(networkParameters);
  }

  @Override
  protected X509CRL readData(InputStream input, String provider) throws IOException {
    // Any loader failure, checked or runtime, is rethrown as an IOException so it fits the
    // declared throws clause, and the original is kept as the cause.
    try {
      return X509CRLLoader.load(input, provider);
    } catch (Exception exception) {
      throw new IOException(exception.getMessage(), exception);
    }
  }

  @Override
  protected CRLFetcherResult newResultInstance(String url, X509CRL responseObject) {
    return new CRLFetcherResult(url, responseObject);
  }
}

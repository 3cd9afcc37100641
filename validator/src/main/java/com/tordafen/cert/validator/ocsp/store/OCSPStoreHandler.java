/*
 * Operation applied to a store's responses picked by a selector, returning the affected responses.
 */
package com.tordafen.cert.validator.ocsp.store;

import java.util.Collection;

public interface OCSPStoreHandler {
  public Collection<OCSPRespInfo> handle(OCSPStore ocspStore, OCSPRespSelector ocspRespSelector)
      throws OCSPStoreException;
}

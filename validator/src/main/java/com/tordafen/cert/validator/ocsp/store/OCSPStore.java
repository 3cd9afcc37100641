/*
 * Storage contract for OCSP responses, offering lookup through an optional selector, adding and
 * removing single responses, clearing and counting.
 */
package com.tordafen.cert.validator.ocsp.store;

import java.util.Collection;

import org.bouncycastle.cert.ocsp.OCSPResp;

public interface OCSPStore {
  public Collection<OCSPRespInfo> getResponses(OCSPRespSelector ocspRespSelector) throws OCSPStoreException;

  public OCSPRespInfo addResponse(OCSPResp ocspResp) throws OCSPStoreException;

  public boolean removeResponse(OCSPRespInfo ocspRespInfo) throws OCSPStoreException;

  public int clear() throws OCSPStoreException;

  public int size() throws OCSPStoreException;
}

/*
 * Describes one stored OCSP response by identifier and digest, and supplies the parsed response on
 * request.
 */
package com.tordafen.cert.validator.ocsp.store;

import org.bouncycastle.cert.ocsp.OCSPResp;

public interface OCSPRespInfo {
    public String getIdentifier();

    public String getDigestAlgorithmOID();

    public byte[] getDigestValue();

    public OCSPResp getOCSPResp() throws OCSPStoreException;
}

package com.tordafen.cert.validator.ocsp;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Class responsible for obtaining an OCSP response from OCSP responder by sending an OCSP request.
 *
 */
public interface OCSPRequestor {
    
    /**
     * Gets the OCSP response based on the OCSP request.
     * @param ocspRequest the request to be sent (required)
     * @param responderLocation the location of the OCSP responder (required)
     * @return 
     *      OCSPResp getOCSPResponse object or null if it is not possible to get an OCSP response
     * @exception OCSPException if the location is empty or the network connection failed
     */
    OCSPResp getOCSPResponse(OCSPReq ocspRequest, String responderLocation) throws OCSPException;

}

package com.tordafen.cert.validator.ocsp;

import com.tordafen.commons.net.HttpURLConnectionUtils;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Class responsible for obtaining an OCSP response from OCSP responder by sending an OCSP request via a POST HTTP request.
 *
 */
public class OCSPRequestorHTTP implements OCSPRequestor {

    private RuntimeNetworkParameters networkParameters;

    public OCSPRequestorHTTP() {
        // Uses default network parameters when none are supplied.
        this(new RuntimeNetworkParameters());
    }

    public OCSPRequestorHTTP(RuntimeNetworkParameters networkParameters) {
        this.networkParameters = networkParameters;
    }

    /**
     * Gets the OCSP response based on the OCSP request.
     * @param ocspRequest the request to be sent (required)
     * @param responderLocation the location of the OCSP responder (required)
     * @return 
     *      the OCSP response sent by the responder
     * @exception OCSPException if the location is empty or the network connection failed
     */
    @Override
    public OCSPResp getOCSPResponse(OCSPReq ocspRequest, String responderLocation) throws OCSPException {
        // Only null is rejected here. An empty or malformed string fails in the URI parsing below
        // and is wrapped as OCSPException.
        if(responderLocation == null) {
            throw new OCSPException("OCSP responder's location is empty");
        }

        HttpURLConnection connection = null;

        try {
            // Parsing through URI checks the syntax first. A relative URI makes toURL throw
            // IllegalArgumentException, which is also wrapped.
            URL url = new URI(responderLocation).toURL();

            connection = HttpURLConnectionUtils.openPOSTConnection(url, networkParameters);

            // Get the ocsp request in bytes array.
            byte[] encodedOCSPRequest = ocspRequest.getEncoded();

            // Set the specified Content-Type and Accept headers for the OCSP protocol.
            connection.setRequestProperty("Accept", "application/ocsp-response");
            // Responders expect these OCSP media types, and a request sent with another
            // Content-Type can be rejected.
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            // The length must match the encoded bytes exactly; for example, a 120-byte request
            // sends Content-Length 120.
            connection.setRequestProperty("Content-Length", Integer.toString(encodedOCSPRequest.length));

            // Send POST request.
            connection.connect();
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            dos.write(encodedOCSPRequest);
            dos.flush();
            // Closing flushes the buffer and ends the request body before the response code is
            // read.
            dos.close();

            // Get the ocsp response: an InputStream is opened on the OCSP server.
            int statusCode = connection.getResponseCode();
            // Any status other than 200 is treated as an error before the body is parsed.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new OCSPException("HTTP error " + statusCode + " - "
                        + connection.getResponseMessage());
            }

            // If the content is not a stream, the cast fails. That failure, like an unparsable
            // body, surfaces as OCSPException.
            InputStream is = (InputStream) connection.getContent();
            OCSPResp ocspResp = new OCSPResp(is);
            is.close();

            return ocspResp;
        } catch (OCSPException exception) {
            // Rethrown as is, so its message is not wrapped a second time by the general handler
            // below.
            throw exception;
        } catch (Exception exception) {
            throw new OCSPException(exception.getMessage(), exception);
        } finally {
            // Runs on success and on failure, so the connection is always handed back for closing.
            HttpURLConnectionUtils.close(connection);
        }
    }

}

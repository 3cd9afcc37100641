package com.tordafen.cert.validator.utils.fetcher;

import com.tordafen.commons.algorithm.LP7AlgoUtils;
import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;
import com.tordafen.commons.net.HttpURLConnectionUtils;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;
import com.tordafen.commons.utils.LPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Utils to download remote resources from HTTP URI.
 * 
 */
public abstract class PKIDataFetcherHTTP<D, R extends PKIDataFetcherResult<D>> {
      /**
       * Logger.
       */
      private static final LPLogger logger = LPLogger.getLogger(PKIDataFetcherHTTP.class);
      
      /**
       * Network parameters.
       */
      private RuntimeNetworkParameters networkParameters;
      
      /**
       * Create a HTTP utils with default network parameters.
       */
      protected PKIDataFetcherHTTP() {
            this(new RuntimeNetworkParameters());
      }
      
      /**
       * Create a HTTP utils with the specified network parameters.
       * 
       * @param networkParameters The network parameters to use.
       */
      protected PKIDataFetcherHTTP(RuntimeNetworkParameters networkParameters) {
            this.networkParameters = networkParameters;
      }
      
      /**
       * Test if it is possible to check the Last-Modified attribute for the specified URI.
       * This method indicate de capability of HTTP utils to use the {@link #getLastModified(String)} method.
       *  
       * @param uri The resource location as string.
       * @return true if the Last-Modified attribute can be accessed for that URI, false else.
       */
      public boolean canProcessLastModified(String uri) {
            // Uses the same scheme test as canProcessURI, because the HEAD request goes through
            // the same HTTP connection utilities.
            return canProcessURI(uri);
      }
      
      /**
       * Test if it is possible to download the remote resource located by the specified URI.
       * This method indicate de capability of HTTP utils to use the {@link #fetch(PKIDataFetcherParameters)} method.
       * 
       * @param uri The URI to check as string.
       * @return true if the remote resource can be downloaded, false else.
       */
      public boolean canProcessURI(String uri) {
            // Rejecting null here lets checkURIProcessable report a null URI as an IOException.
            if (uri == null) return false;
                        
            return uri.toLowerCase().startsWith("http");
      }
      
      /**
       * Get the Last-Modified attribute of a remote resource.
       * 
       * @param uri The resource location as string.
       * @return The Last-Modified date of the resource.
       * @throws IOException If an error occurs.
       */
      public long getLastModified(String uri) throws IOException {
            checkURIProcessable(uri);

            HttpURLConnection connection = null;
            
            try {
                  logger.debug("Trying to get the Last-Modified of " + uri);
                  
                  URL url = new URI(uri).toURL();
                  
                  // Open a HEAD connection on the url
                  connection = HttpURLConnectionUtils.openHEADConnection(url, networkParameters);
                  
                  // Follow any redirection and get the ultimate HTTP connection
                  connection = HttpURLConnectionUtils.followRedirect(connection, networkParameters);
                                    
                  // HttpURLConnection returns 0 when the Last-Modified header is absent, otherwise
                  // milliseconds since the epoch.
                  return connection.getLastModified();                  
            } catch (Exception e) {
                  // Any failure, including a malformed URI or a runtime exception, is rethrown as
                  // IOException with the original as its cause.
                  throw new IOException("Error when getting the last modified date", e);
            } finally {
                  // Runs on success and failure; connection is still null if the URI failed to
                  // parse.
                  HttpURLConnectionUtils.close(connection);
            }
      }
      
      /**
       * Get the Content-Length of a remote resource.
       * This method does not download the give URL data, it simply get the content length which a HTTP HEAD request.
       * 
       * @param uri The resource location as string.
       * @return The Content-Length of the resource.
       * @throws IOException If an error occurs.
       */
      public long getContentLength(String uri) throws IOException {
            checkURIProcessable(uri);

            HttpURLConnection connection = null;
            
            try {
                  logger.debug("Trying to get the Content-Length of " + uri);
                  
                  URL url = new URI(uri).toURL();
                  
                  // Open a HEAD connection on the url
                  connection = HttpURLConnectionUtils.openHEADConnection(url, networkParameters);
                  
                  // Follow any redirection and get the ultimate HTTP connection
                  connection = HttpURLConnectionUtils.followRedirect(connection, networkParameters);
                                    
                  // HttpURLConnection returns -1 when the length is unknown or larger than
                  // Integer.MAX_VALUE, so the widening to long never yields values above that
                  // limit.
                  return connection.getContentLength();                  
            } catch (Exception e) {
                  throw new IOException("Error when getting the content size", e);
            } finally {
                  HttpURLConnectionUtils.close(connection);
            }
      }
            
      /**
       * Download the content from the specified remote URI.
       * During the download process, a message digest can be computed on the downloaded content to check the downloaded content integrity.
       * 
       * @param params The parameters to use when downloading the remote content.
       * 
       * @return The download result, or null if the remote content is not modified.
       * 
       * @throws IOException If an error occurs.
       */
      public R fetch(PKIDataFetcherParameters params) throws IOException {
            // params must not be null; an exception here is raised before the try block and is not
            // wrapped.
            String uri = params.getURI();

            checkURIProcessable(uri);

            HttpURLConnection connection = null;
            
            try {
                  logger.debug("Trying to get content from HTTP " + uri);
                  
                  URL url = new URI(uri).toURL();
                  
                  // Open a GET connection on the url
                  connection = HttpURLConnectionUtils.openGETConnection(url, networkParameters);

                  // Set the if-modified-since parameter
                  long lastModified = 0;
                  
                  Date remoteLastModified = params.getLastModified();
                  
                  if (remoteLastModified != null) {
                        lastModified = remoteLastModified.getTime();
                        
                        // Request headers can only be set before the connection is made, so this
                        // must stay ahead of the redirect handling and the response code read.
                        connection.setIfModifiedSince(lastModified);
                  }
                  
                  // Follow any redirection and get the ultimate HTTP connection
                  connection = HttpURLConnectionUtils.followRedirect(connection, networkParameters);
                  
                  // Get the response code
                  int responseCode = connection.getResponseCode();
                  
                  // Return null if the connection is not modified (server side)
                  long ifModifiedSince = lastModified;
                  // From here lastModified holds the server's date, or 0 without a header, and is
                  // what the result carries.
                  lastModified = connection.getLastModified();
                  
                  // Only a caller-supplied date enables the not-modified shortcuts; without one a
                  // 304 falls through and fails the 200 check. A date equal to the epoch counts as
                  // no date.
                  if (ifModifiedSince != 0) {
                        // An equal timestamp counts as unchanged even on a 200 response. HTTP
                        // dates have whole-second precision, so a caller date of 1000500 ms never
                        // equals a header of 1000000 ms, and the content is downloaded again.
                        if (ifModifiedSince == lastModified) {
                              logger.debug("Remote content not modified");
                              
                              return null;
                        }
                        
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                              logger.debug("Remote content not modified");
                              
                              return null;
                        }
                  }
                  
                  // The response must be 200 to indicate that we can download information
                  if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP error " + responseCode + " - " + connection.getResponseMessage());
                  }                     
                  
                  logger.debug("Downloading new content from " + connection.getURL().toString() + "...");

                  // Get input stream on the connection
                  InputStream input = null;
                  
                  // Message digest
                  MessageDigest messageDigest = null;
                  
                  // Use message digest or not
                  String digestAlgorithmOID = params.getDigestAlgorithmOID();
                  String provider = params.getProvider();
                  
                  // Without an OID no digest is computed and the result's digest fields stay null.
                  if (digestAlgorithmOID == null) {
                        // Simple input stream
                        input = connection.getInputStream();
                  } else {
                        // Input stream with computed message digest
                        String digestAlgName = LP7AlgoUtils.getAlgorithmNameFromOID(digestAlgorithmOID);
                        
                        // An unknown OID fails before any body is read; the exception is wrapped
                        // as IOException below.
                        if (digestAlgName == null) {
                              throw new NoSuchAlgorithmException("Digest algorithm OID \"" + digestAlgorithmOID+ "\" is not supported");
                        }
                        
                        messageDigest = LP7MessageDigestAlgorithm.getInstance(digestAlgName).createMessageDigest(provider);
                        // The digest is updated only as readData consumes the stream, so it covers
                        // exactly the bytes readData reads.
                        input = new DigestInputStream(connection.getInputStream(), messageDigest);
                  }

                  D data = readData(input, provider);
                  
                  // A null from readData means the content was not recognised, and no result is
                  // returned.
                  if (data == null) {
                        throw new IOException("The downloaded resource is unknown");
                  }
                  
                  // Create download result
                  R result = newResultInstance(uri, data);

                  // When the server sent no Last-Modified header this is the epoch, never null.
                  result.setLastModified(new Date(lastModified));
                  
                  // Set digest stuff if message digest is used
                  if (messageDigest != null) {
                        result.setDigestAlgorithmOID(digestAlgorithmOID);
                        // digest() must come after readData has consumed the stream; it also
                        // resets the digest.
                        result.setDigestValue(messageDigest.digest());
                  }
                  
                  logger.debug("Resource downloaded from HTTP with success");
                  
                  return result;
            } catch (Exception e) {
                  throw new IOException("Error when getting resource from " + uri, e);
            } finally {
                  HttpURLConnectionUtils.close(connection);
            }            
      }
      
      /**
       * Check if the specified URI is processable.
       * 
       * @param uri The URI to check.
       * 
       * @throws IOException If the URI cannot be processed.
       */
      private void checkURIProcessable(String uri) throws IOException {
            if (!canProcessURI(uri)) {
                  throw new IOException("Cannot process URI scheme: " + uri);
            }            
      }
      
      /**
       * Read and parse the target resource data.
       * 
       * @param input The target resource data as input stream.
       * @param provider Optional provider.
       * 
       * @return The parsed data.
       */
      protected abstract D readData(InputStream input, String provider) throws IOException;
      
      /**
       * Create a new result instance.
       * 
       * @param uri The target resource URI.
       * @param data The target resource data.
       * 
       * @return The new created result instance.
       */
      protected abstract R newResultInstance(String uri, D data);
}

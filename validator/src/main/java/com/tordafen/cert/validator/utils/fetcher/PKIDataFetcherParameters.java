package com.tordafen.cert.validator.utils.fetcher;

import java.util.Date;

/**
 * Parameters used to download and parse a remote resource.
 *
 */
public class PKIDataFetcherParameters {
      /**
       * The URI of the remote resource to download.
       */
      private String uri;
      
      /**
       * The digest algorithm OID.
       * Set it to enable message digest computation on the data downloaded.
       */
      private String digestAlgorithmOID;
      
      /**
       * The algorithms provider to used.
       */
      private String provider;
      
      /**
       * The current last modified date. 
       */
      private Date lastModified;
      
      /**
       * Create new parameters.
       * 
       * @param uri The URI of the remote resource.
       */
      public PKIDataFetcherParameters(String uri) {
            // The URI is not checked here; a null or non-HTTP URI is rejected only when fetch
            // runs.
            this.uri = uri;
      }

      /**
       * Get the URI of the remote resource.
       * 
       * @return The URI of the remote resource.
       */
      public String getURI() {
            return uri;
      }
      
      /**
       * Get the digest algorithm OID.
       * 
       * @return The digest algorithm OID.
       */
      public String getDigestAlgorithmOID() {
            // Null means no digest is computed during the download.
            return digestAlgorithmOID;
      }
      
      /**
       * Set the digest algorithm OID.
       * 
       * @param digestAlgorithmOID The digest algorithm OID.
       */
      public void setDigestAlgorithmOID(String digestAlgorithmOID) {
            this.digestAlgorithmOID = digestAlgorithmOID;
      }

      /**
       * Get the Java algorithm provider to use.
       * 
       * @return The Java algorithm provider to use.
       */
      public String getProvider() {
            return provider;
      }

      /**
       * Set the algorithm provider to use.
       * 
       * @param provider The algorithm provider to use.
       */
      public void setProvider(String provider) {
            this.provider = provider;
      }
      
      /**
       * Get the current last modified date.
       * 
       * @return The current last modified date.
       */
      public Date getLastModified() {
            // Null means no If-Modified-Since header is sent and the content is always downloaded.
            if (lastModified == null) {
                  return null;
            }
            
            // Returns a copy so callers cannot change the stored date.
            return (Date) lastModified.clone();
      }

      /**
       * Set the current last modified date.
       * 
       * @param lastModified The current last modified date.
       */
      public void setLastModified(Date lastModified) {
            if (lastModified == null) {
                  this.lastModified = null;
            } else {
                  // Stores a copy so later changes to the caller's Date do not affect these
                  // parameters.
                  this.lastModified = (Date) lastModified.clone();
            }
      }
}

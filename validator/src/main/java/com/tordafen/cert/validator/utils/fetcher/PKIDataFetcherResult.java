package com.tordafen.cert.validator.utils.fetcher;

import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.util.Date;

/**
 * Object that contains all information gathered by a download and a parsing of an remote resource through a given URI.
 *
 */
public class PKIDataFetcherResult<D> {
      /**
       * The remote resource URI.
       */
      private String uri;
      
      /**
       * The data downloaded and parsed.
       */
      private D data;
      
      /**
       * The computed data digest algorithm OID.
       */
      private String digestAlgorithmOID;
      
      /**
       * The computed data digest value.
       */
      private byte[] digestValue;
      
      /**
       * Resource modification date.
       */
      private Date lastModified;

      /**
       * Create a new download result instance.
       * 
       * @param uri The remote URI used to download the data.
       * @param data The data downloaded.
       */
      public PKIDataFetcherResult(String uri, D data) {
            // Neither argument is checked; fetch only builds a result after readData has returned
            // non-null data.
            this.uri = uri;
            this.data = data;
      } 

      /**
       * Get the data downloaded and parsed.
       * 
       * @return the data downloaded and parsed.
       */
      public D getData() {
            return data;
      }
      
      /**
       * Get the URI used to download and parse the remote data.
       * 
       * @return The URI used to download and parse the remote data.
       */
      public String getURI() {
            return uri;
      }
      
      /**
       * Get the digest algorithm OID used to compute the digest value.
       * 
       * @return The digest algorithm OID used to compute the digest value.
       */
      public String getDigestAlgorithmOID() {
            return digestAlgorithmOID;
      }
      
      /**
       * Set the digest algorithm OID used to compute the digest value.
       * 
       * @param digestAlgorithmOID The digest algorithm OID used to compute the digest value.
       */
      public void setDigestAlgorithmOID(String digestAlgorithmOID) {
            this.digestAlgorithmOID = digestAlgorithmOID;
      }

      /**
       * Get the computed data digest value.
       * 
       * @return The computed data digest value.
       */
      public byte[] getDigestValue() {
            // The array is returned as stored, not copied, so changes made by the caller alter
            // this result.
            return digestValue;
      }
      
      /**
       * Set the computed data digest value.
       * 
       * @param digestValue The computed data digest value.
       */
      public void setDigestValue(byte[] digestValue) {
            this.digestValue = digestValue;
      }
      
      /**
       * Get the resource last modification date.
       * 
       * @return The resource last modification date.
       */
      public Date getLastModified() {
            // Returned as stored, without the copy PKIDataFetcherParameters makes. For results
            // built by fetch, a missing Last-Modified header shows up as the epoch.
            return lastModified;
      }
      
      /**
       * Set the resource last modification date.
       * 
       * @param lastModified The resource last modification date.
       */
      public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
      }

      @Override
      public String toString() {
            StringBuilder sb = new StringBuilder();
            
            // Labels are padded to a width of 21 characters so the values line up in one column.
            sb.append("                URI: " + uri);
            
            // Optional lines appear only when their field is set; each starts with a newline, so
            // the text never ends with one.
            if (digestAlgorithmOID != null) {
                  sb.append("\n");
                  sb.append("   Digest algorithm: " + digestAlgorithmOID);                  
            }
            
            if (digestValue != null) {
                  sb.append("\n");
                  // The digest bytes are shown hex-encoded.
                  sb.append("       Digest value: " + BinaryCodecs.HEX.encode(digestValue));
            }
            
            if (lastModified != null) {
                  sb.append("\n");
                  // Date.toString formats in the JVM default time zone.
                  sb.append("      Last modified: " + lastModified);
            }
            
            return sb.toString();
      }
}

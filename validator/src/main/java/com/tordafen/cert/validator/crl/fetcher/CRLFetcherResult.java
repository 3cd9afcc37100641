/*
 * Holds a fetched CRL with its source URI plus the inherited digest and last-modified fields, and
 * formats them as labelled lines for logging. getCRL is a typed name for the inherited getData.
 * toString always prints the URI, prints CRL details only when a CRL is present, and adds each
 * optional field only when it is set.
 */
package com.tordafen.cert.validator.crl.fetcher;

import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherResult;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.security.cert.X509CRL;

/**
 * <p>
 * CRL fetcher result
 * </p>
 */
public class CRLFetcherResult extends PKIDataFetcherResult<X509CRL> {

  private static final LPLogger logger = LPLogger.getLogger(CRLFetcherResult.class);

  /**
   * <p>
   * Constructor
   * </p>
   * 
   * @param uri The CRL URI
   * @param crl The fetched CRL
   */
  public CRLFetcherResult(String uri, X509CRL crl) {
    super(uri, crl);
  }

  /**
   * <p>
   * Returns the CRL
   * </p>
   * 
   * @return the CRL
   */
  public X509CRL getCRL() {
    return getData();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Labels are left-padded so the colons line up across lines.
    sb.append("                URI: " + getURI());

    X509CRL crl = getCRL();
    if (crl != null) {
      sb.append("\n");
      sb.append("         CRL issuer: " + crl.getIssuerX500Principal());
      // Reading the CRL number can fail; the error is logged at warn level and shown in the text,
      // so toString does not throw for it.
      try {
        sb.append("\n");
        sb.append("         CRL number: " + ASN1Utils.getCRLNumber(crl));
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
        sb.append("\n");
        sb.append("         CRL number: error (" + e.getMessage() + ")");
      }
      sb.append("\n");
      sb.append("        This Update: " + crl.getThisUpdate());
      sb.append("\n");
      sb.append("        Next Update: " + crl.getNextUpdate());
    }

    if (getDigestAlgorithmOID() != null) {
      sb.append("\n");
      sb.append("   Digest algorithm: " + getDigestAlgorithmOID());
    }

    if (getDigestValue() != null) {
      sb.append("\n");
      // The digest bytes are shown hex-encoded.
      sb.append("       Digest value: " + BinaryCodecs.HEX.encode(getDigestValue()));
    }

    if (getLastModified() != null) {
      sb.append("\n");
      sb.append("      Last modified: " + getLastModified());
    }

    return sb.toString();
  }
}

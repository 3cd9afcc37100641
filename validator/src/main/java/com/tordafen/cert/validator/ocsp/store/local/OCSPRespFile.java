/*
 * Index entry for one stored OCSP response, holding its digest, the derived upper-case hex
 * identifier and the backing file. The parsed response is either given at construction, as when a
 * response has just been added, or read from the file on first access and then kept. Equality
 * compares digests when both entries use the same algorithm, and otherwise compares the encoded
 * responses.
 */
package com.tordafen.cert.validator.ocsp.store.local;

import com.tordafen.cert.validator.ocsp.store.OCSPRespInfo;
import com.tordafen.cert.validator.ocsp.store.OCSPStoreException;
import com.tordafen.commons.algorithm.LP7AlgoUtils;
import com.tordafen.commons.cert.SecurityUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.FileUtilities;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPRespFile implements OCSPRespInfo {
  private static final LPLogger logger = LPLogger.getLogger(OCSPRespFile.class);

  static {
    SecurityUtils.installBCProviderIfNeeded();
  }

  private String identifier;
  private String digestAlgorithmOID;
  private byte[] digestValue;

  private File file;

  private OCSPResp ocspResp;
  /**
   * When true, getOCSPResp rehashes the file content and rejects it if the digest differs from
   * digestValue.
   */
  private boolean verifyDigest;

  public OCSPRespFile(String digestAlgorithmOID, byte[] digestValue, File file) {
    this(digestAlgorithmOID, digestValue, file, null);
  }

  public OCSPRespFile(String digestAlgorithmOID, byte[] digestValue, File file, OCSPResp ocspResp) {
    this.digestAlgorithmOID = digestAlgorithmOID;
    this.digestValue = digestValue;
    this.file = file;

    this.ocspResp = ocspResp;
    this.verifyDigest = false;

    // The identifier depends only on the digest bytes, e.g. bytes 0x0a 0xff give "0AFF".
    this.identifier = generateIdentifier(digestValue);
  }

  public File getFile() {
    return file;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getDigestAlgorithmOID() {
    return digestAlgorithmOID;
  }

  public byte[] getDigestValue() {
    return digestValue;
  }

  public OCSPResp getOCSPResp() throws OCSPStoreException {
    // The response is lazily read from the file on first access
    if (ocspResp == null) {
      try {
        if (verifyDigest) {
          String digestAlgName = LP7AlgoUtils.getAlgorithmNameFromOID(digestAlgorithmOID);

          MessageDigest messageDigest = MessageDigest.getInstance(digestAlgName);

          // A mismatch is raised as an IOException and wrapped as an OCSPStoreException below.
          if (!MessageDigest.isEqual(digestValue, messageDigest.digest(FileUtilities.readCompleteFile(file)))) {
            throw new IOException("Verification of the OCSP response digest failed");
          }
        }

        // A read or parse failure leaves ocspResp null, so the next call tries the file again.
        ocspResp = new OCSPResp(FileUtilities.readCompleteFile(file));
      } catch (Exception exception) {
        throw new OCSPStoreException("Cannot get OCSP response from the file " + file.getAbsolutePath(), exception);
      }
    }

    return ocspResp;
  }

  /**
   * Hashes the response's encoding, so entries equal by digest or by encoding hash alike. An
   * unreadable response hashes as the upper-case hex of its digest.
   */
  public int hashCode() {
    try {
      return Arrays.hashCode(getOCSPResp().getEncoded());
    } catch (Exception exception) {
      return identifier.hashCode();
    }
  }

  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }

    if (!(other instanceof OCSPRespFile)) {
      return false;
    }

    OCSPRespFile otherResp = (OCSPRespFile) other;

    // Same algorithm: equality rests on the digest bytes alone, without loading either response.
    if (otherResp.getDigestAlgorithmOID().equals(digestAlgorithmOID)) {
      return Arrays.equals(otherResp.getDigestValue(), digestValue);
    }

    try {
      // Different algorithms: both responses may be loaded from disk, and any load failure makes
      // the entries unequal.
      return Arrays.equals(otherResp.getOCSPResp().getEncoded(), getOCSPResp().getEncoded());
    } catch (Exception exception) {
      logger.warn(exception.getMessage(), exception);

      return false;
    }
  }

  private String generateIdentifier(byte[] digestValue) {
    return BinaryCodecs.HEX.encode(digestValue).toUpperCase();
  }
}

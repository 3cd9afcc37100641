/*
 * Filters stored OCSP responses by responder ID and, if a digest is set, by a digest of the
 * encoded response. Callers first register accepted responder names or key hashes and may call
 * setDigest. match then parses the response, looks up its responder ID in the set for that ID's
 * kind, and compares digests last. Digest instances are cached per algorithm OID so match can hash
 * encodings without creating new ones.
 */
package com.tordafen.cert.validator.ocsp.store;

import com.tordafen.cert.validator.ocsp.OCSPValidatorUtils;
import com.tordafen.commons.algorithm.LP7AlgoUtils;
import com.tordafen.commons.algorithm.SecurityServiceFactory;
import com.tordafen.commons.utils.LPLogger;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;

public class OCSPRespSelector {
  private static final LPLogger logger = LPLogger.getLogger(OCSPRespSelector.class);

  /**
   * Cache keyed by digest algorithm OID, filled by setDigest so that match always finds an
   * instance for the current OID.
   */
  private HashMap<String, MessageDigest> messageDigests = new HashMap<String, MessageDigest>();

  private String digestAlgOID;
  private byte[] digestValue;

  /**
   * Accepted responder IDs; while a set is empty, match rejects every response whose ID is of that
   * kind.
   */
  private Collection<X500Principal> responderIDByNames = new HashSet<X500Principal>();
  /**
   * Key hashes are wrapped in ByteBuffer so that set lookups compare array content, not array
   * identity.
   */
  private Collection<ByteBuffer> responderIDByKeys = new HashSet<ByteBuffer>();

  public void setDigest(String digestAlgOID, byte[] digestValue) throws GeneralSecurityException {
    // A null OID or value turns digest filtering off, so match then decides on responder ID alone.
    if (digestAlgOID == null || digestValue == null) {
      this.digestAlgOID = null;
      this.digestValue = null;
      return;
    }

    String digestAlgName = LP7AlgoUtils.getAlgorithmNameFromOID(digestAlgOID);

    if (digestAlgName == null) {
      throw new NoSuchAlgorithmException("Digest algorithm " + digestAlgOID + " is not supported");
    }

    if (!messageDigests.containsKey(digestAlgOID)) {
      messageDigests.put(digestAlgOID, SecurityServiceFactory.createMessageDigest(digestAlgName));
    }

    this.digestAlgOID = digestAlgOID;
    this.digestValue = digestValue;
  }

  public void addResponseID(X500Principal byName) {
    if (byName != null) {
      responderIDByNames.add(byName);
    }
  }

  public void addResponseID(String byName) {
    if (byName != null) {
      responderIDByNames.add(new X500Principal(byName));
    }
  }

  public void addResponderID(byte[] byKey) {
    if (byKey != null) {
      responderIDByKeys.add(ByteBuffer.wrap(byKey));
    }
  }

  public boolean match(OCSPRespInfo ocspRespInfo) {
    try {
      OCSPResp ocspResp = ocspRespInfo.getOCSPResp();

      if (ocspResp == null) {
        return false;
      }

      BasicOCSPResp basicOCSPResp = OCSPValidatorUtils.getBasicOCSPResp(ocspResp);

      RespID respID = basicOCSPResp.getResponderId();

      // The cast expects the responder ID's primitive form to be tagged; any other form throws,
      // and the catch below turns that into no match.
      ASN1TaggedObject responderId = (ASN1TaggedObject) respID.toASN1Primitive().toASN1Primitive();

      // Tag 2 is a responder ID by key hash, otherwise it is by name
      if (responderId.getTagNo() == 2) {
        ASN1OctetString byKey = ASN1OctetString.getInstance(responderId, true);

        if (!responderIDByKeys.contains(ByteBuffer.wrap(byKey.getOctets()))) {
          return false;
        }
      } else {
        // X500Principal equality compares canonical names, so a name added as a string can match
        // this one built from its encoding.
        X500Principal byName = new X500Principal(X500Name.getInstance(responderId, true).getEncoded());

        if (!responderIDByNames.contains(byName)) {
          return false;
        }
      }

      if (digestAlgOID == null || digestValue == null) {
        return true;
      }

      byte[] ocspRespInfoDigestValue;

      // With the same algorithm the info's precomputed digest is reused; otherwise the encoding is
      // hashed again, e.g. a selector set to SHA-256 against an info holding a 20-byte SHA-1 value
      // hashes the response to 32 bytes before comparing.
      if (digestAlgOID.equals(ocspRespInfo.getDigestAlgorithmOID())) {
        ocspRespInfoDigestValue = ocspRespInfo.getDigestValue();
      }
      else {
        MessageDigest messageDigest = messageDigests.get(digestAlgOID);

        // Discards any input left in the shared cached instance by an earlier use.
        messageDigest.reset();

        ocspRespInfoDigestValue = messageDigest.digest(ocspResp.getEncoded());
      }

      if (Arrays.equals(digestValue, ocspRespInfoDigestValue)) {
        return true;
      }

      return false;
    } catch (Exception exception) {
      // Any failure, including a null info or an unparsable response, counts as no match.
      logger.error("Cannot match OCSP response with the selector", exception);

      return false;
    }
  }
}

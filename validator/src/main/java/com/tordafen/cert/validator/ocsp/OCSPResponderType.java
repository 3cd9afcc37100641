package com.tordafen.cert.validator.ocsp;

/**
 * The kinds of OCSP responder (RFC 6960 section 4.2.2.2).
 */
public enum OCSPResponderType {
    /** The responder is the issuer of the checked certificate. */
    INTEGRATED_RESPONDER,
    /** The responder certificate is issued by the issuer of the checked certificate for OCSP signing. */
    DESIGNATED_RESPONDER,
    /** The responder certificate chains up to a locally trusted responder CA. */
    LOCALLY_TRUSTED_RESPONDER
}

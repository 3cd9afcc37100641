package com.tordafen.cert.validator.crl;

/**
 * Tells which downloaded revocation data (CRLs, OCSP responses) is added to the store for
 * downloaded data.
 */
public enum AddDownloadedRevocationDataToStoreType {
    /** Every downloaded item, before it is verified. */
    ALL,
    /** Only the items that passed verification. */
    ONLY_VERIFIED
}

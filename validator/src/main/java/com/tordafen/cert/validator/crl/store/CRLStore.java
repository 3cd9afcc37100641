package com.tordafen.cert.validator.crl.store;

import com.tordafen.cert.validator.crl.ReasonsMask;

import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Backend for CRLs.
 */
public interface CRLStore {
    public Collection<CRLInfo> getCRLs(CRLInfoSelector crlInfoSelector) throws CRLStoreException;

    /**
     * Adds a CRL of the distribution point with the given URIs and returns its entry.
     */
    public CRLInfo addCRL(boolean archived, ReasonsMask reasons, List<String> uris, X509CRL crl, Date lastModified)
            throws CRLStoreException;
}

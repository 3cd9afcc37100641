package com.tordafen.cert.validator.crl.store;

import com.tordafen.cert.validator.crl.ReasonsMask;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

/**
 * A CRL kept in a CRL store, with what the store knows of it.
 */
public interface CRLInfo {
    public String getIssuer();

    public BigInteger getNumber();

    public Date getThisUpdate();

    public Date getNextUpdate();

    public Long getSize();

    public String getDigestAlgorithmOID();

    public byte[] getDigestValue();

    public boolean isArchived();

    public List<String> getDistributionPointURIs();

    /**
     * May be null when the entry names no reasons.
     */
    public ReasonsMask getReasons();

    /**
     * May read and decode the CRL, so this can fail long after the entry was listed.
     */
    public X509CRL getCRL(String cryptoProvider) throws CRLStoreException;
}

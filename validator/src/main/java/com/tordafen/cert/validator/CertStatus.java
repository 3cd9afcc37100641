package com.tordafen.cert.validator;

import java.util.Date;

/** Wrapper class for certificate status. */
public class CertStatus {

    /**
     * Any status value other than these two counts as revoked.
     */
    public static final int UNREVOKED = 11;
    public static final int UNDETERMINED = 12;

    private int status;
    /**
     * Stays null unless setRevocationDate is called; no constructor sets it.
     */
    private Date revocationDate;

    /**
     * Creates an object with unrevoked status.
     */
    public CertStatus() {
        this.status = UNREVOKED;
    }

    /**
     * Creates an object with given status.
     * 
     * @param certStatus
     */
    public CertStatus(int certStatus) {
        this.status = certStatus;
    }

    public boolean isRevoked() {
        // Revoked is the fallback, so a status of 0 or any unknown code reads as revoked.
        return !isUnrevoked() && !isUndetermined();
    }

    public boolean isUnrevoked() {
        return this.status == UNREVOKED;
    }

    public boolean isUndetermined() {
        return this.status == UNDETERMINED;
    }

    /**
     * Gets the revocation date.
     * 
     * @return the revocation date.
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * Sets the revocation date.
     * 
     * @param revocationDate
     */
    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * Returns the certificate status.
     * 
     * @return the certificate status.
     */
    public int getCertStatus() {
        return status;
    }

    /**
     * Sets the certificate status.
     * 
     * @param certStatus
     */
    public void setCertStatus(int certStatus) {
        this.status = certStatus;
    }
}

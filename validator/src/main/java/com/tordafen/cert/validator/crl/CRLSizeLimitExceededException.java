/*
 * Keeps the limit breach as data, with the measured size, the permitted size, the URI and the
 * distribution point stored beside the message for callers to read back.
 */
package com.tordafen.cert.validator.crl;

/**
 * Thrown when a CRL to be downloaded is larger than the size permitted.
 */
public class CRLSizeLimitExceededException extends Exception {

    private static final long serialVersionUID = 2893167431640398217L;

    private final long actualSize;
    private final long permittedSize;
    private final String uri;
    /**
     * Marked transient because CRLDistributionPoint is not Serializable, so after deserialization
     * this field is null and getDistributionPoint returns null.
     */
    private final transient CRLDistributionPoint distributionPoint;

    public CRLSizeLimitExceededException(String message, long actualSize, long permittedSize, String uri,
            CRLDistributionPoint distributionPoint) {
        super(message);
        this.actualSize = actualSize;
        this.permittedSize = permittedSize;
        this.uri = uri;
        this.distributionPoint = distributionPoint;
    }

    public long getActualSize() {
        return actualSize;
    }

    public long getPermittedSize() {
        return permittedSize;
    }

    public String getURI() {
        return uri;
    }

    public CRLDistributionPoint getDistributionPoint() {
        return distributionPoint;
    }
}

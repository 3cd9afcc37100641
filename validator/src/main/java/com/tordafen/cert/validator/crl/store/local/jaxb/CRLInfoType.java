package com.tordafen.cert.validator.crl.store.local.jaxb;

import com.tordafen.cert.validator.crl.ReasonsMask;
import com.tordafen.cert.validator.crl.store.CRLInfo;
import com.tordafen.cert.validator.crl.store.CRLStoreException;
import com.tordafen.fileutils.cert.X509CRLLoader;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Information about a CRL.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLInfoType", propOrder = {
        "issuer",
        "number",
        "thisUpdate",
        "nextUpdate",
        "filePath",
        "size",
        "distributionPoint",
        "digestAlgorithmOID",
        "digestValue"
})
public class CRLInfoType implements CRLInfo {

    // Element order in the document follows propOrder; archived is written as an attribute, and
    // crl is never written.
    @XmlElement(name = "Issuer", required = true)
    protected String issuer;
    @XmlElement(name = "Number", required = true)
    protected BigInteger number;
    @XmlElement(name = "ThisUpdate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected Date thisUpdate;
    @XmlElement(name = "NextUpdate", required = false)
    @XmlSchemaType(name = "dateTime")
    protected Date nextUpdate;
    @XmlElement(name = "FilePath", required = true)
    protected String filePath;
    @XmlElement(name = "DistributionPoint", required = true)
    protected CRLDistributionPointType distributionPoint;

    // The XML element is FileSize while the property is size; renaming either changes the document
    // format.
    @XmlElement(name = "FileSize", required = true)
    protected Long size;
    @XmlElement(name = "DigestAlgorithmOID", required = false)
    protected String digestAlgorithmOID;
    // JAXB writes a byte array as base64 text in the document.
    @XmlElement(name = "DigestValue", required = false)
    protected byte[] digestValue;
    // A primitive cannot be absent, so a document without the Archived attribute reads as false.
    @XmlAttribute(name = "Archived", required = true)
    protected boolean archived;
    // This is a cache of the parsed CRL and is never stored in XML. After unmarshalling it is null
    // until getCRL loads it from filePath.
    @XmlTransient
    protected X509CRL crl;

    /**
     * Gets the issuer of the CRL.
     *
     */
    @Override
    public String getIssuer() {
        return issuer;
    }

    /**
     * Sets the issuer of the CRL.
     *
     */
    public void setIssuer(String value) {
        this.issuer = value;
    }

    /**
     * Gets the number of the CRL.
     *
     */
    @Override
    public BigInteger getNumber() {
        return number;
    }

    /**
     * Sets the number of the CRL.
     *
     *
     */
    public void setNumber(BigInteger value) {
        this.number = value;
    }

    /**
     * Gets the dateTime of the CRL defined in the This Update field.
     *
     */
    @Override
    public Date getThisUpdate() {
        return thisUpdate;
    }

    /**
     * Sets the dateTime of the CRL defined in the This Update field.
     *
     */
    public void setThisUpdate(Date value) {
        this.thisUpdate = value;
    }

    /**
     * Gets the dateTime of the CRL defined in the Next Update field.
     *
     */
    @Override
    public Date getNextUpdate() {
        return nextUpdate;
    }

    /**
     * Sets the dateTime of the CRL defined in the Next Update field.
     *
     */
    public void setNextUpdate(Date value) {
        this.nextUpdate = value;
    }

    /**
     * Gets the filePath of the CRL.
     *
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the filePath of the CRL.
     *
     */
    public void setFilePath(String value) {
        this.filePath = value;
    }

    /**
     * Gets the distribution Point of the CRL.
     */
    public CRLDistributionPointType getDistributionPoint() {
        return distributionPoint;
    }

    /**
     * Sets the distribution Point of the CRL.
     *
     */
    public void setDistributionPoint(CRLDistributionPointType value) {
        this.distributionPoint = value;
    }

    /**
     * Gets the file size of the CRL.
     *
     */
    @Override
    public Long getSize() {
        return size;
    }

    /**
     * Sets the file size of the CRL.
     *
     */
    public void setSize(Long value) {
        this.size = value;
    }

    /**
     * Gets the CRL digest's AlgorithmOID.
     *
     */
    @Override
    public String getDigestAlgorithmOID() {
        return digestAlgorithmOID;
    }

    /**
     * Sets the CRL digest's AlgorithmOID.
     *
     */
    public void setDigestAlgorithmOID(String value) {
        this.digestAlgorithmOID = value;
    }

    /**
     * Gets the CRL digest's value.
     *
     */
    @Override
    public byte[] getDigestValue() {
        return digestValue;
    }

    /**
     * Sets the CRL digest's value.
     *
     */
    public void setDigestValue(byte[] value) {
        this.digestValue = value;
    }

    /**
     * Gets the archived attribute: is the CRL archived ?
     *
     */
    @Override
    public boolean isArchived() {
        return archived;
    }

    /**
     * Sets the archived attribute: is the CRL archived ?
     *
     */
    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    // With no distribution point this returns a new empty list, never null. Otherwise it returns
    // the point's live list, so changes affect this object.
    @Override
    public List<String> getDistributionPointURIs() {
        if (distributionPoint == null) {
            return new ArrayList<>();
        }

        return distributionPoint.getURIs();
    }

    // Null when the distribution point or its Reasons value is absent, so callers must handle
    // null.
    @Override
    public ReasonsMask getReasons() {
        if (distributionPoint == null) {
            return null;
        }

        Integer dpReasons = distributionPoint.getReasons();

        // A new ReasonsMask is built from the stored integer on every call.
        return dpReasons == null ? null : new ReasonsMask(dpReasons);
    }

    /**
     * Sets the CRL.
     */
    public void setCRL(X509CRL crl) {
        // While this is non-null, getCRL returns it and never reads filePath. setCRL(null) makes
        // the next getCRL reload from the file.
        this.crl = crl;
    }

    /**
     * Gets the CRL.
     * @throws CRLStoreException  if there is error while loading the crl file
     */
    @Override
    public synchronized X509CRL getCRL(String cryptoProvider) throws CRLStoreException {
        // Synchronized so that concurrent first calls load the file once and share the same cached
        // instance.
        if (crl == null) { // Load the CRL if necessary.

            // Load the CRL if it is not already in cache and set it in cache
            try {
                // cryptoProvider only matters on the first load; later calls return the cached CRL
                // whatever provider they pass. A null filePath makes new File throw, which is
                // wrapped below.
                crl = X509CRLLoader.load(new File(filePath), cryptoProvider);
            } catch (Exception e) {
                // Every failure, including runtime ones, reaches callers as CRLStoreException. crl
                // stays null, so the next call tries the load again.
                throw new CRLStoreException(e.getMessage(), e);
            }
        }

        return crl;
    }

}

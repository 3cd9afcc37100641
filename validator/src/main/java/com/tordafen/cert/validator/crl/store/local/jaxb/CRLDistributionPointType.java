package com.tordafen.cert.validator.crl.store.local.jaxb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Distribution point of a CRL.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLDistributionPointType", propOrder = {
        "lastChecked",
        "lastModified",
        "reasons",
        "uriList"
})
public class CRLDistributionPointType {

    // With field access, JAXB reads and writes these fields directly; the getters and setters are
    // not used during marshalling or unmarshalling.
    @XmlElement(name = "LastChecked")
    @XmlSchemaType(name = "dateTime")
    protected Date lastChecked;
    @XmlElement(name = "LastModified")
    @XmlSchemaType(name = "dateTime")
    protected Date lastModified;
    // Optional element, so null means no Reasons value was set; CRLInfoType.getReasons then
    // returns null instead of a mask.
    @XmlElement(name = "Reasons", required = false)
    protected Integer reasons;
    // The field can still be null, for example on a freshly built object or after setURIs(null);
    // getURIs covers that case.
    @XmlElement(name = "URI", required = true)
    private List<String> uriList;

    /**
     * Gets the value of the lastChecked property.
     *
     * @return
     *     possible object is
     *     {@link Date }
     *
     */
    public Date getLastChecked() {
        return lastChecked;
    }

    /**
     * Sets the value of the lastChecked property.
     *
     * @param value
     *     allowed object is
     *     {@link Date }
     *
     */
    public void setLastChecked(Date value) {
        lastChecked = value;
    }

    /**
     * Gets the value of the lastModified property.
     *
     * @return
     *     possible object is
     *     {@link Date }
     *
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Sets the value of the lastModified property.
     *
     * @param value
     *     allowed object is
     *     {@link Date }
     *
     */
    public void setLastModified(Date value) {
        lastModified = value;
    }

    /**
     * Gets the value of the reasons property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getReasons() {
        return reasons;
    }

    /**
     * Sets the value of the reasons property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setReasons(Integer value) {
        reasons = value;
    }

    /**
     * Gets the URI list of a CRL distribution point.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getURIs().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getURIs() {
        // Created on first access so callers can always add to the returned list; after
        // setURIs(null) the next call installs a fresh empty list.
        if (uriList == null) {
            uriList = new ArrayList<>();
        }
        return this.uriList;
    }

    /**
     * Sets the URI list of the distribution point.
     *
     * @param value
     *     allowed object is
     *     {@link List } of {@link String }
     *
     */
    public void setURIs(List<String> value) {
        // Keeps the caller's list by reference, so later changes to it show through getURIs and in
        // marshalled output.
        uriList = value;
    }

}

package com.tordafen.cert.validator.crl.store.local.jaxb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The local CRL store XML document
 */
@XmlRootElement(name = "CRLLocalStore")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLLocalStoreType", propOrder = {
        "crlInfos"
})
public class CRLLocalStoreType {

    // Each CRLInfo element becomes one entry, in document order, and that order is kept when
    // writing back.
    @XmlElement(name = "CRLInfo", required = true)
    protected List<CRLInfoType> crlInfos;

    /**
     * Gets the list of CRLInfos.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the CRLInfo property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCRLInfos().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CRLInfoType }
     *
     */
    public List<CRLInfoType> getCRLInfos() {
        // Created on first access so an empty store never hands back null and callers can add
        // directly to the result.
        if (crlInfos == null) {
            crlInfos = new ArrayList<>();
        }
        return this.crlInfos;
    }

}

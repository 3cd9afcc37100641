/*
 * Registry that JAXB consults to create the CRL local store classes and to wrap a store object as
 * the root element under the schema namespace that package-info also declares.
 */
package com.tordafen.cert.validator.crl.store.local.jaxb;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Shared name for the root element; it must match the namespace in the element declaration
     * below.
     */
    private static final QName crlLocalStoreQName = new QName("http://www.lex-persona.fr/schema/CRLLocalStoreDescriptor/v1.0#", "CRLLocalStore");

    public CRLDistributionPointType createCRLDistributionPointType() {
        return new CRLDistributionPointType();
    }

    public CRLLocalStoreType createCRLLocalStoreType() {
        return new CRLLocalStoreType();
    }

    public CRLInfoType createCRLInfoType() {
        return new CRLInfoType();
    }

    @XmlElementDecl(namespace = "http://www.lex-persona.fr/schema/CRLLocalStoreDescriptor/v1.0#", name = "CRLLocalStore")
    public JAXBElement<CRLLocalStoreType> createCRLLocalStore(CRLLocalStoreType value) {
        // The null scope makes the wrapped store a global element.
        return new JAXBElement<>(crlLocalStoreQName, CRLLocalStoreType.class, null, value);
    }

}

/**
 * Binds these store classes to one schema namespace and requires qualified element names in the
 * XML.
 */
@XmlSchema(namespace = "http://www.lex-persona.fr/schema/CRLLocalStoreDescriptor/v1.0#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tordafen.cert.validator.crl.store.local.jaxb;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;

/*
 * Shows that the JDK PKIX validator rejects a signer with a critical extension it does not
 * process, and accepts it once either UncheckExtensionCertPathChecker is added as a path checker.
 */
package com.tordafen.cert.retriever;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.cert.validator.TestPKI;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;

class UncheckExtensionCertPathCheckerTest {

    /** Both copies of the checker, the retriever's and the validator's. */
    @Test
    void jdkValidatorAcceptsAnUnknownCriticalExtension() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Root CA", caKeys).build();
        // The extension is marked critical and carries an arbitrary UTF-8 value, so no standard
        // checker handles it.
        X509Certificate signer = TestPKI.cert("CN=Signer", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .extension(new ASN1ObjectIdentifier("1.2.3.4"), true, new DERUTF8String("x")).build();
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(signer));
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
        // With revocation off, no CRL or OCSP source is needed, and the only failure left is the
        // unhandled critical extension.
        params.setRevocationEnabled(false);
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");

        assertThrows(CertPathValidatorException.class, () -> validator.validate(path, params));
        // setCertPathCheckers replaces the whole list, so each of the two validations below runs
        // with only one of the checkers.
        params.setCertPathCheckers(Collections.singletonList(new UncheckExtensionCertPathChecker()));
        validator.validate(path, params);
        params.setCertPathCheckers(Collections.singletonList(
                new com.tordafen.cert.validator.utils.UncheckExtensionCertPathChecker()));
        validator.validate(path, params);
    }
}

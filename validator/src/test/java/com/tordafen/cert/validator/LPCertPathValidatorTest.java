/*
 * Tests LPCertPathValidator with one self-signed root as the only trust anchor, set up once for
 * all tests. Bouncy Castle's PKIXExtendedParameters are built from JDK PKIXParameters with
 * revocation checking off. The test expects a good path to validate without a provider name. It
 * also expects a bad path, checked with provider BC, to fail with an LPCertPathValidatorException
 * that reports the offending certificate.
 */
package com.tordafen.cert.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.commons.cert.SecurityUtils;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.jcajce.PKIXExtendedParameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LPCertPathValidatorTest {

    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static TrustAnchor anchor;
    private static PKIXExtendedParameters params;

    @BeforeAll
    static void pki() throws Exception {
        // The BC provider must be registered before the tests pass the name "BC" to the validator.
        SecurityUtils.installBCProviderIfNeeded();
        rootKeys = TestPKI.keyPair();
        root = TestPKI.ca("CN=Root", rootKeys).build();
        anchor = new TrustAnchor(root, null);
        PKIXParameters pkix = new PKIXParameters(Collections.singleton(anchor));
        // Revocation is off because these paths come with no CRLs.
        pkix.setRevocationEnabled(false);
        params = new PKIXExtendedParameters.Builder(pkix).build();
    }

    private static CertPath path(X509Certificate... certs) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs));
    }

    /**
     * Validates with provider BC and returns the certificate reported by the
     * LPCertPathValidatorException that must be thrown.
     */
    private static X509Certificate failing(CertPath path) {
        return assertThrows(LPCertPathValidatorException.class,
                () -> new LPCertPathValidator().validate(path, anchor, params, "BC")).getCertificate();
    }

    @Test
    void validatesAGoodPathAndNamesTheFailingCertificateOfABadOne() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.cert("CN=CA", caKeys).ca().issuer(root, rootKeys.getPrivate()).build();
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate()).build();
        CertPath good = path(target, ca);

        // No provider: the PKIX validator must still take Bouncy Castle's parameters
        LPCertPathValidatorResult result = new LPCertPathValidator().validate(good, anchor, params, null);
        // The result keeps the same CertPath object that was validated.
        assertSame(good, result.getCertPath());
        assertEquals(root, result.getValidatorResult().getTrustAnchor().getTrustedCert());

        // forged names ca as its issuer but is signed with a fresh, unrelated key, so its
        // signature fails and forged is the certificate reported.
        X509Certificate forged = TestPKI.cert("CN=Forged", TestPKI.keyPair())
                .issuer(ca, TestPKI.keyPair().getPrivate()).build();
        assertEquals(forged, failing(path(forged, ca)));

        // Same name and key as ca, so the target's signature still verifies, but it expired
        // yesterday. The CA's expiry is what fails, and expiredCa is reported.
        X509Certificate expiredCa = TestPKI.cert("CN=CA", caKeys).ca().issuer(root, rootKeys.getPrivate())
                .validity(TestPKI.daysFromNow(-30), TestPKI.daysFromNow(-1)).build();
        assertEquals(expiredCa, failing(path(target, expiredCa)));
    }
}

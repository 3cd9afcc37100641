/*
 * Checks that LPCertPathCollectionCleaner keeps only the paths valid at a given date, using the BC
 * provider, and throws the last validation failure when none is valid. Each path is a single
 * signer under one long-lived CA, and the paths differ only in the signer's validity window.
 */
package com.tordafen.cert.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathValidatorException;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.commons.cert.SecurityUtils;

import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LPCertPathCollectionCleanerTest {

    @Test
    void pathsValidAtTheDateAreKeptAndTheLastFailureIsThrownWhenNoneIs() throws Exception {
        // The cleaner is asked for the BC provider, so the provider is installed first.
        SecurityUtils.installBCProviderIfNeeded();
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Root CA", caKeys).validity(TestPKI.daysFromNow(-60), TestPKI.daysFromNow(3650))
                .build();
        LPCertPath current = path(ca, caKeys, TestPKI.daysFromNow(-1), TestPKI.daysFromNow(365));
        LPCertPath expired = path(ca, caKeys, TestPKI.daysFromNow(-30), TestPKI.daysFromNow(-2));
        LPCertPath expiredToo = path(ca, caKeys, TestPKI.daysFromNow(-30), TestPKI.daysFromNow(-3));
        LPCertPathCollectionCleaner cleaner = new LPCertPathCollectionCleaner();

        // Today only current is valid. Ten days ago current had not yet started, while expired
        // (ending two days ago) and expiredToo (ending three days ago) were both valid, so both
        // come back in input order.
        assertEquals(Arrays.asList(current), cleaner.cleanLPCertPaths(Arrays.asList(expired, current), new Date(), "BC"));
        assertEquals(Arrays.asList(expired, expiredToo),
                cleaner.cleanLPCertPaths(Arrays.asList(current, expired, expiredToo), TestPKI.daysFromNow(-10), "BC"));

        LPCertPathValidatorException e = assertThrows(LPCertPathValidatorException.class,
                () -> cleaner.cleanLPCertPaths(Arrays.asList(expired, expiredToo), new Date(), "BC"));
        // Both paths fail today; the exception names expiredToo's signer, the last one tried, so
        // each later failure replaces the earlier one.
        assertSame(expiredToo.getCertPath().getCertificates().get(0), e.getCertificate());
    }

    private static LPCertPath path(X509Certificate ca, KeyPair caKeys, Date notBefore, Date notAfter) throws Exception {
        List<X509Certificate> certs = Arrays.asList(TestPKI.cert("CN=Signer", TestPKI.keyPair())
                .issuer(ca, caKeys.getPrivate()).validity(notBefore, notAfter).build());
        return new LPCertPath(CertificateFactory.getInstance("X.509").generateCertPath(certs), new TrustAnchor(ca, null));
    }
}

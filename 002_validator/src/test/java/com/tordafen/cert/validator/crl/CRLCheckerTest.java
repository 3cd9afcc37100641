package com.tordafen.cert.validator.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.TestPKI;

import java.security.KeyPair;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class CRLCheckerTest {

    @Test
    void certificateExpiredBeforeTheVerificationTimeIsRejectedWithItsBundleMessage() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Root CA", caKeys).build();
        X509Certificate expired = TestPKI.cert("CN=Expired", TestPKI.keyPair())
                .issuer(ca, caKeys.getPrivate())
                .validity(TestPKI.daysFromNow(-30), TestPKI.daysFromNow(-1)).build();

        CRLChecker checker = new CRLChecker(new CRLCheckerParameters());
        CRLCheckerException e = assertThrows(CRLCheckerException.class, () -> checker.check(
                Arrays.asList(expired), 0, new TrustAnchor(ca, null), RevocationDataSourceMask.LOCAL_AND_REMOTE));

        assertEquals(227, e.getErrorCode());
        assertEquals(ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization")
                .getString("CRLChecker.certExpiredBeforeVerificationTime.text"), e.getMessage());
    }
}

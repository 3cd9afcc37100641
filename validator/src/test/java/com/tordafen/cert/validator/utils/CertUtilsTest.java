/*
 * Checks that CertUtils.getValidationDate under the chain validity model returns the target's
 * dateOfCertGen extension value, not the current date passed in.
 */
package com.tordafen.cert.validator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordafen.cert.validator.TestPKI;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.jcajce.PKIXExtendedParameters;
import org.junit.jupiter.api.Test;

class CertUtilsTest {

    @Test
    void underTheChainModelTheEndEntityDateOfCertGenComesBeforeItsNotBefore() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=CA", caKeys).build();
        // Milliseconds are dropped because the GeneralizedTime encoding keeps whole seconds;
        // 12:00:00.750 would decode as 12:00:00.000 and fail assertEquals.
        Date generated = new Date((TestPKI.daysFromNow(-5).getTime() / 1000) * 1000);
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .extension(ISISMTTObjectIdentifiers.id_isismtt_at_dateOfCertGen, false, new DERGeneralizedTime(generated))
                .build();

        assertEquals(generated, CertUtils.getValidationDate(new Date(),
                PKIXExtendedParameters.CHAIN_VALIDITY_MODEL, Arrays.asList(target, ca), 1));
    }
}

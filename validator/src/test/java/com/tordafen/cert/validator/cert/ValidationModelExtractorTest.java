/*
 * Checks that the validity-model extension selects the chain model only for its branch-"1" value.
 * It also checks that, under the chain model, the CA at index 1 of a target-to-CA path is checked
 * at its child's notBefore, while index 0 and the PKIX model both use the current time.
 */
package com.tordafen.cert.validator.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.utils.CertUtils;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.PKIXExtendedParameters;
import org.junit.jupiter.api.Test;

class ValidationModelExtractorTest {

    /**
     * The extension value is a sequence holding a sub-identifier of this same identifier; the test
     * compares branch "1" with branch "2".
     */
    private static final ASN1ObjectIdentifier VALIDITY_MODEL = new ASN1ObjectIdentifier("1.3.6.1.4.1.8301.3.5");

    @Test
    void theChainModelExtensionChecksACACertificateAtItsChildsNotBefore() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        X509Certificate ca = TestPKI.cert("CN=CA", caKeys).ca().issuer(root, rootKeys.getPrivate()).build();
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .validity(TestPKI.daysFromNow(-10), TestPKI.daysFromNow(10))
                .extension(VALIDITY_MODEL, false, new DERSequence(VALIDITY_MODEL.branch("1"))).build();
        X509Certificate shell = TestPKI.cert("CN=Shell", TestPKI.keyPair())
                .extension(VALIDITY_MODEL, false, new DERSequence(VALIDITY_MODEL.branch("2"))).build();

        // Only the target carries branch "1", so it alone maps to CHAIN.
        assertEquals(ValidationModel.CHAIN, ValidationModelExtractor.extract(target));
        // Branch "2" maps to PKIX, as does the CA, which has no such extension, so PKIX is the
        // result when the extension is absent.
        assertEquals(ValidationModel.PKIX, ValidationModelExtractor.extract(shell));
        assertEquals(ValidationModel.PKIX, ValidationModelExtractor.extract(ca));

        Date now = new Date();
        // Index 0 is the target and index 1 its issuing CA, so the path runs leaf first.
        List<X509Certificate> path = Arrays.asList(target, ca);
        // Under the chain model, index 1 is checked at the notBefore of the certificate below it,
        // here the target's, ten days before now.
        assertEquals(target.getNotBefore(), CertUtils.getValidationDate(now, PKIXExtendedParameters.CHAIN_VALIDITY_MODEL, path, 1));
        // Index 0 has no certificate below it, so the given time is returned unchanged.
        assertEquals(now, CertUtils.getValidationDate(now, PKIXExtendedParameters.CHAIN_VALIDITY_MODEL, path, 0));
        // The PKIX model ignores the path and always uses the given time.
        assertEquals(now, CertUtils.getValidationDate(now, PKIXExtendedParameters.PKIX_VALIDITY_MODEL, path, 1));
    }
}

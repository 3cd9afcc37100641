/*
 * Tests revocation checking of a two-certificate path: an end entity under a sub CA, under a
 * self-signed root. Each test plugs a CertPathRevocationChecker into the JDK PKIX validator. Every
 * checker config is CRL-based, with a collection cert store holding the root's CRL and one CRL of
 * the sub CA. The first test expects one unrevoked result per certificate, target first. The
 * second expects a revoked target to stop validation at index 0, with the revocation reason
 * carried in the cause, and a certificate that no config covers to fail at index 1.
 */
package com.tordafen.cert.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.crl.CRLChecker;
import com.tordafen.cert.validator.crl.CRLCheckerParameters;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CertPathRevocationCheckerTest {

    /**
     * Mask with only the local client source set; every config in these tests uses it.
     */
    private static final RevocationDataSourceMask LOCAL_CLIENT =
            new RevocationDataSourceMask(RevocationDataSource.LOCAL_CLIENT.value());

    private KeyPair subKeys;
    private X509Certificate sub;
    private X509Certificate ee;
    private TrustAnchor anchor;
    private CertPath certPath;
    private X509CRL rootCRL;

    /**
     * Runs before each test, so each one gets fresh keys and certificates. The sub CA key is kept
     * in a field because the tests sign their sub CA CRLs with it.
     */
    @BeforeEach
    void makePath() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        subKeys = TestPKI.keyPair();
        sub = TestPKI.ca("CN=Sub CA", subKeys).issuer(root, rootKeys.getPrivate()).build();
        ee = TestPKI.cert("CN=Signer", TestPKI.keyPair()).issuer(sub, subKeys.getPrivate()).build();
        anchor = new TrustAnchor(root, null);
        // The path lists the end entity first and leaves out the root, which takes part in
        // validation only as the trust anchor.
        certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ee, sub));
        // A root CRL that revokes nothing, shared by every config; it covers the sub CA
        // certificate, which the root issued.
        rootCRL = TestPKI.crl(root, rootKeys.getPrivate()).build();
    }

    /** A CRL checker config whose cert store holds the root CRL and the given CRL of the sub CA. */
    private RevocationCheckerConfig config(X509CRL subCRL, RevocationCheckerConfig.TargetCertificateType target)
            throws Exception {
        CRLCheckerParameters params = new CRLCheckerParameters();
        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(rootCRL, subCRL))));
        // The target type decides which certificates of the path this config applies to, as the
        // END_ENTITY case of the second test shows.
        return new RevocationCheckerConfig(new CRLChecker(params), LOCAL_CLIENT, target);
    }

    private void validate(CertPathRevocationChecker checker) throws Exception {
        PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(anchor));
        // JDK revocation checking is turned off, so only the added checker looks at revocation.
        pkixParams.setRevocationEnabled(false);
        pkixParams.addCertPathChecker(checker);
        // Throws CertPathValidatorException when the checker rejects a certificate; the tests read
        // its index and cause.
        CertPathValidator.getInstance("PKIX").validate(certPath, pkixParams);
    }

    @Test
    void revocationIsCheckedOnEveryCertificateAndListedTargetFirst() throws Exception {
        CertPathRevocationChecker checker = new CertPathRevocationChecker(certPath, anchor, Collections.singletonList(
                config(TestPKI.crl(sub, subKeys.getPrivate()).build(), RevocationCheckerConfig.TargetCertificateType.ALL)));

        validate(checker);

        List<RevocationCheckerResult> results = checker.getRevocationResultList();
        // One result for each certificate of the path; the root, being the anchor, gets none.
        assertEquals(2, results.size());
        // Results start with the target and then come to the sub CA.
        assertEquals(ee, results.get(0).getCertificate());
        assertEquals(sub, results.get(1).getCertificate());
        assertTrue(results.get(0).getCertStatus().isUnrevoked());
    }

    @Test
    void revokedCertificateStopsTheValidationAndUncheckedOneFailsIt() throws Exception {
        // The revocation date is a minute before now, so it is already in force at validation
        // time; the reason is keyCompromise.
        X509CRL revoking = TestPKI.crl(sub, subKeys.getPrivate())
                .revoke(ee, new Date(System.currentTimeMillis() - 60000), CRLReason.keyCompromise).build();
        X509CRL notRevoking = TestPKI.crl(sub, subKeys.getPrivate()).build();
        List<RevocationCheckerConfig> configs = new ArrayList<>();
        // The revoking config comes first, and validation is expected to stop on it even though
        // the next config would find no revocation.
        configs.add(config(revoking, RevocationCheckerConfig.TargetCertificateType.ALL));
        configs.add(config(notRevoking, RevocationCheckerConfig.TargetCertificateType.ALL));

        CertPathValidatorException e = assertThrows(CertPathValidatorException.class,
                () -> validate(new CertPathRevocationChecker(certPath, anchor, configs)));
        // Index 0 is the end entity, in the path's own order.
        assertEquals(0, e.getIndex());
        assertTrue(e.getCause() instanceof RevokedCertStatusException, String.valueOf(e.getCause()));
        // The reason code of the CRL entry is expected to reach the certificate status of the
        // result carried by the exception.
        assertEquals(CRLReason.keyCompromise,
                ((RevokedCertStatusException) e.getCause()).getRevocationCheckerResult().getCertStatus().getCertStatus());

        // no config applies to the sub CA
        e = assertThrows(CertPathValidatorException.class, () -> validate(new CertPathRevocationChecker(certPath,
                anchor, Collections.singletonList(config(notRevoking, RevocationCheckerConfig.TargetCertificateType.END_ENTITY)))));
        // Index 1 is the sub CA: a config for end entities only leaves it unchecked, and that is
        // expected to fail the validation.
        assertEquals(1, e.getIndex());
    }
}

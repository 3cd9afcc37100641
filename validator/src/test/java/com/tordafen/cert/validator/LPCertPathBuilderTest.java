/*
 * Tests LPCertPathBuilder and BasicCertPathBuilder on small PKIs made with TestPKI. Each test puts
 * candidate certificates in a collection cert store of LPCertPathBuilderParameters, builds from a
 * target and compares the certificate lists of the paths it gets back. The tests expect the path
 * to stop below the trust anchor and only one path by default. With setBuildAllCertPaths they
 * expect every path, the more recent issuer first. They also expect excluded certificates and
 * maxPathLength to prune paths. With setBuildCertPathsFromTrustAnchor they expect the chains above
 * a non-self-signed anchor, up to each self-signed root.
 */
package com.tordafen.cert.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.utils.BasicCertPathBuilder;
import com.tordafen.cert.validator.utils.BasicCertPathBuilderParameters;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LPCertPathBuilderTest {

    /**
     * Makes a CA certificate of dn signed by issuer, valid from notBeforeDays days from now
     * (negative means in the past) until 3000 days ahead. Different notBeforeDays values let tests
     * order issuers that are otherwise alike.
     */
    private static X509Certificate issued(String dn, KeyPair keys, X509Certificate issuer, KeyPair issuerKeys,
            int notBeforeDays) throws Exception {
        return TestPKI.cert(dn, keys).ca().issuer(issuer, issuerKeys.getPrivate())
                .validity(TestPKI.daysFromNow(notBeforeDays), TestPKI.daysFromNow(3000)).build();
    }

    private static LPCertPathBuilderParameters params(Set<TrustAnchor> anchors, X509Certificate... pool)
            throws Exception {
        // Anchors go to the constructor; every other candidate certificate is reachable only
        // through the store.
        LPCertPathBuilderParameters params = new LPCertPathBuilderParameters(anchors);
        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(pool))));
        return params;
    }

    /**
     * Casts the path's certificates to X509Certificate, keeping their order, so whole paths can be
     * compared with assertEquals.
     */
    private static List<X509Certificate> certs(CertPath path) {
        List<X509Certificate> certs = new ArrayList<>();
        path.getCertificates().forEach(c -> certs.add((X509Certificate) c));
        return certs;
    }

    private static List<LPCertPath> build(LPCertPathBuilderParameters params, X509Certificate target)
            throws Exception {
        // Passes null as the third argument and keeps only the built paths.
        return new LPCertPathBuilder().build(params, target, null).getCertPaths();
    }

    /**
     * Returns the error code of the LPCertPathBuilderException the build must throw, for
     * comparison with CERT_PATH_NOT_FOUND.
     */
    private static int notFound(LPCertPathBuilderParameters params, X509Certificate target) {
        return assertThrows(LPCertPathBuilderException.class, () -> build(params, target)).getErrorCode();
    }

    @Test
    void buildsThePathFromTheTargetToItsTrustAnchor() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        X509Certificate ca = issued("CN=CA", caKeys, root, rootKeys, -1);
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate()).build();
        TrustAnchor anchor = new TrustAnchor(root, null);

        LPCertPathBuilderParameters params = params(Collections.singleton(anchor), ca, target);
        // Building above the anchor is requested, but nothing is found there because the anchor is
        // self-signed.
        params.setBuildCertPathsFromTrustAnchor(true);
        List<LPCertPath> paths = build(params, target);
        assertEquals(1, paths.size());
        // The path holds the target and then the CA; the root is the anchor and is not in the
        // list.
        assertEquals(Arrays.asList(target, ca), certs(paths.get(0).getCertPath()));
        // assertSame: the builder hands back the very TrustAnchor object it was given.
        assertSame(anchor, paths.get(0).getTrustAnchor());
        // Nothing lies above a self-signed anchor.
        assertTrue(paths.get(0).getCertPathsFromTrustAnchor().isEmpty());

        BasicCertPathBuilderParameters basicParams = new BasicCertPathBuilderParameters(Collections.singleton(anchor));
        // BasicCertPathBuilder takes the intermediates as a list instead of a cert store, and the
        // target is not among them.
        basicParams.setIntermediateCertificates(Collections.singletonList(ca));
        paths = new BasicCertPathBuilder(basicParams).build(target).getCertPaths();
        assertEquals(Arrays.asList(target, ca), certs(paths.get(0).getCertPath()));

        X509Certificate otherRoot = TestPKI.ca("CN=Other Root", TestPKI.keyPair()).build();
        // With an unrelated root as the only anchor no path exists. The build is expected to fail
        // with CERT_PATH_NOT_FOUND, whose message is the certPathNotFound text of the
        // Internationalization bundle in the default locale.
        LPCertPathBuilderException e = assertThrows(LPCertPathBuilderException.class, () -> new BasicCertPathBuilder(
                new BasicCertPathBuilderParameters(Collections.singleton(new TrustAnchor(otherRoot, null)))).build(target));
        assertEquals(LPCertPathBuilderErrorCodes.CERT_PATH_NOT_FOUND, e.getErrorCode());
        assertEquals(ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization")
                .getString("LPCertPathBuilder.certPathNotFound.text"), e.getMessage());
    }

    @Test
    void buildsTheFirstOrAllPathsSortedMostRecentIssuerFirstAndLeavesOutExcludedCertificates() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        // The same CA key certified twice: two issuers of the target.
        X509Certificate oldCa = issued("CN=CA", caKeys, root, rootKeys, -20);
        // Both CA certificates carry caKeys, so the target's signature verifies under either.
        // newCa starts 2 days ago and oldCa 20 days ago, and the later start is expected to sort
        // first.
        X509Certificate newCa = issued("CN=CA", caKeys, root, rootKeys, -2);
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(newCa, caKeys.getPrivate()).build();
        // The root is in the store too, but a path never runs through a found anchor.
        LPCertPathBuilderParameters params = params(Collections.singleton(new TrustAnchor(root, null)),
                root, oldCa, newCa);

        // By default only the first path found is returned.
        assertEquals(1, build(params, target).size());

        params.setBuildAllCertPaths(true);
        List<LPCertPath> paths = build(params, target);
        // All paths means one through each of the two CA certificates.
        assertEquals(2, paths.size());
        // newCa, with the more recent notBefore, comes first and oldCa second.
        assertEquals(Arrays.asList(target, newCa), certs(paths.get(0).getCertPath()));
        assertEquals(Arrays.asList(target, oldCa), certs(paths.get(1).getCertPath()));

        // Excluding newCa leaves only the path through oldCa.
        params.setExcludedCerts(Collections.singleton(newCa));
        paths = build(params, target);
        assertEquals(1, paths.size());
        assertEquals(Arrays.asList(target, oldCa), certs(paths.get(0).getCertPath()));

        // With both issuers excluded no path is left, and the builder throws instead of returning
        // an empty list.
        params.setExcludedCerts(new HashSet<>(Arrays.asList(oldCa, newCa)));
        assertEquals(LPCertPathBuilderErrorCodes.CERT_PATH_NOT_FOUND, notFound(params, target));
    }

    @Test
    void maxPathLengthCountsTheCertificatesBelowTheAnchor() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair ca1Keys = TestPKI.keyPair();
        KeyPair ca2Keys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        X509Certificate ca1 = issued("CN=CA1", ca1Keys, root, rootKeys, -1);
        X509Certificate ca2 = issued("CN=CA2", ca2Keys, ca1, ca1Keys, -1);
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca2, ca2Keys.getPrivate()).build();
        // The chain is target, ca2, ca1, then the root anchor. Only ca1 and ca2 are in the store;
        // the target is handed to build directly.
        LPCertPathBuilderParameters params = params(Collections.singleton(new TrustAnchor(root, null)), ca1, ca2);

        // The path has two CA certificates below the anchor, ca2 and ca1. A limit of 1 is expected
        // to fail and a limit of 2 to succeed.
        params.setMaxPathLength(1);
        assertEquals(LPCertPathBuilderErrorCodes.CERT_PATH_NOT_FOUND, notFound(params, target));
        params.setMaxPathLength(2);
        assertEquals(Arrays.asList(target, ca2, ca1), certs(build(params, target).get(0).getCertPath()));
        // A limit of -1 is expected to remove the bound.
        params.setMaxPathLength(-1);
        assertEquals(1, build(params, target).size());
    }

    @Test
    void buildsTheChainsAboveANonSelfSignedAnchorUpToEachSelfSignedRoot() throws Exception {
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair otherKeys = TestPKI.keyPair();
        KeyPair anchorKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Root", rootKeys).build();
        X509Certificate otherRoot = TestPKI.ca("CN=Other Root", otherKeys).build();
        // The root key cross-certified by the other root.
        X509Certificate crossRoot = issued("CN=Root", rootKeys, otherRoot, otherKeys, -1);
        X509Certificate anchorCert = issued("CN=Anchor", anchorKeys, root, rootKeys, -1);
        X509Certificate target = TestPKI.cert("CN=Target", TestPKI.keyPair())
                .issuer(anchorCert, anchorKeys.getPrivate()).build();
        // The anchor is anchorCert, which is not self-signed; the certificates above it are only
        // in the store.
        LPCertPathBuilderParameters params = params(Collections.singleton(new TrustAnchor(anchorCert, null)),
                root, otherRoot, crossRoot);

        // By default no chains above the anchor are built.
        assertTrue(build(params, target).get(0).getCertPathsFromTrustAnchor().isEmpty());

        params.setBuildCertPathsFromTrustAnchor(true);
        List<CertPath> above = build(params, target).get(0).getCertPathsFromTrustAnchor();
        assertEquals(1, above.size());
        List<X509Certificate> first = certs(above.get(0));
        // Without buildAllCertPaths a single chain is returned, and the test accepts either route
        // because it does not fix which one is found first.
        assertTrue(first.equals(Arrays.asList(anchorCert, root))
                || first.equals(Arrays.asList(anchorCert, crossRoot, otherRoot)), first.toString());

        // With all paths on, both chains above the anchor are expected; they are compared as a set
        // because their order is not asserted.
        params.setBuildAllCertPaths(true);
        Set<List<X509Certificate>> all = new HashSet<>();
        for (CertPath path : build(params, target).get(0).getCertPathsFromTrustAnchor()) {
            all.add(certs(path));
        }
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList(anchorCert, root),
                Arrays.asList(anchorCert, crossRoot, otherRoot))), all);

        // Excluding root leaves only the route through crossRoot, and a limit of 1 cuts it short.
        // The expected chain is anchorCert then crossRoot, without otherRoot.
        params.setMaxPathLength(1);
        params.setExcludedCerts(Collections.singleton(root));
        above = build(params, target).get(0).getCertPathsFromTrustAnchor();
        assertEquals(1, above.size());
        assertEquals(Arrays.asList(anchorCert, crossRoot), certs(above.get(0)));
    }
}

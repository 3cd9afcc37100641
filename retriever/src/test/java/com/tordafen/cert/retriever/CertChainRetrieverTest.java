/*
 * Tests how CertChainRetriever picks a signer chain among built certificate paths, driven by SHA-1
 * trust points approved per provider class. A shared fixture builds one PKI in which the Policy CA
 * is certified by two roots, so a path ending at the Cross CA or Issuing CA anchor has two
 * continuations above it. Helpers build paths with the library builder, wrap them in collections
 * and flatten a path plus one continuation into a list. The tests cover self-signed input, cutting
 * at an approved root, the order in which trust points are matched, and the notifier and
 * per-provider memory when nothing matches.
 */
package com.tordafen.cert.retriever;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.retriever.notifier.IMissingCertChainNotifier;
import com.tordafen.cert.retriever.selector.CertPathCollection;
import com.tordafen.cert.retriever.selector.CertPathCollectionFactory;
import com.tordafen.cert.retriever.selector.CertificateAuthorityPolicy;
import com.tordafen.cert.retriever.selector.LPCertChain;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.commons.cert.DigestUtils;

import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertChainRetrieverTest {

    /** The provider class whose approved trust points are keyed "signerprovider". */
    static final class SignerProvider {
    }

    // Signer <- Issuing CA <- Cross CA (anchor, not self-signed) <- Policy CA (two cross-certificates) <- Root 1 / Root 2
    static X509Certificate signer, issuingCa, crossCa, policyCa1, policyCa2, root1, root2;
    /** [Signer, Issuing CA] under the Cross CA anchor, with the two paths above it. */
    static LPCertPath underCross;
    /** [Signer] under the Issuing CA anchor, with paths above it through the Cross CA. */
    static LPCertPath underIssuing;
    /** [Other signer] under its own root, sharing no certificate with the paths above. */
    static LPCertPath other;
    /** SHA-1 of no certificate here. */
    static final String NO_MATCH = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

    /**
     * Both Policy CA certificates share one subject and key pair but come from different roots, so
     * the Cross CA, signed with that key, chains up through either one; this yields the two
     * continuations. Neither the Cross CA nor the Issuing CA is self-signed, so each can serve as
     * a non-root anchor.
     */
    @BeforeAll
    static void buildPaths() throws Exception {
        KeyPair root1Keys = TestPKI.keyPair(), root2Keys = TestPKI.keyPair(), policyKeys = TestPKI.keyPair();
        KeyPair crossKeys = TestPKI.keyPair(), issuingKeys = TestPKI.keyPair();
        root1 = TestPKI.ca("CN=Root 1", root1Keys).build();
        root2 = TestPKI.ca("CN=Root 2", root2Keys).build();
        policyCa1 = TestPKI.ca("CN=Policy CA", policyKeys).issuer(root1, root1Keys.getPrivate()).build();
        policyCa2 = TestPKI.ca("CN=Policy CA", policyKeys).issuer(root2, root2Keys.getPrivate()).build();
        crossCa = TestPKI.ca("CN=Cross CA", crossKeys).issuer(policyCa1, policyKeys.getPrivate()).build();
        issuingCa = TestPKI.ca("CN=Issuing CA", issuingKeys).issuer(crossCa, crossKeys.getPrivate()).build();
        signer = TestPKI.cert("CN=Signer", TestPKI.keyPair()).issuer(issuingCa, issuingKeys.getPrivate()).build();

        // underCross uses the Cross CA as anchor with the Issuing CA supplied, and underIssuing
        // the reverse; the assertion pins the two-continuation shape that the later tests rely on.
        underCross = build(crossCa, issuingCa);
        underIssuing = build(issuingCa, crossCa);
        assertEquals(2, underCross.getCertPathsFromTrustAnchor().size());

        KeyPair otherKeys = TestPKI.keyPair();
        X509Certificate otherRoot = TestPKI.ca("CN=Other Root", otherKeys).build();
        X509Certificate otherSigner = TestPKI.cert("CN=Other Signer", TestPKI.keyPair())
                .issuer(otherRoot, otherKeys.getPrivate()).build();
        // other is assembled directly from its one certificate and its own root anchor rather than
        // through the builder.
        other = new LPCertPath(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(otherSigner)),
                new TrustAnchor(otherRoot, null));
    }

    /**
     * Builds every path from signer to the given anchor, plus the paths from that anchor up to a
     * root, using a store that holds the other CA, both Policy CA certificates and both roots.
     * Below the anchor the chain is unique, so exactly one LPCertPath is expected, carrying the
     * continuations above the anchor.
     */
    static LPCertPath build(X509Certificate anchor, X509Certificate other) throws Exception {
        LPCertPathBuilderParameters params = new LPCertPathBuilderParameters(
                Collections.singleton(new TrustAnchor(anchor, null)));
        params.setBuildAllCertPaths(true);
        params.setBuildCertPathsFromTrustAnchor(true);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                Arrays.asList(other, policyCa1, policyCa2, root1, root2))));
        List<LPCertPath> paths = new LPCertPathBuilder().build(params, signer, null).getCertPaths();
        assertEquals(1, paths.size());
        return paths.get(0);
    }

    static String sha1(X509Certificate cert) throws Exception {
        return DigestUtils.digestCertificateSHA1(cert);
    }

    /**
     * Each call builds a fresh map, so no approval state is shared between retrievers.
     */
    static CertChainRetriever retriever(boolean warnOnError, String... trustPoints) {
        Map<String, String[]> approved = new HashMap<>();
        approved.put("signerprovider", trustPoints);
        return new CertChainRetriever(approved, warnOnError);
    }

    static CertPathCollection collection(LPCertPath... paths) {
        return CertPathCollectionFactory.createFromLPCertPaths(Arrays.asList(paths));
    }

    /**
     * Continuations start at the anchor, so for example underCross with 0 gives signer, Issuing
     * CA, Cross CA, then the Policy CA and root of whichever continuation the builder listed
     * first.
     */
    static List<Certificate> chain(LPCertPath path, int above) {
        List<Certificate> certs = new ArrayList<>(path.getCertPath().getCertificates());
        certs.addAll(path.getCertPathsFromTrustAnchor().get(above).getCertificates());
        return certs;
    }

    /** Counts the notifications it gets. */
    static final class CountingNotifier implements IMissingCertChainNotifier {
        /**
         * Tests compare this count before and after calls to see whether the retriever notified.
         */
        int count;

        @Override
        public void notifyMissingCertificateChain(Class<?> providerClass, CertPathCollection certificatePaths) {
            count++;
        }
    }

    /**
     * The single self-signed root comes back as the whole chain even though the approved trust
     * point is the other root.
     */
    @Test
    void selfSignedCollectionGivesTheCertificateAlone() throws Exception {
        LPCertChain chain = retriever(true, sha1(root2)).retrieveSignerCertificatePath(SignerProvider.class,
                CertPathCollectionFactory.createFromAutoSigned(root1));

        assertArrayEquals(new X509Certificate[] { root1 }, chain.getCertificates());
        assertTrue(chain.isEndEntitySelfSigned());
    }

    /**
     * Approving Root 2 selects the continuation through policyCa2, and the returned path keeps
     * only that continuation.
     */
    @Test
    void crossCertifiedPathIsCutAtTheApprovedRootAboveTheAnchor() throws Exception {
        LPCertChain chain = retriever(true, sha1(root2)).retrieveSignerCertificatePath(SignerProvider.class,
                collection(underCross));

        assertEquals(Arrays.asList(signer, issuingCa, crossCa, policyCa2, root2), Arrays.asList(chain.getCertificates()));
        assertEquals(1, chain.getCertPath().getCertPathsFromTrustAnchor().size());
    }

    @Test
    void anchorAndUnderAnchorMatchersComeBeforeTheAboveAnchorMatcher() throws Exception {
        // The anchor and under-anchor matchers keep the whole path; the Cross CA, anchor here, also heads both
        // paths above it, so the anchor matcher has to come before the above-anchor one.
        for (String trustPoint : new String[] { sha1(crossCa), sha1(issuingCa).toUpperCase() }) {
            // The second trust point is uppercased, so matching of hex trust points ignores case.
            LPCertChain chain = retriever(true, trustPoint).retrieveSignerCertificatePath(SignerProvider.class,
                    collection(underCross));
            assertSame(underCross, chain.getCertPath());
            assertEquals(chain(underCross, 0), Arrays.asList(chain.getCertificates()));
        }

        // Under the Issuing CA anchor the Cross CA lies above the anchor only.
        LPCertChain above = retriever(true, sha1(crossCa)).retrieveSignerCertificatePath(SignerProvider.class,
                collection(underIssuing));
        // Matching above the anchor yields a new LPCertPath rather than the input; its
        // certificates still equal the first continuation, because the Cross CA appears in both
        // continuations.
        assertNotSame(underIssuing, above.getCertPath());
        assertEquals(chain(underIssuing, 0), Arrays.asList(above.getCertificates()));

        // Each trust point is tried on every path before the next trust point.
        LPCertChain byFirstTrustPoint = retriever(true, NO_MATCH, sha1(crossCa), sha1(other.getTrustAnchor().getTrustedCert()))
                .retrieveSignerCertificatePath(SignerProvider.class, collection(other, underCross));
        assertSame(underCross, byFirstTrustPoint.getCertPath());
    }

    @Test
    void unmatchedPathIsNotifiedOnceAndTheFirstPathIsKeptPerProviderUntilCleared() throws Exception {
        CertChainRetriever retriever = retriever(true, NO_MATCH);
        CountingNotifier notifier = new CountingNotifier();
        retriever.setNotifier(notifier);

        // With no match, ISSUER_TO_TRUST_ANCHOR stops the first path at its anchor and the
        // notifier is called once.
        LPCertChain first = retriever.retrieveSignerCertificatePath(SignerProvider.class,
                collection(underCross, underIssuing), CertificateAuthorityPolicy.ISSUER_TO_TRUST_ANCHOR);
        assertEquals(Arrays.asList(signer, issuingCa, crossCa), Arrays.asList(first.getCertificates()));
        assertEquals(1, notifier.count);

        // The kept path comes under the policy asked for now.
        LPCertChain again = retriever.retrieveSignerCertificatePath(SignerProvider.class, collection(underIssuing));
        // A different collection for the same provider still returns the remembered path without a
        // second notice; under the default policy the first continuation is added.
        assertSame(first.getCertPath(), again.getCertPath());
        assertEquals(chain(underCross, 0), Arrays.asList(again.getCertificates()));
        assertEquals(1, notifier.count);

        // clearMappings forgets the remembered path, so the next miss notifies again.
        retriever.clearMappings();
        LPCertChain complete = retriever.retrieveSignerCertificatePath(SignerProvider.class, collection(underCross));
        assertEquals(chain(underCross, 0), Arrays.asList(complete.getCertificates()));
        assertEquals(2, notifier.count);

        // Without warnOnError, and with the empty-string trust point (no setting at all), nobody is told.
        for (CertChainRetriever quiet : new CertChainRetriever[] { retriever(false, NO_MATCH), retriever(true, "") }) {
            quiet.setNotifier(notifier);
            // In both cases the collection's first path, underIssuing, is still returned.
            assertSame(underIssuing, quiet.retrieveSignerCertificatePath(SignerProvider.class,
                    collection(underIssuing, underCross)).getCertPath());
        }
        assertEquals(2, notifier.count);
    }
}

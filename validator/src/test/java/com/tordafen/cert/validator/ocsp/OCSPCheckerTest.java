/*
 * Tests OCSPChecker against a loopback HTTP responder that is recreated for each test. Its answers
 * come from the `responder` field, an OCSPResponses helper that each test sets up. The handler
 * records each request's Content-Type, then hands the exchange and the shared request list to that
 * helper. Setup makes a self-signed root and an end-entity certificate whose authority information
 * access names the responder URL. Tests cover remote and local sources and their order, storing
 * downloaded answers, issuer lookup, how responders are classed or refused, revocation dates,
 * grace periods, nonces, answer freshness, and checking the responder's own chain.
 * assertRemoteFailure checks failing remote queries as error 113 wrapping the specific cause.
 */
package com.tordafen.cert.validator.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.RevocationCheckerConfig;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.crl.AddDownloadedRevocationDataToStoreType;
import com.tordafen.cert.validator.ocsp.store.OCSPStore;
import com.tordafen.cert.validator.ocsp.store.local.OCSPLocalStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCSPCheckerTest {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60 * 1000;

    @TempDir
    File folder;

    private HttpServer server;
    private String url;
    /** What the HTTP responder answers with; each test sets it. */
    private volatile OCSPResponses responder;
    private final List<OCSPReq> requests = new CopyOnWriteArrayList<>();
    private final List<String> contentTypes = new CopyOnWriteArrayList<>();

    private KeyPair rootKeys;
    private X509Certificate root;
    private X509Certificate ee;

    @BeforeEach
    void startResponder() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/ocsp", exchange -> {
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            responder.answer(exchange, requests);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";

        rootKeys = TestPKI.keyPair();
        root = TestPKI.ca("CN=OCSP Root", rootKeys).build();
        ee = TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(root, rootKeys.getPrivate())
                .authorityInfoAccess(AccessDescription.id_ad_ocsp, url).build();
    }

    @AfterEach
    void stopResponder() {
        server.stop(0);
    }

    private OCSPCheckerResult check(OCSPCheckerParameters params, RevocationDataSourceMask mask) throws Exception {
        // Always checks ee, at index 0 of a one-element path, with root as anchor.
        return (OCSPCheckerResult) new OCSPChecker(params).check(List.of(ee), 0, new TrustAnchor(root, null), mask);
    }

    private static OCSPCheckerParameters remote() {
        // At least one requestor is needed for any remote query.
        OCSPCheckerParameters params = new OCSPCheckerParameters();
        params.addOCSPRequestor(new OCSPRequestorHTTP());
        return params;
    }

    private static String text(String key) {
        // Messages sit in the bundle under the key followed by ".text".
        return ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization").getString(key + ".text");
    }

    /** A remote check that fails: 113 for the certificate, with the responder's failure as cause. */
    private void assertRemoteFailure(OCSPCheckerParameters params, int code, String key) {
        OCSPCheckerException e = assertThrows(OCSPCheckerException.class,
                () -> check(params, RevocationDataSourceMask.REMOTE_ONLY));
        assertEquals(113, e.getErrorCode());
        assertEquals(text("OCSPChecker.ocspResponseNotFound"), e.getMessage());
        OCSPCheckerException cause = (OCSPCheckerException) e.getCauses().get(0);
        assertEquals(code, cause.getErrorCode());
        // The cause's message has its placeholders filled in, so only the text before the first
        // {0} is compared; for example, "Bad answer {0} from {1}" is cut to "Bad answer ". The
        // second argument shows the actual message if the check fails.
        assertTrue(cause.getMessage().startsWith(text(key).replaceAll("\\{0}.*", "")), cause.getMessage());
    }

    private CertStatus local(OCSPCheckerParameters params, OCSPResponses answers) throws Exception {
        // Replaces any earlier local answers with one answer built now, and the mask keeps the
        // check off the network.
        params.setOCSPResponses(List.of(answers.answer(ee, root)));
        return check(params, RevocationDataSourceMask.LOCAL_ONLY).getCertStatus();
    }

    @Test
    void remoteCheckAsksTheCertificatesResponderAndStoresTheVerifiedAnswer() throws Exception {
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        OCSPCheckerParameters params = remote();
        params.setValidateNonce(true);
        OCSPStore store = OCSPLocalStore.getInstance(folder, 0);
        params.setOCSPStoreForDownloadedOCSPResponses(store);

        OCSPCheckerResult result = check(params, RevocationDataSourceMask.REMOTE_ONLY);

        // The root signs by name, so the answer counts as coming from the issuer itself.
        assertTrue(result.getCertStatus().isUnrevoked());
        assertEquals(OCSPResponderType.INTEGRATED_RESPONDER, result.getResponderCertType());
        assertEquals(RevocationDataSource.REMOTE, result.getRevocationDataSource());
        assertEquals(url, result.getResponderURL());
        assertEquals("application/ocsp-request", contentTypes.get(0));
        // The test expects eight octets in the nonce extension's value of the recorded request.
        assertEquals(8, requests.get(0).getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)
                .getExtnValue().getOctets().length);
        // The answer was verified, so the store keeps it under the default storing policy.
        assertEquals(1, store.size());
    }

    @Test
    void downloadedAnswersAreStoredAllOrOnlyVerifiedWithANextUpdate() throws Exception {
        OCSPStore store = OCSPLocalStore.getInstance(folder, 0);
        OCSPCheckerParameters params = remote();
        params.setOCSPStoreForDownloadedOCSPResponses(store);
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        // With no nextUpdate the check still succeeds, but the store stays empty under the default
        // policy.
        responder.nextUpdate = null;

        assertTrue(check(params, RevocationDataSourceMask.REMOTE_ONLY).getCertStatus().isUnrevoked());
        assertEquals(0, store.size());

        // ALL keeps even an answer that then fails its checks (signed by another key here)
        responder = OCSPResponses.byName(root, TestPKI.keyPair().getPrivate()).knows(ee, CertificateStatus.GOOD);
        params.setAddDownloadedOCSPResponsesToStoreType(AddDownloadedRevocationDataToStoreType.ALL);
        // The answer claims the root's name but another key signed it, so the check fails with
        // 117.
        assertRemoteFailure(params, 117, "OCSPChecker.responseSignatureVerificationFailed");
        // Under ALL the answer was stored before the signature check failed.
        assertEquals(1, store.size());
    }

    @Test
    void configuredResponderURLsComeBeforeTheCertificatesAndNeedARequestor() throws Exception {
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        OCSPCheckerParameters params = remote();
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        // /missing matches no server context, so HttpServer answers 404 there.
        params.addResponderURL(missing);
        // The answer comes from the certificate's URL, after the configured one failed.
        assertEquals(url, check(params, RevocationDataSourceMask.REMOTE_ONLY).getResponderURL());

        params.setUseResponderURLFromCertificate(false);
        // Only /missing remains, so its failure is the cause.
        assertRemoteFailure(params, 126, "OCSPChecker.getOCSPResponseError");
        params.setResponderURLs(null);
        OCSPCheckerException e = assertThrows(OCSPCheckerException.class,
                () -> check(params, RevocationDataSourceMask.REMOTE_ONLY));
        // No URL is left from either source.
        assertEquals(112, e.getErrorCode());
        e = assertThrows(OCSPCheckerException.class,
                () -> check(new OCSPCheckerParameters(), RevocationDataSourceMask.REMOTE_ONLY));
        // The bare parameters have no requestor, so a remote query is impossible.
        assertEquals(105, e.getErrorCode());
    }

    @Test
    void localSourcesComeFirstAndSkipTheAnswersTheyCannotUse() throws Exception {
        OCSPResponses integrated = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        responder = integrated;
        OCSPCheckerParameters params = remote();
        params.addOCSPResponse(integrated.answer(ee, root));
        // A client-supplied answer settles the check first, and the empty request log shows the
        // responder was never asked.
        assertEquals(RevocationDataSource.LOCAL_CLIENT,
                check(params, RevocationDataSourceMask.LOCAL_AND_REMOTE).getRevocationDataSource());
        assertTrue(requests.isEmpty());

        OCSPLocalStore store = OCSPLocalStore.getInstance(folder, 0);
        store.addResponse(integrated.answer(ee, root));
        params = new OCSPCheckerParameters();
        params.addOCSPStore(store);
        assertEquals(RevocationDataSource.LOCAL_STORE,
                check(params, RevocationDataSourceMask.LOCAL_ONLY).getRevocationDataSource());

        // unknown and stale answers are skipped, then the responder is asked
        OCSPResponses stale = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        // Both dates in the past, so the answer has expired.
        stale.thisUpdate = new Date(System.currentTimeMillis() - 3 * HOUR);
        stale.nextUpdate = new Date(System.currentTimeMillis() - HOUR);
        OCSPCheckerParameters skipped = remote();
        skipped.addOCSPResponse(OCSPResponses.byName(root, rootKeys.getPrivate())
                .knows(ee, new UnknownStatus()).answer(ee, root));
        skipped.addOCSPResponse(stale.answer(ee, root));
        OCSPCheckerException e = assertThrows(OCSPCheckerException.class,
                () -> check(skipped, RevocationDataSourceMask.LOCAL_ONLY));
        assertEquals(113, e.getErrorCode());
        // Skipped answers add no causes; with only local sources nothing is left.
        assertTrue(e.getCauses().isEmpty());
        assertEquals(RevocationDataSource.REMOTE,
                check(skipped, RevocationDataSourceMask.LOCAL_AND_REMOTE).getRevocationDataSource());
    }

    @Test
    void issuerIsTheNextCertificateTheAnchorOrOneOfTheCertStores() throws Exception {
        KeyPair subKeys = TestPKI.keyPair();
        X509Certificate sub = TestPKI.ca("CN=Sub CA", subKeys).issuer(root, rootKeys.getPrivate()).build();
        X509Certificate leaf = TestPKI.cert("CN=Leaf", TestPKI.keyPair()).issuer(sub, subKeys.getPrivate()).build();
        OCSPCheckerParameters params = new OCSPCheckerParameters();
        params.addOCSPResponse(OCSPResponses.byName(sub, subKeys.getPrivate())
                .knows(leaf, CertificateStatus.GOOD).answer(leaf, sub));
        params.addOCSPResponse(OCSPResponses.byName(root, rootKeys.getPrivate())
                .knows(sub, new RevokedStatus(TestPKI.daysFromNow(-1), CRLReason.cACompromise)).answer(sub, root));
        OCSPChecker checker = new OCSPChecker(params);
        List<X509Certificate> path = List.of(leaf, sub);
        TrustAnchor anchor = new TrustAnchor(root, null);

        // For index 0 the issuer is the next certificate in the path, sub.
        assertTrue(checker.check(path, 0, anchor, RevocationDataSourceMask.LOCAL_ONLY).getCertStatus().isUnrevoked());
        assertEquals(CRLReason.cACompromise,
                checker.check(path, 1, anchor, RevocationDataSourceMask.LOCAL_ONLY).getCertStatus().getCertStatus());

        // An anchor with only a name and a key gives no issuer certificate, so the lookup fails
        // with 101 until a CertStore supplies root.
        TrustAnchor nameOnly = new TrustAnchor(root.getSubjectX500Principal(), root.getPublicKey(), null);
        OCSPCheckerException e = assertThrows(OCSPCheckerException.class,
                () -> checker.check(path, 1, nameOnly, RevocationDataSourceMask.LOCAL_ONLY));
        assertEquals(101, e.getErrorCode());
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(root))));
        assertTrue(checker.check(path, 1, nameOnly, RevocationDataSourceMask.LOCAL_ONLY).getCertStatus().isRevoked());
    }

    @Test
    void responderIsFoundByNameOrKeyAndClassed() throws Exception {
        responder = OCSPResponses.byKey(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        // Found by key hash rather than by name, it is still the issuer.
        assertEquals(OCSPResponderType.INTEGRATED_RESPONDER,
                check(remote(), RevocationDataSourceMask.REMOTE_ONLY).getResponderCertType());

        KeyPair designatedKeys = TestPKI.keyPair();
        X509Certificate designated = TestPKI.cert("CN=Designated", designatedKeys).issuer(root, rootKeys.getPrivate())
                .extendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)
                .extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE).build();
        responder = OCSPResponses.byName(designated, designatedKeys.getPrivate(), designated)
                .knows(ee, CertificateStatus.GOOD);
        OCSPCheckerResult result = check(remote(), RevocationDataSourceMask.REMOTE_ONLY);
        assertEquals(OCSPResponderType.DESIGNATED_RESPONDER, result.getResponderCertType());
        assertEquals(designated, result.getResponderCert());

        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate responderCA = TestPKI.ca("CN=Responder CA", caKeys).build();
        KeyPair trustedKeys = TestPKI.keyPair();
        X509Certificate trusted = TestPKI.cert("CN=Trusted Responder", trustedKeys)
                .issuer(responderCA, caKeys.getPrivate()).build();
        responder = OCSPResponses.byName(trusted, trustedKeys.getPrivate(), trusted).knows(ee, CertificateStatus.GOOD);
        OCSPCheckerParameters params = remote();
        // The trusted responder's certificate chains to a separately trusted CA, not to root.
        params.addTrustedResponderCAs(new TrustAnchor(responderCA, null));
        assertEquals(OCSPResponderType.LOCALLY_TRUSTED_RESPONDER,
                check(params, RevocationDataSourceMask.REMOTE_ONLY).getResponderCertType());
    }

    @Test
    void responderThatMayNotAnswerForTheCertificateIsRefused() throws Exception {
        KeyPair fakeKeys = TestPKI.keyPair();
        X509Certificate fakeIssuer = TestPKI.ca("CN=OCSP Root", fakeKeys).build();
        // Same name as root but another key, found by key: refused with 130.
        responder = OCSPResponses.byKey(fakeIssuer, fakeKeys.getPrivate(), fakeIssuer).knows(ee, CertificateStatus.GOOD);
        assertRemoteFailure(remote(), 130, "OCSPChecker.invalidDesignatedResponderCert1");

        KeyPair plainKeys = TestPKI.keyPair();
        X509Certificate plain = TestPKI.cert("CN=Plain", plainKeys).issuer(root, rootKeys.getPrivate()).build();
        // Issued by root but without OCSPSigning: refused with 129.
        responder = OCSPResponses.byName(plain, plainKeys.getPrivate(), plain).knows(ee, CertificateStatus.GOOD);
        assertRemoteFailure(remote(), 129, "OCSPChecker.invalidDesignatedResponderCert2");

        KeyPair unknownKeys = TestPKI.keyPair();
        X509Certificate unknown = TestPKI.cert("CN=Unknown Responder", unknownKeys).build();
        // A self-signed responder certificate the checker cannot find: 115.
        responder = OCSPResponses.byName(unknown, unknownKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        assertRemoteFailure(remote(), 115, "OCSPChecker.responderCertificateNotFound");

        // a responder that is neither the issuer nor issued by it, with no or another trusted responder CA
        responder = OCSPResponses.byName(unknown, unknownKeys.getPrivate(), unknown).knows(ee, CertificateStatus.GOOD);
        assertRemoteFailure(remote(), 114, "OCSPChecker.searchingResponderCertError");
        OCSPCheckerParameters params = remote();
        params.addTrustedResponderCAs(new TrustAnchor(TestPKI.ca("CN=Responder CA", fakeKeys).build(), null));
        // A trusted responder CA under another key does not let a path be built to the unknown
        // responder: 116.
        assertRemoteFailure(params, 116, "OCSPChecker.buildLocallyTrustedResponderCertPathError");
    }

    @Test
    void revokedAnswerCountsFromItsRevocationOrInvalidityDate() throws Exception {
        // Whole seconds, so the dates read back from the encoded answers compare equal.
        long now = System.currentTimeMillis() / 1000 * 1000;
        OCSPCheckerParameters params = new OCSPCheckerParameters();
        // The validation time is one hour back.
        params.setValidationTime(new Date(now - HOUR));
        OCSPResponses answers = OCSPResponses.byName(root, rootKeys.getPrivate());

        CertStatus status = local(params, answers.knows(ee, new RevokedStatus(new Date(now - 2 * HOUR), CRLReason.keyCompromise)));
        assertEquals(CRLReason.keyCompromise, status.getCertStatus());
        assertEquals(new Date(now - 2 * HOUR), status.getRevocationDate());

        // revoked after the verification time: not yet revoked, unless within the grace period
        answers.knows(ee, new RevokedStatus(new Date(now - HOUR / 2), CRLReason.keyCompromise));
        status = local(params, answers);
        assertTrue(status.isUnrevoked());
        assertNull(status.getRevocationDate());
        params.setGracePeriod(HOUR);
        // A one-hour grace period reaches up to now, which covers the revocation thirty minutes
        // back.
        assertTrue(local(params, answers).isRevoked());
        params.setGracePeriod(0);

        answers.invalidityDate(ee, new Date(now - 3 * HOUR));
        // An invalidity date earlier than the revocation becomes the reported revocation date.
        assertEquals(new Date(now - 3 * HOUR), local(params, answers).getRevocationDate());

        answers.knows(ee, new RevokedStatus(new Date(now - 2 * HOUR), CRLReason.removeFromCRL));
        // removeFromCRL counts as not revoked.
        assertTrue(local(params, answers).isUnrevoked());
    }

    @Test
    void unknownAnswerFromTheResponderIsUndetermined() throws Exception {
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, new UnknownStatus());
        OCSPCheckerResult result = check(remote(), RevocationDataSourceMask.REMOTE_ONLY);
        // An unknown answer gives an undetermined status, not an exception.
        assertTrue(result.getCertStatus().isUndetermined());
        assertEquals(url, result.getResponderURL());
    }

    @Test
    void nonceIsCheckedOnlyWhenAsked() throws Exception {
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        OCSPCheckerParameters params = remote();
        params.setValidateNonce(true);
        responder.nonce = OCSPResponses.Nonce.NONE;
        // Both nonce faults share code 132 and differ only in message.
        assertRemoteFailure(params, 132, "OCSPChecker.ocspRespNotContainNonce");
        responder.nonce = OCSPResponses.Nonce.WRONG;
        assertRemoteFailure(params, 132, "OCSPChecker.ocspRespInvalidNonce");

        params.setValidateNonce(false);
        assertTrue(check(params, RevocationDataSourceMask.REMOTE_ONLY).getCertStatus().isUnrevoked());

        params.setValidateNonce(true);
        params.setIncludeNonce(false);
        // With no nonce sent there is nothing to validate, so the check passes even with
        // validation on.
        assertTrue(check(params, RevocationDataSourceMask.REMOTE_ONLY).getCertStatus().isUnrevoked());
        assertNull(requests.get(requests.size() - 1).getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
    }

    @Test
    void staleOrTooRecentAnswerIsRefused() throws Exception {
        responder = OCSPResponses.byName(root, rootKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        responder.thisUpdate = new Date(System.currentTimeMillis() - 3 * HOUR);
        responder.nextUpdate = new Date(System.currentTimeMillis() - HOUR);
        // nextUpdate lies an hour before the validation time: 110.
        assertRemoteFailure(remote(), 110, "OCSPChecker.verifTimeAfterNextUpdate");

        // a good answer is not final until the grace period after the verification time is over
        responder.nextUpdate = TestPKI.daysFromNow(1);
        OCSPCheckerParameters params = remote();
        params.setGracePeriod(HOUR);
        assertRemoteFailure(params, 127, "OCSPChecker.verificationTimeCannotBeUsed");
    }

    @Test
    void onlyCheckAllLetsAnOCSPCheckerCheckTheResponderChain() throws Exception {
        KeyPair designatedKeys = TestPKI.keyPair();
        // No no-check extension, so the responder's own status can be checked.
        X509Certificate designated = TestPKI.cert("CN=Designated", designatedKeys).issuer(root, rootKeys.getPrivate())
                .extendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).build();
        responder = OCSPResponses.byName(designated, designatedKeys.getPrivate(), designated)
                .knows(ee, CertificateStatus.GOOD);
        OCSPCheckerParameters responderParams = new OCSPCheckerParameters();
        responderParams.addOCSPResponse(OCSPResponses.byName(root, rootKeys.getPrivate())
                .knows(designated, new RevokedStatus(TestPKI.daysFromNow(-1), CRLReason.keyCompromise))
                .answer(designated, root));
        OCSPCheckerParameters params = remote();
        // The added checker answers only from its local answers, which say the designated
        // responder is revoked.
        params.getRevInfoIssuerCheckerConfigs().add(new RevocationCheckerConfig(new OCSPChecker(responderParams),
                RevocationDataSourceMask.LOCAL_ONLY, RevocationCheckerConfig.TargetCertificateType.ALL));

        OCSPCheckerResult result = check(params, RevocationDataSourceMask.REMOTE_ONLY);
        assertEquals(OCSPResponderType.DESIGNATED_RESPONDER, result.getResponderCertType());
        // Under the default policy the responder chain is not checked, so the revoked responder is
        // still accepted and no path result exists.
        assertNull(result.getResponderCertPathValidatorResult());

        params.setCheckingPolicy(OCSPCheckingPolicy.CHECK_ALL);
        assertRemoteFailure(params, 120, "OCSPChecker.responderCertPathStatusRevoked");

        responderParams.setOCSPResponses(List.of(OCSPResponses.byName(root, rootKeys.getPrivate())
                .knows(designated, CertificateStatus.GOOD).answer(designated, root)));
        // With a good answer for the responder, CHECK_ALL succeeds and records the result of
        // validating the responder's path.
        assertNotNull(check(params, RevocationDataSourceMask.REMOTE_ONLY).getResponderCertPathValidatorResult());
    }
}

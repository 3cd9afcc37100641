/*
 * Tests CRLChecker against one root CA and one HTTP server that are created once for the whole
 * class and shared by every test. The server answers any path from the FILES map, returns 404 for
 * unknown paths, answers HEAD with only a Content-Length, and logs every request in REQUESTS.
 * Because both maps outlive single tests, CRL file names differ per test, and request checks use
 * contains. Helpers build distribution points and end-entity certificates, put CRLs and
 * certificates into a Collection cert store, and run the checker on a one-certificate list at
 * index 0 against the CA. Failures are matched by walking the exception cause tree for an error
 * code and comparing its message with the resource bundle text.
 */
package com.tordafen.cert.validator.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.RevocationCheckerConfig;
import com.tordafen.cert.validator.RevocationCheckerException;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherHTTP;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLCheckerTest {

    /**
     * One hour in milliseconds; all time offsets below are built from it.
     */
    private static final long HOUR = 3600_000L;
    /**
     * A mask limited to the local client source, so only CRLs in the cert stores are used and
     * nothing is downloaded.
     */
    private static final RevocationDataSourceMask LOCAL_CLIENT =
            new RevocationDataSourceMask(RevocationDataSource.LOCAL_CLIENT.value());
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization");

    /**
     * Both collections are concurrent because the handler runs on server threads while tests read
     * and write them.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private static KeyPair caKeys;
    private static X509Certificate ca;

    @BeforeAll
    static void start() throws Exception {
        caKeys = TestPKI.keyPair();
        ca = TestPKI.ca("CN=Root CA", caKeys).build();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context receives every path, so publishing a CRL only needs a new FILES
        // entry.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            REQUESTS.add(exchange.getRequestMethod() + " " + path);
            byte[] body = FILES.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                // HEAD reports the size without a body (length -1); the size-limit test relies on
                // this to refuse a download before any GET.
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void publish(String name, X509CRL crl) throws Exception {
        FILES.put("/" + name, crl.getEncoded());
    }

    /**
     * A null uri leaves out the distribution point name, reasons 0 leaves out the reason flags,
     * and a non-null crlIssuer names a CRL issuer other than the CA.
     */
    private static DistributionPoint dp(String uri, int reasons, String crlIssuer) {
        return new DistributionPoint(uri == null ? null : new DistributionPointName(new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, uri))),
                reasons == 0 ? null : new ReasonFlags(reasons),
                crlIssuer == null ? null : new GeneralNames(new GeneralName(new X500Name(crlIssuer))));
    }

    private static X509Certificate endEntity(String dn, DistributionPoint... points) throws Exception {
        TestPKI.Cert cert = TestPKI.cert(dn, TestPKI.keyPair()).issuer(ca, caKeys.getPrivate());
        // Without points the certificate has no CRL distribution points extension, so only CRLs
        // from the stores can apply.
        if (points.length > 0) {
            cert.extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        }
        return cert.build();
    }

    /** Parameters whose cert store holds the given certificates and CRLs, with the HTTP fetcher. */
    private static CRLCheckerParameters params(Object... storeContent) throws Exception {
        CRLCheckerParameters params = new CRLCheckerParameters();
        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(storeContent))));
        params.addCRLFetcher(new CRLFetcherHTTP());
        return params;
    }

    private static CRLCheckerResult check(CRLCheckerParameters params, X509Certificate cert,
            RevocationDataSourceMask mask) throws Exception {
        // The certificate is always checked at index 0 of a one-element list, with the shared CA
        // as trust anchor.
        return (CRLCheckerResult) new CRLChecker(params).check(Arrays.asList(cert), 0, new TrustAnchor(ca, null), mask);
    }

    private static X509CRL sign(X509v2CRLBuilder builder, PrivateKey key) throws Exception {
        // Builds the BouncyCastle CRL holder with the given key and converts it to a JCA X509CRL.
        return new JcaX509CRLConverter().getCRL(builder.build(TestPKI.signer(key)));
    }

    /** Checks that the message is the text of the bundle key, or starts with its part before the first argument. */
    private static void assertMessage(String key, String message) {
        String text = BUNDLE.getString(key + ".text");
        // Example: if the text were "Limit {0} reached", only "Limit " would be compared as a
        // prefix, because the argument values vary.
        if (text.indexOf('{') < 0) {
            assertEquals(text, message);
        } else {
            assertTrue(message.startsWith(text.substring(0, text.indexOf('{'))), message);
        }
    }

    /** The exceptions of the cause tree of a checker failure, depth first. */
    private static List<Throwable> tree(Throwable t) {
        List<Throwable> all = new ArrayList<>();
        all.add(t);
        // A RevocationCheckerException may carry several causes; any other throwable has at most
        // one, reached through getCause.
        List<Throwable> children = t instanceof RevocationCheckerException
                ? ((RevocationCheckerException) t).getCauses()
                : t.getCause() == null ? Collections.emptyList() : Collections.singletonList(t.getCause());
        for (Throwable child : children) {
            all.addAll(tree(child));
        }
        return all;
    }

    /** Checks that the failure holds a CRLCheckerException of the code and returns its message. */
    private static String failure(Throwable t, int code) {
        // The first match in depth-first order wins; if none matches, the whole tree is printed in
        // the assertion error.
        return tree(t).stream().filter(e -> e instanceof CRLCheckerException
                && ((CRLCheckerException) e).getErrorCode() == code).findFirst()
                .orElseThrow(() -> new AssertionError("no code " + code + " in " + tree(t))).getMessage();
    }

    @Test
    void certificateExpiredBeforeTheVerificationTimeIsRejectedWithItsBundleMessage() throws Exception {
        // These local keys and CA hide the shared ones, so this test depends on nothing set up in
        // @BeforeAll.
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Root CA", caKeys).build();
        X509Certificate expired = TestPKI.cert("CN=Expired", TestPKI.keyPair())
                .issuer(ca, caKeys.getPrivate())
                .validity(TestPKI.daysFromNow(-30), TestPKI.daysFromNow(-1)).build();

        // Empty parameters give the checker no CRL source, yet the certificate that expired a day
        // ago is still rejected with code 227.
        CRLChecker checker = new CRLChecker(new CRLCheckerParameters());
        CRLCheckerException e = assertThrows(CRLCheckerException.class, () -> checker.check(
                Arrays.asList(expired), 0, new TrustAnchor(ca, null), RevocationDataSourceMask.LOCAL_AND_REMOTE));

        assertEquals(227, e.getErrorCode());
        assertEquals(ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization")
                .getString("CRLChecker.certExpiredBeforeVerificationTime.text"), e.getMessage());
    }

    @Test
    void crlOfTheIssuerFromTheCertStoresGivesTheStatus() throws Exception {
        X509Certificate good = endEntity("CN=Good");
        X509Certificate revoked = endEntity("CN=Revoked");
        // The revocation date lies one hour before now.
        Date revocationDate = new Date(System.currentTimeMillis() - HOUR);
        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).revoke(revoked, revocationDate, CRLReason.keyCompromise).build();
        CRLCheckerParameters params = params(crl);

        // The good certificate is unrevoked, and its result records that the CRL came from the
        // local client.
        CRLCheckerResult result = check(params, good, LOCAL_CLIENT);
        assertTrue(result.getCertStatus().isUnrevoked());
        assertEquals(RevocationDataSource.LOCAL_CLIENT,
                result.getCRLDPCheckingResults().get(0).getRevocationDataSource());

        CertStatus status = check(params, revoked, LOCAL_CLIENT).getCertStatus();
        assertEquals(CRLReason.keyCompromise, status.getCertStatus());
        // Dates are compared in whole seconds because X.509 CRL times carry no milliseconds.
        assertEquals(revocationDate.getTime() / 1000, status.getRevocationDate().getTime() / 1000);
    }

    @Test
    void crlDownloadedFromTheDistributionPointGivesTheStatus() throws Exception {
        X509Certificate cert = endEntity("CN=Remote", dp(url("remote.crl"), 0, null));
        publish("remote.crl", TestPKI.crl(ca, caKeys.getPrivate()).build());

        // The store is empty and the mask is remote only, so the status can only come from the
        // downloaded CRL.
        CRLCheckerResult result = check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY);

        assertTrue(result.getCertStatus().isUnrevoked());
        CRLDPCheckerResult dpResult = result.getCRLDPCheckingResults().get(0);
        assertEquals(url("remote.crl"), dpResult.getURI());
        assertEquals(RevocationDataSource.REMOTE, dpResult.getRevocationDataSource());
    }

    @Test
    void configuredDistributionPointIsTriedBeforeTheCertificatesOwn() throws Exception {
        X509Certificate cert = endEntity("CN=Configured", dp(url("own.crl"), 0, null));
        publish("own.crl", TestPKI.crl(ca, caKeys.getPrivate()).build());
        publish("configured.crl", TestPKI.crl(ca, caKeys.getPrivate())
                .revoke(cert, new Date(System.currentTimeMillis() - HOUR), CRLReason.cessationOfOperation).build());
        CRLCheckerParameters params = params();
        // The configured point names this certificate and serves a CRL that revokes it, while its
        // own point says good.
        params.addCRLDistributionPoint(new CRLDistributionPoint(dp(url("configured.crl"), 0, null), cert));

        CRLCheckerResult result = check(params, cert, RevocationDataSourceMask.REMOTE_ONLY);

        // The status comes from the configured CRL, and only one distribution point result exists,
        // so the certificate's own point was not consulted after the configured one gave a status.
        assertEquals(CRLReason.cessationOfOperation, result.getCertStatus().getCertStatus());
        assertEquals(1, result.getCRLDPCheckingResults().size());
        assertEquals(url("configured.crl"), result.getCRLDPCheckingResults().get(0).getURI());
    }

    @Test
    void revocationCountsUpToTheVerificationTimePlusTheGracePeriodWithTheInvalidityDateFirst() throws Exception {
        long now = System.currentTimeMillis();
        X509Certificate before = endEntity("CN=Before");
        X509Certificate after = endEntity("CN=After");
        X509Certificate inGrace = endEntity("CN=In grace");
        X509Certificate invalid = endEntity("CN=Invalid earlier");
        X509Certificate removed = endEntity("CN=Removed");
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                new Date(now - HOUR / 4));
        builder.setNextUpdate(TestPKI.daysFromNow(7));
        builder.addCRLEntry(before.getSerialNumber(), new Date(now - 3 * HOUR), CRLReason.superseded);
        builder.addCRLEntry(after.getSerialNumber(), new Date(now - HOUR / 2), CRLReason.superseded);
        builder.addCRLEntry(inGrace.getSerialNumber(), new Date(now - 90 * 60_000L), CRLReason.superseded);
        // Revoked half an hour ago, but the invalidity date of three hours ago lies before the
        // validation time.
        builder.addCRLEntry(invalid.getSerialNumber(), new Date(now - HOUR / 2), CRLReason.keyCompromise,
                new Date(now - 3 * HOUR));
        // A removeFromCRL entry does not count as a revocation.
        builder.addCRLEntry(removed.getSerialNumber(), new Date(now - 3 * HOUR), CRLReason.removeFromCRL);
        CRLCheckerParameters params = params(sign(builder, caKeys.getPrivate()));
        params.setValidationTime(new Date(now - 2 * HOUR));

        // Before the validation time (now - 2h): revoked at -3h, so it counts.
        CertStatus status = check(params, before, LOCAL_CLIENT).getCertStatus();
        assertEquals(CRLReason.superseded, status.getCertStatus());
        assertEquals((now - 3 * HOUR) / 1000, status.getRevocationDate().getTime() / 1000);
        // Revoked at -30m, after the validation time, so still unrevoked then.
        assertTrue(check(params, after, LOCAL_CLIENT).getCertStatus().isUnrevoked());
        // Revoked at -90m, which is also after -2h while no grace period is set.
        assertTrue(check(params, inGrace, LOCAL_CLIENT).getCertStatus().isUnrevoked());
        status = check(params, invalid, LOCAL_CLIENT).getCertStatus();
        // The invalidity date (-3h) is used before the revocation date (-30m), so the certificate
        // counts as revoked, with that earlier date.
        assertEquals(CRLReason.keyCompromise, status.getCertStatus());
        assertEquals((now - 3 * HOUR) / 1000, status.getRevocationDate().getTime() / 1000);
        assertTrue(check(params, removed, LOCAL_CLIENT).getCertStatus().isUnrevoked());

        // A one-hour grace period moves the cutoff to -1h: -90m now falls inside it, while -30m
        // still falls outside.
        params.setGracePeriod(HOUR);
        assertEquals(CRLReason.superseded, check(params, inGrace, LOCAL_CLIENT).getCertStatus().getCertStatus());
        assertTrue(check(params, after, LOCAL_CLIENT).getCertStatus().isUnrevoked());

        // a certificate absent from the CRL cannot be called unrevoked before the grace period has elapsed
        params.setValidationTime(null);
        X509Certificate absent = endEntity("CN=Absent");
        // The outer error is crl-not-found (203), and the reason, code 224, sits deeper in the
        // cause tree.
        CRLCheckerException e = assertThrows(CRLCheckerException.class, () -> check(params, absent, LOCAL_CLIENT));
        assertEquals(203, e.getErrorCode());
        assertMessage("CRLChecker.crlNotFound", e.getMessage());
        String message = failure(e, 224);
        assertMessage("CRLValidatorUtils.verificationTimeCannotBeUsed", message);
        // The figure in the message depends on how much time has passed, so either value is
        // accepted.
        assertTrue(message.contains(" 59 ") || message.contains(" 60 "), message);
    }

    @Test
    void crlPastItsNextUpdatePlusTheToleranceOrWithoutNextUpdateIsRejected() throws Exception {
        long now = System.currentTimeMillis();
        X509Certificate cert = endEntity("CN=Stale", dp(url("stale.crl"), 0, null));
        // Next update was an hour ago, so with no tolerance the verification time is past it
        // (228).
        publish("stale.crl", TestPKI.crl(ca, caKeys.getPrivate())
                .updates(new Date(now - 10 * TestPKI.DAY), new Date(now - HOUR)).build());
        CRLCheckerParameters params = params();

        CRLCheckerException e = assertThrows(CRLCheckerException.class,
                () -> check(params, cert, RevocationDataSourceMask.REMOTE_ONLY));
        assertMessage("CRLChecker.verificationTimeAfterNextUpdate", failure(e, 228));

        // With two hours of tolerance the CRL stays acceptable until now + 1h, so the same CRL now
        // gives a status.
        params.setTolerancePeriod(2 * HOUR);
        assertTrue(check(params, cert, RevocationDataSourceMask.REMOTE_ONLY).getCertStatus().isUnrevoked());

        X509Certificate open = endEntity("CN=Open", dp(url("open.crl"), 0, null));
        // A CRL with no next update is rejected outright (225), even with the tolerance set.
        publish("open.crl", TestPKI.crl(ca, caKeys.getPrivate()).updates(new Date(now - HOUR), null).build());
        e = assertThrows(CRLCheckerException.class, () -> check(params, open, RevocationDataSourceMask.REMOTE_ONLY));
        assertMessage("CRLChecker.nextUpdateOmitted", failure(e, 225));
    }

    @Test
    void downloadedCrlOfAnotherIssuerOrKeyIsRejected() throws Exception {
        KeyPair otherKeys = TestPKI.keyPair();
        X509Certificate other = TestPKI.ca("CN=Other CA", otherKeys).build();
        X509Certificate cert = endEntity("CN=Wrong issuer", dp(url("other.crl"), 0, null));
        // Signed by a different CA with a different name, so the issuer check fails (209).
        publish("other.crl", TestPKI.crl(other, otherKeys.getPrivate()).build());

        CRLCheckerException e = assertThrows(CRLCheckerException.class,
                () -> check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY));
        assertMessage("CRLChecker.invalidIssuerForTheDownloadedCRL", failure(e, 209));

        // right name, wrong signing key
        publish("other.crl", TestPKI.crl(ca, otherKeys.getPrivate()).build());
        e = assertThrows(CRLCheckerException.class, () -> check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY));
        assertMessage("CRLValidatorUtils.crlSignatureValidationFailed", failure(e, 212));
    }

    @Test
    void crlOverTheSizeLimitIsNotDownloaded() throws Exception {
        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).build();
        int size = crl.getEncoded().length;
        publish("big.crl", crl);
        X509Certificate cert = endEntity("CN=Big", dp(url("big.crl"), 0, null));
        CRLCheckerParameters params = params();
        // The limit is one byte below the real size, so the HEAD answer alone is enough to refuse
        // the download.
        params.setDownloadedCRLMaxSizePermitted(size - 1);

        CRLCheckerException e = assertThrows(CRLCheckerException.class,
                () -> check(params, cert, RevocationDataSourceMask.REMOTE_ONLY));
        assertMessage("CRLChecker.downloadCRLFailed", failure(e, 229));
        // The size exception carries the size reported by HEAD.
        assertTrue(tree(e).stream().anyMatch(t -> t instanceof CRLSizeLimitExceededException
                && ((CRLSizeLimitExceededException) t).getActualSize() == size));
        assertTrue(REQUESTS.contains("HEAD /big.crl"));
        assertFalse(REQUESTS.contains("GET /big.crl"));

        // A limit equal to the size is accepted, so the limit is inclusive.
        params.setDownloadedCRLMaxSizePermitted(size);
        assertTrue(check(params, cert, RevocationDataSourceMask.REMOTE_ONLY).getCertStatus().isUnrevoked());
    }

    @Test
    void indirectCrlIsVerifiedThroughTheValidatedPathOfItsIssuer() throws Exception {
        long now = System.currentTimeMillis();
        KeyPair signerKeys = TestPKI.keyPair();
        // The CRL signer is issued by the CA and carries only the cRLSign key usage.
        X509Certificate signer = TestPKI.cert("CN=CRL Signer", signerKeys).issuer(ca, caKeys.getPrivate())
                .extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.cRLSign)).build();
        // The point has no URI, only a CRL issuer, so the CRL must come from the store.
        X509Certificate cert = endEntity("CN=Indirect", dp(null, 0, "CN=CRL Signer"));
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=CRL Signer"), new Date(now - HOUR));
        builder.setNextUpdate(TestPKI.daysFromNow(7));
        // The entry names the CA as certificate issuer, since the CRL's own issuer is the signer,
        // not the certificate's issuer.
        builder.addCRLEntry(cert.getSerialNumber(), new Date(now - HOUR), new Extensions(new Extension[] {
                Extension.create(Extension.reasonCode, false, CRLReason.lookup(CRLReason.keyCompromise)),
                Extension.create(Extension.certificateIssuer, true, new GeneralNames(new GeneralName(
                        X500Name.getInstance(ca.getSubjectX500Principal().getEncoded())))) }));
        // The fifth argument sets indirectCRL in the issuing distribution point.
        builder.addExtension(Extension.issuingDistributionPoint, true,
                new IssuingDistributionPoint(null, false, false, null, true, false));
        X509CRL indirect = sign(builder, signerKeys.getPrivate());

        // The store holds the signer, the indirect CRL, and a direct CRL from the CA used to check
        // the signer itself.
        CRLCheckerParameters params = params(signer, indirect, TestPKI.crl(ca, caKeys.getPrivate()).build());
        // The signer's path is checked for revocation by a second CRLChecker over the same
        // parameters, using local CRLs only.
        params.setRevInfoIssuerCheckerConfigs(List.of(new RevocationCheckerConfig(new CRLChecker(params),
                LOCAL_CLIENT, RevocationCheckerConfig.TargetCertificateType.ALL)));
        CRLCheckerResult result = check(params, cert, LOCAL_CLIENT);

        assertEquals(CRLReason.keyCompromise, result.getCertStatus().getCertStatus());
        CRLDPCheckerResult dpResult = result.getCRLDPCheckingResults().get(0);
        assertTrue(dpResult.isIndirect());
        assertEquals(signer, dpResult.getCRLIssuerCert());
        // The revocation result of the signer's own path shows it unrevoked.
        assertTrue(dpResult.getCRLIssuerCertPathValidatorResult().getRevocationResult().get(0)
                .getCertStatus().isUnrevoked());

        // Here the CA's CRL revokes the signer, so the indirect CRL cannot be trusted and the
        // check fails with code 219.
        CRLCheckerParameters revokedSigner = params(signer, indirect, TestPKI.crl(ca, caKeys.getPrivate())
                .revoke(signer, new Date(now - 2 * HOUR), CRLReason.keyCompromise).build());
        revokedSigner.setRevInfoIssuerCheckerConfigs(List.of(new RevocationCheckerConfig(new CRLChecker(revokedSigner),
                LOCAL_CLIENT, RevocationCheckerConfig.TargetCertificateType.ALL)));
        CRLCheckerException e = assertThrows(CRLCheckerException.class, () -> check(revokedSigner, cert, LOCAL_CLIENT));
        assertMessage("CRLValidatorUtils.CRLCertPathStatusRevoked", failure(e, 219));
    }

    @Test
    void reasonsMustBeCoveredAcrossTheDistributionPoints() throws Exception {
        // Each point covers half of the reasons, so both CRLs are needed to cover every reason.
        int firstHalf = ReasonFlags.keyCompromise | ReasonFlags.cACompromise | ReasonFlags.affiliationChanged
                | ReasonFlags.superseded;
        int secondHalf = ReasonFlags.cessationOfOperation | ReasonFlags.certificateHold
                | ReasonFlags.privilegeWithdrawn | ReasonFlags.aACompromise;
        X509Certificate cert = endEntity("CN=Partitioned", dp(url("part1.crl"), firstHalf, null),
                dp(url("part2.crl"), secondHalf, null));
        // Only the first half is published; the second URL returns 404.
        publish("part1.crl", TestPKI.crl(ca, caKeys.getPrivate()).build());

        CRLCheckerException e = assertThrows(CRLCheckerException.class,
                () -> check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY));
        assertEquals(234, e.getErrorCode());
        assertMessage("CRLChecker.certStatusUndetermined", e.getMessage());
        // The message lists the reasons that no CRL covered.
        assertTrue(e.getMessage().contains("cessationOfOperation, certificateHold, privilegeWithdrawn, aACompromise"),
                e.getMessage());

        publish("part2.crl", TestPKI.crl(ca, caKeys.getPrivate()).build());
        CRLCheckerResult result = check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY);
        assertTrue(result.getCertStatus().isUnrevoked());
        // Once both CRLs are available, both points are consulted and each contributes a result.
        assertEquals(2, result.getCRLDPCheckingResults().size());
    }
}

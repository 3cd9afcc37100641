/*
 * Tests the file-based local CRL store, each test with its own temporary directory and its own
 * HTTP server on loopback. The single server context serves whatever bytes `served` maps to the
 * path, and answers 404 when there are none. It answers 304 when If-Modified-Since is at or after
 * `lastModified`, and headers only to HEAD. It logs every request as "METHOD path status", so
 * tests can assert the exact traffic. Stores are created afresh over the same directory to show
 * that entries persist. The tests cover use through CRLChecker, storing downloaded CRLs by policy,
 * the size limit, refreshing outdated entries, downloading missing CRLs, merging entries and
 * recovering from a broken descriptor.
 */
package com.tordafen.cert.validator.crl.store.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.crl.AddDownloadedRevocationDataToStoreType;
import com.tordafen.cert.validator.crl.CRLChecker;
import com.tordafen.cert.validator.crl.CRLCheckerException;
import com.tordafen.cert.validator.crl.CRLCheckerParameters;
import com.tordafen.cert.validator.crl.CRLCheckerResult;
import com.tordafen.cert.validator.crl.ReasonsMask;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherHTTP;
import com.tordafen.cert.validator.crl.store.CRLInfo;
import com.tordafen.cert.validator.crl.store.CRLInfoSelector;
import com.tordafen.cert.validator.crl.store.CRLStoreException;
import com.tordafen.cert.validator.crl.store.local.jaxb.CRLInfoType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.naming.SizeLimitExceededException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRLLocalStoreTest {

    @TempDir
    Path dir;

    private HttpServer server;
    /** Served CRLs by path, with the Last-Modified time (whole seconds) of the server. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * One hour back, cut to whole seconds so the value survives the RFC 1123 header. For example,
     * 1_700_003_723_456 ms becomes 1_700_003_723 s, then 1_700_000_123 s after subtracting 3600,
     * then 1_700_000_123_000 ms. Volatile because the server thread reads it while a test moves it
     * forward.
     */
    private volatile long lastModified = (System.currentTimeMillis() / 1000 - 3600) * 1000;
    /** "METHOD path status" of every request. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private KeyPair caKeys;
    private X509Certificate ca;

    @BeforeEach
    void setUp() throws Exception {
        caKeys = TestPKI.keyPair();
        ca = TestPKI.ca("CN=Store CA", caKeys).build();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // Status order: no bytes gives 404 first; otherwise a client date at or after
            // lastModified gives 304, and anything else 200.
            int status = body == null ? 404
                    : since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli() >= lastModified ? 304 : 200;
            requests.add(exchange.getRequestMethod() + " " + path + " " + status);
            if (body != null) {
                // Last-Modified goes out on every known path, including 304 and HEAD answers, so
                // the store can compare dates without a body.
                exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
            }
            // 304 answers and HEAD requests carry no body, announced with -1.
            boolean withBody = status == 200 && !"HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, withBody ? body.length : -1);
            if (withBody) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private CRLLocalStoreParameters params(String name) {
        CRLLocalStoreParameters params = new CRLLocalStoreParameters();
        // Each name is its own subdirectory, so stores built with the same name share the same
        // files.
        params.setBaseDirectory(dir.resolve(name).toFile());
        return params;
    }

    private X509Certificate userCert(String crlURI) throws Exception {
        // A fresh user certificate signed by the CA, whose CRL distribution point is the given
        // URI.
        return TestPKI.cert("CN=User", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .crlDistributionPoints(crlURI).build();
    }

    private CRLInfoSelector issuerSelector() {
        CRLInfoSelector selector = new CRLInfoSelector();
        selector.addIssuerPrincipal(ca.getSubjectX500Principal());
        return selector;
    }

    private static CRLInfo single(Collection<CRLInfo> crlInfos) {
        assertEquals(1, crlInfos.size());
        return crlInfos.iterator().next();
    }

    /**
     * Counts CRL files under the store, so tests can show that a replaced or refused CRL leaves no
     * extra file behind.
     */
    private long crlFiles(String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir.resolve(name))) {
            return files.filter(file -> file.toString().endsWith(".crl")).count();
        }
    }

    @Test
    void crlAddedToAStoreIsFoundByANewStoreAndRevokesTheCertificateThroughCRLChecker() throws Exception {
        X509Certificate user = userCert(url("/ca.crl"));
        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).revoke(user, TestPKI.daysFromNow(-1), 1).build();
        // Written by one store and read through a second one over the same directory, so the
        // revocation can only come from the persisted files.
        new CRLLocalStore(params("store"), null).addCRL(false, ReasonsMask.allReasons, List.of(url("/ca.crl")), crl, null);

        CRLCheckerParameters crlParams = new CRLCheckerParameters();
        crlParams.addCRLStore(new CRLLocalStore(params("store"), null));
        CRLCheckerResult result = (CRLCheckerResult) new CRLChecker(crlParams).check(List.of(user), 0,
                new TrustAnchor(ca, null), new RevocationDataSourceMask(RevocationDataSource.LOCAL_STORE.value()));

        assertTrue(result.getCertStatus().isRevoked());
        assertEquals(RevocationDataSource.LOCAL_STORE, result.getCRLDPCheckingResults().get(0).getRevocationDataSource());
        assertEquals(crl, result.getCRLDPCheckingResults().get(0).getCRL());
        assertTrue(requests.isEmpty());
    }

    /** Checks the user certificate against its remote CRL only, and returns what the store then holds. */
    private Collection<CRLInfo> storedAfterRemoteCheck(X509Certificate user, AddDownloadedRevocationDataToStoreType type,
            String name) throws Exception {
        CRLCheckerParameters crlParams = new CRLCheckerParameters();
        crlParams.addCRLFetcher(new CRLFetcherHTTP());
        crlParams.setCRLStoreForDownloadedCRLs(new CRLLocalStore(params(name), null));
        crlParams.setAddDownloadedCRLToStoreType(type);
        try {
            new CRLChecker(crlParams).check(List.of(user), 0, new TrustAnchor(ca, null), RevocationDataSourceMask.REMOTE_ONLY);
        } catch (CRLCheckerException e) {
            // an unverified CRL fails the check
        }
        // A second store over the same directory reads back what the check left on disk.
        return new CRLLocalStore(params(name), null).getCRLs(new CRLInfoSelector());
    }

    @Test
    void downloadedCrlIsStoredBeforeVerificationWithAllAndOnlyOnceVerifiedWithOnlyVerified() throws Exception {
        X509Certificate user = userCert(url("/ca.crl"));
        // a CRL of the CA's name that the CA key did not sign
        served.put("/ca.crl", TestPKI.crl(ca, TestPKI.keyPair().getPrivate()).build().getEncoded());
        // With ALL the CRL is stored before its signature is checked, so even this unverifiable
        // one remains; with ONLY_VERIFIED nothing is kept.
        assertEquals(1, storedAfterRemoteCheck(user, AddDownloadedRevocationDataToStoreType.ALL, "all").size());
        assertEquals(0, storedAfterRemoteCheck(user, AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED, "bad").size());

        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).build();
        served.put("/ca.crl", crl.getEncoded());
        CRLInfo stored = single(storedAfterRemoteCheck(user, AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED, "good"));
        // "BC" names the BouncyCastle provider used to decode the stored CRL.
        assertEquals(crl, stored.getCRL("BC"));
        assertEquals(List.of(url("/ca.crl")), stored.getDistributionPointURIs());
        // The stored Last-Modified is the server's header value, so the stored copy can later be
        // compared with If-Modified-Since.
        assertEquals(new Date(lastModified), ((CRLInfoType) stored)
                .getDistributionPoint().getLastModified());
    }

    @Test
    void sizeLimitRefusesANewCrlAndAReplacementThatDoNotFit() throws Exception {
        CRLLocalStoreParameters params = params("store");
        CRLLocalStore store = new CRLLocalStore(params, null);
        X509CRL small = TestPKI.crl(ca, caKeys.getPrivate()).build();
        store.addCRL(false, ReasonsMask.allReasons, List.of(url("/ca.crl")), small, null);
        long used;
        try (Stream<Path> files = Files.walk(dir.resolve("store"))) {
            // The bytes used by one CRL plus the descriptor; the limit set next leaves only 100
            // bytes to spare.
            used = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        }
        params.setMaxSizePermitted(used + 100);

        TestPKI.Crl larger = TestPKI.crl(ca, caKeys.getPrivate())
                .updates(new Date(System.currentTimeMillis() - 1000), TestPKI.daysFromNow(7));
        // The test relies on ten revoked entries growing the CRL by more than those 100 spare
        // bytes.
        for (int i = 0; i < 10; i++) {
            larger.revoke(userCert(url("/ca.crl")), TestPKI.daysFromNow(-1), 1);
        }
        CRLStoreException replaced = assertThrows(CRLStoreException.class, () -> store.addCRL(false,
                ReasonsMask.allReasons, List.of(url("/ca.crl")), larger.build(), null));
        // A replacement for the same issuer and URI is refused too, with the size error as cause.
        assertInstanceOf(SizeLimitExceededException.class, replaced.getCause());

        KeyPair otherKeys = TestPKI.keyPair();
        X509CRL otherCRL = TestPKI.crl(TestPKI.ca("CN=Other CA", otherKeys).build(), otherKeys.getPrivate()).build();
        CRLStoreException added = assertThrows(CRLStoreException.class, () -> store.addCRL(false,
                ReasonsMask.allReasons, List.of(url("/other.crl")), otherCRL, null));
        assertInstanceOf(SizeLimitExceededException.class, added.getCause());

        // After both refusals, the original CRL is still the only one on disk.
        assertEquals(small, single(new CRLLocalStore(params, null).getCRLs(null)).getCRL("BC"));
        assertEquals(1, crlFiles("store"));
    }

    @Test
    void outdatedEntryIsRefreshedFromItsHttpDistributionPointWithTheAnsweringUriFirst() throws Exception {
        CRLLocalStoreParameters params = params("store");
        // Its nextUpdate lies three days in the past, so the store treats the entry as outdated
        // and refreshes it when it is read.
        X509CRL outdated = TestPKI.crl(ca, caKeys.getPrivate()).updates(TestPKI.daysFromNow(-10), TestPKI.daysFromNow(-3)).build();
        new CRLLocalStore(params, null).addCRL(false, ReasonsMask.allReasons,
                List.of(url("/gone.crl"), url("/ca.crl")), outdated, null);
        X509CRL fresh = TestPKI.crl(ca, caKeys.getPrivate()).build();
        served.put("/ca.crl", fresh.getEncoded());

        // Unlike the null used elsewhere, a fetcher list lets getCRLs download.
        CRLLocalStore store = new CRLLocalStore(params, List.of(new CRLFetcherHTTP()));
        CRLInfo refreshed = single(store.getCRLs(issuerSelector()));
        assertEquals(fresh, refreshed.getCRL("BC"));
        // /gone.crl was tried first and answered 404; /ca.crl answered, so it moves to the front
        // and is tried first next time.
        assertEquals(List.of(url("/ca.crl"), url("/gone.crl")), refreshed.getDistributionPointURIs());
        assertEquals(List.of("GET /gone.crl 404", "GET /ca.crl 200"), requests);
        // The fresh CRL replaced the old file rather than being added next to it.
        assertEquals(1, crlFiles("store"));
        assertEquals(fresh.getThisUpdate(), single(new CRLLocalStore(params, null).getCRLs(null)).getThisUpdate());

        // within the check interval, no request
        requests.clear();
        store.getCRLs(issuerSelector());
        assertTrue(requests.isEmpty());

        // past it, an unchanged Last-Modified keeps the CRL and a newer one brings the new CRL
        params.setCheckInterval(0);
        String filePath = ((CRLInfoType) refreshed).getFilePath();
        store.getCRLs(issuerSelector());
        // A HEAD request is sent first, then a conditional GET; the server's date equals the
        // stored one, so the GET yields 304 and the stored file stays as it is.
        assertEquals(List.of("HEAD /ca.crl 200", "GET /ca.crl 304"), requests);
        assertEquals(filePath, ((CRLInfoType) refreshed).getFilePath());

        X509CRL newer = TestPKI.crl(ca, caKeys.getPrivate()).updates(new Date(), TestPKI.daysFromNow(7)).build();
        served.put("/ca.crl", newer.getEncoded());
        // One minute keeps whole seconds and puts the server's date after the stored one, so the
        // next GET answers 200 with the newer CRL.
        lastModified += 60000;
        assertEquals(newer, single(store.getCRLs(issuerSelector())).getCRL("BC"));
    }

    @Test
    void missingCrlIsDownloadedFromTheSelectorUrisOnlyWithFetchers() throws Exception {
        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).build();
        served.put("/c.crl", crl.getEncoded());
        CRLInfoSelector selector = issuerSelector();
        // A mutable copy is passed, and the selector's own order is checked afterwards to show
        // that it was left unchanged.
        selector.setDistributionPointURIs(new ArrayList<>(List.of(url("/a.crl"), url("/b.crl"), url("/c.crl"))));
        selector.setReasons(ReasonsMask.allReasons);

        // Without fetchers a missing CRL is simply not found, and no request is made.
        assertTrue(new CRLLocalStore(params("store"), null).getCRLs(selector).isEmpty());
        assertTrue(requests.isEmpty());

        CRLInfo downloaded = single(new CRLLocalStore(params("store"), List.of(new CRLFetcherHTTP())).getCRLs(selector));
        assertEquals(crl, downloaded.getCRL("BC"));
        // /a.crl and /b.crl get 404 and /c.crl answers, so the stored entry lists the answering
        // URI first, then the others in their original order.
        assertEquals(List.of(url("/c.crl"), url("/a.crl"), url("/b.crl")), downloaded.getDistributionPointURIs());
        assertEquals(List.of(url("/a.crl"), url("/b.crl"), url("/c.crl")), selector.getDistributionPointURIs());
        assertEquals(crl, single(new CRLLocalStore(params("store"), null).getCRLs(selector)).getCRL("BC"));
    }

    @Test
    void addCrlKeepsOneEntryPerIssuerAndUriWithTheNewestCrlAndMergedUris() throws Exception {
        CRLLocalStore store = new CRLLocalStore(params("store"), null);
        // Three CRLs with thisUpdate two days back, the default, and four days back: the middle
        // one is the newest and the last the oldest.
        X509CRL first = TestPKI.crl(ca, caKeys.getPrivate()).updates(TestPKI.daysFromNow(-2), TestPKI.daysFromNow(5)).build();
        X509CRL newer = TestPKI.crl(ca, caKeys.getPrivate()).build();
        X509CRL older = TestPKI.crl(ca, caKeys.getPrivate()).updates(TestPKI.daysFromNow(-4), TestPKI.daysFromNow(3)).build();

        CRLInfo entry = store.addCRL(false, ReasonsMask.allReasons, List.of(url("/a.crl")), first, null);
        // Sharing /a.crl puts it in the same entry, which takes the newer CRL and merges the URIs
        // in first-seen order into /a.crl, /b.crl.
        assertEquals(entry, store.addCRL(false, ReasonsMask.allReasons, List.of(url("/b.crl"), url("/a.crl")), newer, null));
        // An older CRL for the same URI is ignored, and the entry stays the same.
        assertEquals(entry, store.addCRL(false, ReasonsMask.allReasons, List.of(url("/a.crl")), older, null));
        // The same older CRL under a new URI shares no URI with the entry, so a second entry is
        // created.
        assertNotEquals(entry, store.addCRL(false, ReasonsMask.allReasons, List.of(url("/c.crl")), older, null));

        List<CRLInfo> entries = new ArrayList<>(new CRLLocalStore(params("store"), null).getCRLs(issuerSelector()));
        assertEquals(2, entries.size());
        assertEquals(newer, entries.get(0).getCRL("BC"));
        assertEquals(List.of(url("/a.crl"), url("/b.crl")), entries.get(0).getDistributionPointURIs());
        assertEquals(older, entries.get(1).getCRL("BC"));
        // Two entries, and so two CRL files; the superseded first CRL left none behind.
        assertEquals(2, crlFiles("store"));
    }

    @Test
    void brokenDescriptorIsReplacedByAnEmptyOne() throws Exception {
        File descriptor = dir.resolve("store").resolve("CRLLocalStore.xml").toFile();
        descriptor.getParentFile().mkdirs();
        // A descriptor file that is not XML at all.
        Files.writeString(descriptor.toPath(), "not a descriptor", StandardCharsets.UTF_8);

        CRLLocalStore store = new CRLLocalStore(params("store"), null);
        assertTrue(store.getCRLs(null).isEmpty());
        // Reading falls back to an empty store and rewrites the descriptor with an empty
        // CRLLocalStore root.
        assertTrue(Files.readString(descriptor.toPath(), StandardCharsets.UTF_8).contains("<CRLLocalStore"));

        store.addCRL(false, ReasonsMask.allReasons, List.of(url("/ca.crl")), TestPKI.crl(ca, caKeys.getPrivate()).build(), null);
        // The rewritten descriptor is usable: an added CRL persists for a new store.
        assertEquals(1, new CRLLocalStore(params("store"), null).getCRLs(null).size());
    }
}

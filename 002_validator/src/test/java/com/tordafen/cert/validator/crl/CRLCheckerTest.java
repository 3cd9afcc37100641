package com.tordafen.cert.validator.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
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

    private static final long HOUR = 3600_000L;
    private static final RevocationDataSourceMask LOCAL_CLIENT =
            new RevocationDataSourceMask(RevocationDataSource.LOCAL_CLIENT.value());
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.tordafen.cert.validator.Internationalization");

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
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            REQUESTS.add(exchange.getRequestMethod() + " " + path);
            byte[] body = FILES.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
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

    private static DistributionPoint dp(String uri, int reasons, String crlIssuer) {
        return new DistributionPoint(uri == null ? null : new DistributionPointName(new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, uri))),
                reasons == 0 ? null : new ReasonFlags(reasons),
                crlIssuer == null ? null : new GeneralNames(new GeneralName(new X500Name(crlIssuer))));
    }

    private static X509Certificate endEntity(String dn, DistributionPoint... points) throws Exception {
        TestPKI.Cert cert = TestPKI.cert(dn, TestPKI.keyPair()).issuer(ca, caKeys.getPrivate());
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
        return (CRLCheckerResult) new CRLChecker(params).check(Arrays.asList(cert), 0, new TrustAnchor(ca, null), mask);
    }

    /** The exceptions of the cause tree of a checker failure, depth first. */
    private static List<Throwable> tree(Throwable t) {
        List<Throwable> all = new ArrayList<>();
        all.add(t);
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
        return tree(t).stream().filter(e -> e instanceof CRLCheckerException
                && ((CRLCheckerException) e).getErrorCode() == code).findFirst()
                .orElseThrow(() -> new AssertionError("no code " + code + " in " + tree(t))).getMessage();
    }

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

    @Test
    void crlOfTheIssuerFromTheCertStoresGivesTheStatus() throws Exception {
        X509Certificate good = endEntity("CN=Good");
        X509Certificate revoked = endEntity("CN=Revoked");
        Date revocationDate = new Date(System.currentTimeMillis() - HOUR);
        X509CRL crl = TestPKI.crl(ca, caKeys.getPrivate()).revoke(revoked, revocationDate, CRLReason.keyCompromise).build();
        CRLCheckerParameters params = params(crl);

        CRLCheckerResult result = check(params, good, LOCAL_CLIENT);
        assertTrue(result.getCertStatus().isUnrevoked());
        assertEquals(RevocationDataSource.LOCAL_CLIENT,
                result.getCRLDPCheckingResults().get(0).getRevocationDataSource());

        CertStatus status = check(params, revoked, LOCAL_CLIENT).getCertStatus();
        assertEquals(CRLReason.keyCompromise, status.getCertStatus());
        assertEquals(revocationDate.getTime() / 1000, status.getRevocationDate().getTime() / 1000);
    }

    @Test
    void crlDownloadedFromTheDistributionPointGivesTheStatus() throws Exception {
        X509Certificate cert = endEntity("CN=Remote", dp(url("remote.crl"), 0, null));
        publish("remote.crl", TestPKI.crl(ca, caKeys.getPrivate()).build());

        CRLCheckerResult result = check(params(), cert, RevocationDataSourceMask.REMOTE_ONLY);

        assertTrue(result.getCertStatus().isUnrevoked());
        CRLDPCheckerResult dpResult = result.getCRLDPCheckingResults().get(0);
        assertEquals(url("remote.crl"), dpResult.getURI());
        assertEquals(RevocationDataSource.REMOTE, dpResult.getRevocationDataSource());
    }
}

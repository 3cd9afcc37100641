/*
 * Serves an intermediate CA certificate from a local HTTP server as DER, PEM, PKCS#7, and through
 * a 302 redirect to the DER copy. Each test then builds a path for a target whose caIssuers access
 * URLs point there, with only the root as trust anchor. @BeforeEach creates fresh keys,
 * certificates and a server for every test, and @AfterEach stops that server, so tests share no
 * state. The tests cover each encoding, falling back from a failing URL to the next one, and the
 * error when nothing listens at the URL.
 */
package com.tordafen.cert.validator.cert.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderErrorCodes;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.TestPKI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CAIssuersFetcherHTTPTest {

    private HttpServer server;
    private KeyPair rootKeys;
    private X509Certificate root;
    private KeyPair caKeys;
    private X509Certificate ca;

    @BeforeEach
    void start() throws Exception {
        rootKeys = TestPKI.keyPair();
        root = TestPKI.ca("CN=Root", rootKeys).build();
        caKeys = TestPKI.keyPair();
        ca = TestPKI.cert("CN=CA", caKeys).ca().issuer(root, rootKeys.getPrivate()).build();
        // PEM form: MIME Base64 of the DER bytes between the standard armour lines, encoded as
        // ASCII below.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        // A one-certificate CertPath encoded as PKCS#7 gives the .p7c variant.
        byte[] pkcs7 = CertificateFactory.getInstance("X.509")
                .generateCertPath(Collections.singletonList(ca)).getEncoded("PKCS7");

        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default; tests
        // read the real port back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ca.der", ca.getEncoded());
        serve("/ca.pem", pem.getBytes(StandardCharsets.US_ASCII));
        serve("/ca.p7c", pkcs7);
        // A relative Location with no body (length -1), so the fetcher must follow the redirect to
        // reach /ca.der.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/ca.der");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * Each path gets its own context that answers 200 with the exact body length, then closes the
     * exchange so the response completes.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * The target is signed by the intermediate CA but the CA is not placed anywhere the builder
     * can see it, so it can only be found through these URLs, tried in the given order.
     */
    private X509Certificate target(String... caIssuersURLs) throws Exception {
        return TestPKI.cert("CN=Target", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .authorityInfoAccess(AccessDescription.id_ad_caIssuers, caIssuersURLs).build();
    }

    private List<LPCertPath> build(X509Certificate target) throws Exception {
        LPCertPathBuilderParameters params = new LPCertPathBuilderParameters(
                Collections.singleton(new TrustAnchor(root, null)));
        params.setCaIssuersFetcher(new CAIssuersFetcherHTTP());
        // The first test reads getCertPathsFromTrustAnchor, which this flag requests.
        params.setBuildCertPathsFromTrustAnchor(true);
        return new LPCertPathBuilder().build(params, target, null).getCertPaths();
    }

    @Test
    void fetchesTheMissingIssuerFromTheCAIssuersURL() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same assertions run once per encoding; the path string is passed as the failure
        // message to show which one failed.
        for (String path : new String[] { "/ca.der", "/ca.pem", "/ca.p7c", "/moved" }) {
            X509Certificate target = target(base + path);
            List<LPCertPath> paths = build(target);
            assertEquals(1, paths.size(), path);
            // The built path holds only the target, and the fetched CA is reported as its trust
            // anchor.
            assertEquals(Collections.singletonList(target), paths.get(0).getCertPath().getCertificates(), path);
            assertEquals(ca, paths.get(0).getTrustAnchor().getTrustedCert(), path);
            // The path from the configured root down to the fetched CA lists the CA first, then
            // the root.
            assertEquals(List.of(ca, root), paths.get(0).getCertPathsFromTrustAnchor().get(0).getCertificates(), path);
        }
    }

    @Test
    void aFailingCAIssuersURLIsFollowedByTheNextOne() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // No context is registered for /missing, so that fetch fails and the CA must come from the
        // second URL.
        X509Certificate target = target(base + "/missing", base + "/ca.der");
        assertEquals(ca, build(target).get(0).getTrustAnchor().getTrustedCert());
    }

    @Test
    void anUnreachableCAIssuersURLFindsNoPath() throws Exception {
        // A server is bound and stopped at once to obtain a port number on which nothing listens
        // any longer.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = closed.getAddress().getPort();
        closed.start();
        closed.stop(0);
        X509Certificate target = target("http://127.0.0.1:" + port + "/ca.der");

        // The failed fetch surfaces as a path-not-found builder error rather than as a network
        // exception.
        LPCertPathBuilderException e = assertThrows(LPCertPathBuilderException.class, () -> build(target));
        assertEquals(LPCertPathBuilderErrorCodes.CERT_PATH_NOT_FOUND, e.getErrorCode());
    }
}

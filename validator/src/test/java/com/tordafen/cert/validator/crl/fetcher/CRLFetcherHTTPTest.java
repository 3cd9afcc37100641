/*
 * Tests the HTTP CRL fetcher against an in-process HTTP server bound to an ephemeral loopback
 * port, started once for the class and stopped after all tests. The server has three contexts. One
 * answers 302 towards the CRL path. One returns three bytes that do not form a CRL. The CRL path
 * itself answers 304 to a recent enough If-Modified-Since and sends headers only to HEAD. The
 * tests check the fetched CRL, its digest, its Last-Modified date and length, the null result when
 * the held copy is current, and that each kind of failure ends in CRLFetcherException.
 */
package com.tordafen.cert.validator.crl.fetcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLFetcherHTTPTest {

    /**
     * Epoch milliseconds with no sub-second part, so the value survives the whole-second RFC 1123
     * Last-Modified header unchanged and can be compared exactly with what the fetcher parses
     * back.
     */
    private static final long LAST_MODIFIED = 1_700_000_000_000L;

    private static HttpServer server;
    private static X509CRL crl;

    @BeforeAll
    static void start() throws Exception {
        KeyPair keys = TestPKI.keyPair();
        crl = TestPKI.crl(TestPKI.ca("CN=HTTP CA", keys).build(), keys.getPrivate()).build();
        byte[] body = crl.getEncoded();
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(LAST_MODIFIED).atZone(ZoneOffset.UTC));

        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/ca.crl");
            // A redirect with no body; the fetch only succeeds if the fetcher follows Location to
            // the CRL path.
            reply(exchange, 302, null);
        });
        server.createContext("/garbage", exchange -> reply(exchange, 200, new byte[] { 1, 2, 3 }));
        server.createContext("/ca.crl", exchange -> {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // Equal counts as not modified: a client sending exactly LAST_MODIFIED gets 304, while
            // any earlier date falls through to a full answer.
            if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli() >= LAST_MODIFIED) {
                reply(exchange, 304, null);
                return;
            }
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // reply() passes -1 for a bodiless answer, so the length the HEAD request reports
                // has to be set by hand to the DER size of the CRL.
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                reply(exchange, 200, null);
            } else {
                reply(exchange, 200, body);
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // -1 tells HttpServer that no body follows; otherwise the exact body length is announced.
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void crlIsFetchedThroughRedirectsWithItsDigestAndDates() throws Exception {
        CRLFetcherHTTP fetcher = new CRLFetcherHTTP();
        CRLFetcherParameters params = new CRLFetcherParameters(url("/moved"));
        params.setDigestAlgorithmOID(LP7MessageDigestAlgorithm.SHA1.getAlgorithmOID());

        CRLFetcherResult result = fetcher.getCRL(params);

        assertEquals(crl, result.getCRL());
        // The result keeps the URI that was asked for, not the redirect target.
        assertEquals(url("/moved"), result.getURI());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(crl.getEncoded()), result.getDigestValue());
        assertEquals(LAST_MODIFIED, result.getLastModified().getTime());
        assertEquals(LAST_MODIFIED, fetcher.getLastModified(url("/moved")));
        assertEquals(crl.getEncoded().length, fetcher.getContentLength(url("/moved")));

        // not modified since the date of the copy held
        params.setLastModified(new Date(LAST_MODIFIED));
        // The server answers 304 here, and the fetcher reports that as null rather than as an
        // exception.
        assertNull(fetcher.getCRL(params));
    }

    @Test
    void failedFetchesEndInCRLFetcherException() {
        CRLFetcherHTTP fetcher = new CRLFetcherHTTP();
        // No context matches this path, so HttpServer answers 404.
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(new CRLFetcherParameters(url("/missing"))));
        // A 200 answer whose three bytes cannot be parsed as a CRL.
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(new CRLFetcherParameters(url("/garbage"))));
        // A URI of a scheme other than HTTP, given to the HTTP fetcher.
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(new CRLFetcherParameters("ldap://127.0.0.1/c=FR")));
        CRLFetcherParameters unknownDigest = new CRLFetcherParameters(url("/ca.crl"));
        unknownDigest.setDigestAlgorithmOID("1.2.3.4");
        // The CRL itself is served normally here, so the failure can only come from the digest
        // algorithm OID set just above.
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(unknownDigest));
    }
}

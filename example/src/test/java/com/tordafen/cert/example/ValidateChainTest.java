/*
 * End-to-end test of ValidateChain.main: it builds a three-level PKI, serves each CA's CRL from a
 * local HTTP server named in the certificates' distribution points, writes the certificates to
 * files and runs main with standard output captured. The captured text is checked for the dumped
 * chain and for a VALID result with CRL-based statuses for the signer and the CA.
 */
package com.tordafen.cert.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.TestPKI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidateChainTest {

    @TempDir
    Path dir;

    @Test
    void exampleBuildsPrintsAndValidatesAChainOfFiles() throws Exception {
        // Port 0 lets the system choose a free port; the URL is built from the bound port before
        // any certificate is made, because the distribution points embed it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        KeyPair rootKeys = TestPKI.keyPair();
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.ca("CN=Example Root", rootKeys).build();
        X509Certificate ca = TestPKI.ca("CN=Example CA", caKeys).issuer(root, rootKeys.getPrivate())
                .crlDistributionPoints(url + "/root.crl").build();
        X509Certificate ee = TestPKI.cert("CN=Example Signer", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .crlDistributionPoints(url + "/ca.crl").build();
        // Each CRL is signed by the issuing CA: root.crl by the root, which covers the CA, and
        // ca.crl by the CA, which covers the signer.
        Map<String, byte[]> crls = Map.of("/root.crl", TestPKI.crl(root, rootKeys.getPrivate()).build().getEncoded(),
                "/ca.crl", TestPKI.crl(ca, caKeys.getPrivate()).build().getEncoded());
        server.createContext("/", exchange -> {
            byte[] body = crls.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, meaning no body; HEAD requests get the status
            // and length but no body, since HEAD responses carry none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null && !"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        // The anchor as PEM, the others as DER
        Files.writeString(dir.resolve("root.pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(root.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.write(dir.resolve("ca.der"), ca.getEncoded());
        Files.write(dir.resolve("ee.der"), ee.getEncoded());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Output is redirected into the buffer; the finally block restores System.out and stops
        // the server even if main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // Argument order matches main: store folder, PEM anchor, DER target, then the DER
            // intermediate.
            ValidateChain.main(new String[] { dir.resolve("stores").toString(), dir.resolve("root.pem").toString(),
                    dir.resolve("ee.der").toString(), dir.resolve("ca.der").toString() });
        } finally {
            System.setOut(saved);
            server.stop(0);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // The dump starts with the target because main prints the chain before validating; the two
        // status lines pair the signer and the CA with their CRL results in chain order.
        assertTrue(printed.startsWith("SubjectDN: CN=Example Signer\n"), printed);
        assertTrue(printed.contains("SubjectDN: CN=Example CA\n") && printed.contains("SubjectDN: CN=Example Root\n"), printed);
        assertTrue(printed.contains("\nVALID at ") && printed.contains("\n  CN=Example Signer: not revoked (CRL)\n"
                + "  CN=Example CA: not revoked (CRL)\n"), printed);
    }
}

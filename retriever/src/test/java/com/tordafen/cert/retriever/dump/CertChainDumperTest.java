/*
 * Dumps a two-certificate chain through CertChainDumper with the stdout, stderr and logging
 * dumpers and checks that all three write the same text. The signer carries a code-signing
 * extended key usage and an unknown critical extension so that those sections appear. The stdout
 * dump is split into per-certificate blocks to check field lines. The logging dumper is observed
 * by a java.util.logging handler on the logger named after its class, so each record must be at
 * FINE.
 */
package com.tordafen.cert.retriever.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.TestPKI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.Test;

class CertChainDumperTest {

    @Test
    void chainIsDumpedToStdOutStdErrAndTheDebugLog() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Root CA", caKeys).build();
        X509Certificate signer = TestPKI.cert("CN=Signer", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .extendedKeyUsage(KeyPurposeId.id_kp_codeSigning)
                .extension(new ASN1ObjectIdentifier("1.2.3.4"), true, new DERUTF8String("x")).build();
        X509Certificate[] chain = { signer, ca };

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        // Both streams are redirected here and restored in finally, so a failing dump cannot leave
        // System.out or System.err redirected.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            new CertChainDumper(new StdOutCertDumper()).displayCertificateChain(chain);
            new CertChainDumper(new StdErrCertDumper()).displayCertificateChain(chain);
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
        String dump = out.toString("UTF-8");
        assertEquals(dump, err.toString("UTF-8"));

        // Each block ends with a line of hashes and a blank line; split drops the empty trailing
        // piece, leaving one block per certificate.
        String[] certs = dump.split("##############################\\R\\R");
        assertEquals(2, certs.length);
        String first = certs[0];
        assertTrue(first.startsWith("SubjectDN: CN=Signer\nIssuerDN: CN=Root CA\nSignature algorithm: SHA256withECDSA ("
                + signer.getSigAlgOID() + ")\n"), first);
        assertTrue(first.contains("Not after: " + signer.getNotAfter() + "\n"), first);
        // The serial is expected as hex of the BigInteger's two's-complement bytes, so a sign byte
        // appears when the top bit is set, for example 0x80 becomes 0080.
        assertTrue(first.contains("Serial Number: " + HexFormat.of().formatHex(signer.getSerialNumber().toByteArray())), first);
        assertTrue(first.contains("Public Key Algorithm: EC\nPublic Key Size: 256\n"), first);
        // The code-signing purpose added above is shown by its OID.
        assertTrue(first.contains("Extended Key Usages:\n1.3.6.1.5.5.7.3.3 => "), first);
        // getExtensionValue returns the DER OCTET STRING that wraps the extension value, and the
        // dump shows exactly those bytes in both Base64 and hex.
        byte[] critical = signer.getExtensionValue("1.2.3.4");
        assertTrue(first.contains("Critical Extensions:\n1.2.3.4 => Base64: " + Base64.getEncoder().encodeToString(critical)
                + " Hex: " + HexFormat.of().formatHex(critical)), first);
        assertTrue(first.contains("Non Critical Extensions:\n"), first);
        // digitalSignature, keyCertSign and cRLSign of the CA: bits 0, 5 and 6.
        assertTrue(certs[1].contains("Key Usage: 100001100\n"), certs[1]);

        Logger logger = Logger.getLogger(Log4jCertDumper.class.getName());
        StringBuilder log = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                assertEquals(Level.FINE, record.getLevel());
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // FINE is below the default INFO threshold, so the logger level is lowered for the dump
        // and set back to null afterwards so the logger again inherits its parent's level.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            new CertChainDumper(new Log4jCertDumper()).displayCertificateChain(chain);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        // A newline is appended after each message, and the joined text must equal the stdout
        // dump.
        assertEquals(dump, log.toString());
    }
}

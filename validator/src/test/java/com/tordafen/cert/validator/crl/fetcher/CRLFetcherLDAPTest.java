/*
 * Tests the LDAP CRL fetcher against an in-memory UnboundID directory with a plain LDAP and an
 * LDAPS listener on loopback. Setup builds a CRL and an ARL from two self-signed CAs and stores
 * them as binary attributes on two entries. It also adds an entry without any list. It makes a
 * self-signed TLS certificate that the server presents and that only the client TLS context
 * trusts. Tests read both lists by base DN, search over LDAPS with the client context set as JVM
 * default, and expect CRLFetcherException for a missing DN, an entry without a list, and a server
 * that never answers.
 */
package com.tordafen.cert.validator.crl.fetcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.tordafen.cert.validator.TestPKI;
import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRLFetcherLDAPTest {

    private static InMemoryDirectoryServer directory;
    private static X509CRL crl;
    private static X509CRL arl;
    private static SSLContext clientTLS;

    @BeforeAll
    static void start() throws Exception {
        KeyPair keys = TestPKI.keyPair();
        crl = TestPKI.crl(TestPKI.ca("CN=LDAP CA", keys).build(), keys.getPrivate()).build();
        KeyPair rootKeys = TestPKI.keyPair();
        arl = TestPKI.crl(TestPKI.ca("CN=LDAP Root", rootKeys).build(), rootKeys.getPrivate()).build();

        // The LDAPS listener's certificate, trusted by the client's TLS context alone
        KeyPair tlsKeys = TestPKI.keyPair();
        X509Certificate tlsCert = TestPKI.cert("CN=127.0.0.1", tlsKeys).extension(Extension.subjectAlternativeName,
                false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))).build();
        // The same password protects the key entry and unlocks it in the key manager; the two must
        // match or init fails.
        char[] password = "test".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty in-memory key store that can then be filled.
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[] { tlsCert });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("tls", tlsCert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trustStore);
        SSLContext serverTLS = SSLContext.getInstance("TLS");
        // The server context gets only key managers and the client context only trust managers;
        // the null arguments select the defaults for the rest.
        serverTLS.init(keyManagers.getKeyManagers(), null, null);
        clientTLS = SSLContext.getInstance("TLS");
        clientTLS.init(null, trustManagers.getTrustManagers(), null);

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test,c=FR");
        // Both listeners use port 0; getListenPort() with no name reports the first one, the plain
        // LDAP listener, and the LDAPS port is read by its name.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null), InMemoryListenerConfig.createLDAPSConfig("ldaps",
                InetAddress.getByName("127.0.0.1"), 0, serverTLS.getServerSocketFactory(), null));
        // With no schema the directory does not validate entries, so these object classes and
        // ";binary" attribute options are accepted as given.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add(new Entry("o=Test,c=FR", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
        // The CA's list sits in certificateRevocationList and the root's in
        // authorityRevocationList, so the fetcher must read either attribute.
        directory.add(new Entry("cn=LDAP CA,o=Test,c=FR", new Attribute("objectClass", "cRLDistributionPoint"),
                new Attribute("cn", "LDAP CA"), new Attribute("certificateRevocationList;binary", crl.getEncoded())));
        directory.add(new Entry("cn=LDAP Root,o=Test,c=FR", new Attribute("objectClass", "certificationAuthority"),
                new Attribute("cn", "LDAP Root"), new Attribute("authorityRevocationList;binary", arl.getEncoded())));
        // An existing entry with neither list, used to make the fetch fail after the base DN is
        // found.
        directory.add(new Entry("cn=Empty,o=Test,c=FR", new Attribute("objectClass", "person"), new Attribute("cn", "Empty")));
        directory.startListening();
    }

    @AfterAll
    static void stop() {
        // true also closes any open client connections.
        directory.shutDown(true);
    }

    private static String uri(String baseDN) {
        return "ldap://127.0.0.1:" + directory.getListenPort() + "/" + baseDN;
    }

    @Test
    void crlAndArlAreReadFromTheEntryOfTheBaseDN() throws Exception {
        CRLFetcherLDAP fetcher = new CRLFetcherLDAP();
        // reversed and URI-encoded base DN
        CRLFetcherParameters params = new CRLFetcherParameters(uri("c=FR,o=Test,cn=LDAP%20CA"));
        params.setDigestAlgorithmOID(LP7MessageDigestAlgorithm.SHA1.getAlgorithmOID());

        CRLFetcherResult result = fetcher.getCRL(params);

        assertEquals(crl, result.getCRL());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(crl.getEncoded()), result.getDigestValue());
        // The ARL entry is named in forward order, so both RDN orders are covered.
        assertEquals(arl, fetcher.getCRL(new CRLFetcherParameters(uri("cn=LDAP Root,o=Test,c=FR"))).getCRL());
    }

    @Test
    void anLdapsURIIsSearchedOverTLS() throws Exception {
        // The default SSLContext is JVM-wide, so it is swapped for the one trusting tlsCert only
        // for this test and restored in finally whatever happens.
        SSLContext saved = SSLContext.getDefault();
        SSLContext.setDefault(clientTLS);
        try {
            CRLFetcherParameters params = new CRLFetcherParameters(
                    "ldaps://127.0.0.1:" + directory.getListenPort("ldaps") + "/cn=LDAP CA,o=Test,c=FR");
            assertEquals(crl, new CRLFetcherLDAP().getCRL(params).getCRL());
        } finally {
            SSLContext.setDefault(saved);
        }
    }

    @Test
    void missingBaseDNOrCrlEndsInCRLFetcherException() {
        CRLFetcherLDAP fetcher = new CRLFetcherLDAP();
        // A URI with no base DN at all.
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(new CRLFetcherParameters(
                "ldap://127.0.0.1:" + directory.getListenPort())));
        assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(new CRLFetcherParameters(uri("cn=Empty,o=Test,c=FR"))));
    }

    @Test
    void aServerThatNeverAnswersFailsAfterTheTimeouts() throws Exception {
        // The JDK's LDAP client waits for the bind's answer with the connect timeout, then for the others with the read one
        CRLFetcherLDAP fetcher = new CRLFetcherLDAP(new RuntimeNetworkParameters() {
            @Override
            public int getConnectionTimeout() {
                return 1000;
            }

            @Override
            public int getReadTimeout() {
                return 1000;
            }
        });
        // The system accepts the TCP connection into the backlog of 1, but nothing ever reads or
        // replies, so the fetcher's bind waits until a timeout fires.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CRLFetcherParameters params = new CRLFetcherParameters(
                    "ldap://127.0.0.1:" + silent.getLocalPort() + "/cn=LDAP CA,o=Test,c=FR");
            // Preemptive, so a fetcher that hangs fails the test after 10 seconds instead of
            // blocking the run.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(CRLFetcherException.class, () -> fetcher.getCRL(params)));
        }
    }
}

/*
 * Runs BasicCertPathValidator end to end on a path of end entity and issuing CA under a
 * self-signed root. setUp starts an in-memory LDAP directory and an HTTP OCSP responder on free
 * ports and embeds those ports in the certificates' CRL distribution point and OCSP access URL. It
 * publishes the root's CRL and gives the validator empty local CRL and OCSP stores in a temporary
 * directory. Tests swap the responder or delete the CRL entry, then validate and inspect results,
 * exceptions, store contents and recorded OCSP requests.
 */
package com.tordafen.cert.validator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tordafen.cert.validator.LPCertPathValidatorException;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationCheckerResult;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevokedCertStatusException;
import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.UndeterminedCertStatusException;
import com.tordafen.cert.validator.crl.CRLChecker;
import com.tordafen.cert.validator.crl.CRLCheckerResult;
import com.tordafen.cert.validator.crl.store.CRLInfoSelector;
import com.tordafen.cert.validator.crl.store.local.CRLLocalStore;
import com.tordafen.cert.validator.crl.store.local.CRLLocalStoreParameters;
import com.tordafen.cert.validator.ocsp.OCSPChecker;
import com.tordafen.cert.validator.ocsp.OCSPCheckerResult;
import com.tordafen.cert.validator.ocsp.OCSPResponses;
import com.tordafen.cert.validator.ocsp.store.local.OCSPLocalStore;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Full path validation: the root's CRL for the intermediate CA is served over LDAP, the end
 * entity's status by an OCSP responder over HTTP, both on 127.0.0.1.
 */
class BasicCertPathValidatorTest {

    /**
     * LDAP entry holding the root's CRL; it must match the DN in the CA's distribution point URL,
     * so deleting it leaves the remote CRL lookup with nothing to find.
     */
    private static final String CRL_DN = "cn=Root CA,dc=test";

    @TempDir
    Path dir;

    private InMemoryDirectoryServer ldap;
    private HttpServer http;
    /**
     * Read by the HTTP server's thread on every request while tests replace it from the test
     * thread; volatile makes each replacement visible to the next request.
     */
    private volatile OCSPResponses responder;
    /**
     * Filled from the server thread through answer, hence a concurrent list; tests count it to
     * tell remote OCSP lookups from local-store hits.
     */
    private final List<OCSPReq> ocspRequests = new CopyOnWriteArrayList<>();

    private KeyPair rootKeys;
    private KeyPair caKeys;
    private X509Certificate root;
    private X509Certificate ca;
    private X509Certificate ee;
    private CertPath path;
    private BasicCertPathValidatorParameters params;
    private OCSPLocalStore ocspStore;
    private CRLLocalStore crlStore;

    @BeforeEach
    void setUp() throws Exception {
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        config.setSchema(null);
        // Port 0 lets the system choose a free port, read back later with getListenPort for the
        // distribution point URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", localhost, 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // The base entry must exist before publishRootCRL can add its child entry.
        ldap.add(new Entry("dc=test", new Attribute("objectClass", "top", "domain"), new Attribute("dc", "test")));
        ldap.startListening();

        http = HttpServer.create(new InetSocketAddress(localhost, 0), 0);
        // The handler looks up the current responder on each exchange, so tests change OCSP
        // answers without restarting the server.
        http.createContext("/ocsp", exchange -> responder.answer(exchange, ocspRequests));
        http.start();

        rootKeys = TestPKI.keyPair();
        caKeys = TestPKI.keyPair();
        root = TestPKI.ca("CN=Root CA", rootKeys).build();
        // The URL names the root's entry (with the space encoded) and the binary CRL attribute
        // that publishRootCRL fills.
        ca = TestPKI.ca("CN=Issuing CA", caKeys).issuer(root, rootKeys.getPrivate())
                .crlDistributionPoints("ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Root%20CA,dc=test"
                        + "?certificateRevocationList;binary").build();
        ee = TestPKI.cert("CN=Signer", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate())
                .authorityInfoAccess(AccessDescription.id_ad_ocsp,
                        "http://127.0.0.1:" + http.getAddress().getPort() + "/ocsp").build();
        // End entity first, CA second, root left out as the trust anchor; the revocation results
        // come back in this same order.
        path = CertificateFactory.getInstance("X.509").generateCertPath(List.of(ee, ca));
        // Signed with the CA's key, so the answer is issued by the end entity's own issuer.
        responder = OCSPResponses.byName(ca, caKeys.getPrivate()).knows(ee, CertificateStatus.GOOD);
        publishRootCRL();

        // The caller's part: the two stores; the CRL one has no fetcher, so CRLs come through the validator's
        CRLLocalStoreParameters storeParams = new CRLLocalStoreParameters();
        storeParams.setBaseDirectory(dir.resolve("crls").toFile());
        crlStore = new CRLLocalStore(storeParams, null);
        ocspStore = OCSPLocalStore.getInstance(dir.resolve("ocsp").toFile(), 0);
        params = new BasicCertPathValidatorParameters();
        params.setCRLStore(crlStore);
        params.setOCSPStore(ocspStore);
        params.setProvider("BC");
    }

    @AfterEach
    void tearDown() {
        ldap.shutDown(true);
        http.stop(0);
    }

    /**
     * Stores the DER bytes of a root-signed CRL under the attribute the distribution point asks
     * for; called again by a test after it deletes the entry.
     */
    private void publishRootCRL() throws Exception {
        ldap.add(new Entry(CRL_DN, new Attribute("objectClass", "top", "cRLDistributionPoint"), new Attribute("cn", "Root CA"),
                new Attribute("certificateRevocationList;binary", TestPKI.crl(root, rootKeys.getPrivate()).build().getEncoded())));
    }

    private LPCertPathValidatorResult validate(boolean checkRevocation) throws Exception {
        return validate(checkRevocation, new Date());
    }

    /**
     * The root serves both as the only trust anchor in the set and as the anchor passed
     * explicitly.
     */
    private LPCertPathValidatorResult validate(boolean checkRevocation, Date date) throws Exception {
        TrustAnchor anchor = new TrustAnchor(root, null);
        return new BasicCertPathValidator(params).validate(path, Set.of(anchor), anchor, date, checkRevocation);
    }

    /**
     * A first run must fetch both statuses remotely and store one OCSP response and one root CRL;
     * a second run with both servers stopped must then succeed from the stores alone.
     */
    @Test
    void validationChecksEveryCertificateAndKeepsWhatItDownloadedInTheStores() throws Exception {
        List<RevocationCheckerResult> results = validate(true).getRevocationResult();

        assertEquals(2, results.size());
        OCSPCheckerResult eeResult = assertInstanceOf(OCSPCheckerResult.class, results.get(0));
        assertSame(ee, eeResult.getCertificate());
        assertEquals(RevocationDataSource.REMOTE, eeResult.getRevocationDataSource());
        CRLCheckerResult caResult = assertInstanceOf(CRLCheckerResult.class, results.get(1));
        assertSame(ca, caResult.getCertificate());
        assertTrue(eeResult.getCertStatus().isUnrevoked() && caResult.getCertStatus().isUnrevoked());
        assertEquals(1, ocspStore.size());
        CRLInfoSelector rootCRLs = new CRLInfoSelector();
        rootCRLs.addIssuerPrincipal(root.getSubjectX500Principal());
        assertEquals(1, crlStore.getCRLs(rootCRLs).size());

        // With both servers down, any remote lookup would fail, so success proves the stored data
        // was used.
        ldap.shutDown(true);
        http.stop(0);
        results = validate(true).getRevocationResult();
        assertEquals(RevocationDataSource.LOCAL_STORE, ((OCSPCheckerResult) results.get(0)).getRevocationDataSource());
        assertTrue(results.get(1).getCertStatus().isUnrevoked());
        // Still one request: the second run never reached the responder.
        assertEquals(1, ocspRequests.size());
    }

    @Test
    void revokedUndeterminedAndUnsettledCertificatesFailTheValidation() throws Exception {
        // No CRL for the CA anywhere: local OCSP, local CRL and remote CRL fail (remote OCSP is for end entities only)
        ldap.delete(CRL_DN);
        LPCertPathValidatorException failed = assertThrows(LPCertPathValidatorException.class, () -> validate(true));
        assertSame(ca, failed.getCertificate());
        assertEquals(List.of(OCSPChecker.class, CRLChecker.class, CRLChecker.class), failed.getRevocationCheckerErrors()
                .stream().map(e -> e.getRevocationCheckerConfig().getRevocationChecker().getClass()).toList());
        // The exception's cause is the error of the last checker tried, the remote CRL check.
        assertSame(failed.getRevocationCheckerErrors().get(2).getException(), failed.getCause());

        // With the CRL back the CA passes, so the failure moves to the end entity.
        publishRootCRL();
        // An unknown answer (stored, but skipped by the local check) leaves the end entity undetermined,
        // as the remote CRL check that follows finds no CRL
        responder = OCSPResponses.byName(ca, caKeys.getPrivate()).knows(ee, new UnknownStatus());
        UndeterminedCertStatusException undetermined = assertThrows(UndeterminedCertStatusException.class,
                () -> validate(true));
        assertSame(ee, undetermined.getRevocationCheckerResult().getCertificate());

        // A revoked answer dated now with reason keyCompromise must end the validation with a
        // revocation exception naming the end entity.
        responder = OCSPResponses.byName(ca, caKeys.getPrivate())
                .knows(ee, new RevokedStatus(new Date(), CRLReason.keyCompromise));
        RevokedCertStatusException revoked = assertThrows(RevokedCertStatusException.class, () -> validate(true));
        assertSame(ee, revoked.getRevocationCheckerResult().getCertificate());
    }

    @Test
    void withoutRevocationOnlyPKIXRuns() throws Exception {
        ldap.delete(CRL_DN);
        // Even with the CRL gone validation passes and no OCSP request is sent, as no revocation
        // checking runs.
        assertTrue(validate(false).getRevocationResult().isEmpty());
        assertEquals(0, ocspRequests.size());

        // Only PKIX checks run here, so this failure 400 days ahead comes from them and is
        // reported at the end entity.
        LPCertPathValidatorException e = assertThrows(LPCertPathValidatorException.class,
                () -> validate(false, TestPKI.daysFromNow(400)));
        assertSame(ee, e.getCertificate());
    }
}

/*
 * Tests OCSPLocalStore, which saves each added response as a file named by the uppercase hex SHA-1
 * of its encoding plus ".ocsp". The first test adds two responses and reloads them through a
 * second instance over the same folder. It then selects them by responder name, digest and key
 * hash, and finally removes and clears them. The second test checks that OCSPRespFile entries of
 * one response under different digests are equal.
 */
package com.tordafen.cert.validator.ocsp.store.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.ocsp.OCSPResponses;
import com.tordafen.cert.validator.ocsp.store.OCSPRespInfo;
import com.tordafen.cert.validator.ocsp.store.OCSPRespSelector;

import java.io.File;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCSPLocalStoreTest {

    /**
     * Dotted OID string, the form setDigest takes; the SHA-256 OID is passed inline further down.
     */
    private static final String SHA1 = "1.3.14.3.2.26";

    @TempDir
    File folder;

    @Test
    void keepsEachResponseUnderItsSha1AndSelectsItAgainAfterARestart() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Store CA", caKeys).build();
        X509Certificate cert = TestPKI.cert("CN=Stored", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate()).build();
        // One responder is identified by subject name and the other by key hash, so both selector
        // kinds can be checked.
        OCSPResp byName = OCSPResponses.byName(ca, caKeys.getPrivate())
                .knows(cert, CertificateStatus.GOOD).answer(cert, ca);
        KeyPair otherKeys = TestPKI.keyPair();
        X509Certificate other = TestPKI.ca("CN=Other CA", otherKeys).build();
        OCSPResp byKey = OCSPResponses.byKey(other, otherKeys.getPrivate())
                .knows(other, CertificateStatus.GOOD).answer(other, other);

        OCSPLocalStore store = OCSPLocalStore.getInstance(folder, 0);
        // The digest covers the full DER encoding of the OCSPResp, and its hex form is what the
        // store returns as the identifier.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(byName.getEncoded());
        OCSPRespInfo added = store.addResponse(byName);
        assertEquals(HexFormat.of().withUpperCase().formatHex(sha1), added.getIdentifier());
        assertTrue(new File(folder, added.getIdentifier() + ".ocsp").isFile());
        // Adding the same response a second time yields null instead of a second entry.
        assertNull(store.addResponse(byName));
        store.addResponse(byKey);

        // "." names the same folder under another path, so a new instance loads it from the files
        OCSPLocalStore restarted = OCSPLocalStore.getInstance(new File(folder, "."), 0);
        // A separate instance means its count of two must come from the files on disk, not from
        // memory shared with the first store.
        assertNotSame(store, restarted);
        assertEquals(2, restarted.size());

        OCSPRespSelector selector = new OCSPRespSelector();
        selector.addResponseID(ca.getSubjectX500Principal());
        // Name plus digest narrows the match; the SHA-1 or SHA-256 of the same bytes each finds
        // the response, while a 20-byte value that is not its digest finds nothing.
        selector.setDigest(SHA1, sha1);
        Collection<OCSPRespInfo> found = restarted.getResponses(selector);
        assertEquals(1, found.size());
        OCSPRespInfo info = found.iterator().next();
        assertArrayEquals(byName.getEncoded(), info.getOCSPResp().getEncoded());
        selector.setDigest("2.16.840.1.101.3.4.2.1", MessageDigest.getInstance("SHA-256").digest(byName.getEncoded()));
        assertEquals(1, restarted.getResponses(selector).size());
        selector.setDigest(SHA1, new byte[20]);
        assertTrue(restarted.getResponses(selector).isEmpty());

        OCSPRespSelector keySelector = new OCSPRespSelector();
        // The key hash is SHA-1 over the public key's bit-string contents, not the whole
        // SubjectPublicKeyInfo, which is the form Bouncy Castle's RespID uses.
        keySelector.addResponderID(MessageDigest.getInstance("SHA-1").digest(
                SubjectPublicKeyInfo.getInstance(other.getPublicKey().getEncoded()).getPublicKeyData().getBytes()));
        assertArrayEquals(byKey.getEncoded(),
                restarted.getResponses(keySelector).iterator().next().getOCSPResp().getEncoded());

        // Removal also deletes the file, and removing the same entry again reports false.
        assertTrue(restarted.removeResponse(info));
        assertFalse(new File(folder, info.getIdentifier() + ".ocsp").exists());
        assertFalse(restarted.removeResponse(info));
        assertEquals(1, restarted.size());
        // clear returns how many entries it removed and leaves the folder with no files.
        assertEquals(1, restarted.clear());
        assertEquals(0, restarted.size());
        assertEquals(0, folder.list().length);
    }

    @Test
    void entriesOfOneResponseUnderTwoDigestsAreEqualAndHashAlike() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Store CA", caKeys).build();
        OCSPResp resp = OCSPResponses.byName(ca, caKeys.getPrivate()).knows(ca, CertificateStatus.GOOD).answer(ca, ca);
        // Two entries for one response that differ in digest algorithm, digest bytes and file.
        OCSPRespFile sha1 = new OCSPRespFile(SHA1, MessageDigest.getInstance("SHA-1").digest(resp.getEncoded()),
                new File(folder, "sha1.ocsp"), resp);
        OCSPRespFile sha256 = new OCSPRespFile("2.16.840.1.101.3.4.2.1",
                MessageDigest.getInstance("SHA-256").digest(resp.getEncoded()), new File(folder, "sha256.ocsp"), resp);

        // They are equal and collapse to one HashSet element, so equals and hashCode do not depend
        // on the digest, its algorithm or the file.
        assertEquals(sha1, sha256);
        assertEquals(1, new HashSet<>(List.of(sha1, sha256)).size());
    }
}

/*
 * Tests that OCSPStoreCleaner removes from a store, and returns, the responses whose nextUpdate
 * lies before its date. A response with no nextUpdate survives, and the selector passed to handle
 * limits which responses are looked at.
 */
package com.tordafen.cert.validator.ocsp.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordafen.cert.validator.TestPKI;
import com.tordafen.cert.validator.ocsp.OCSPResponses;
import com.tordafen.cert.validator.ocsp.store.local.OCSPLocalStore;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCSPStoreCleanerTest {

    @TempDir
    File folder;

    @Test
    void removesAndReturnsTheResponsesWithNothingValidAfterTheDate() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.ca("CN=Cleaner CA", caKeys).build();
        X509Certificate cert = TestPKI.cert("CN=Cleaned", TestPKI.keyPair()).issuer(ca, caKeys.getPrivate()).build();
        OCSPResponses responder = OCSPResponses.byName(ca, caKeys.getPrivate()).knows(cert, CertificateStatus.GOOD);
        OCSPStore store = OCSPLocalStore.getInstance(folder, 0);
        // Three answers for one certificate differ only in nextUpdate (one day past, one day
        // ahead, none), so their encodings differ and the store holds three entries.
        responder.nextUpdate = TestPKI.daysFromNow(-1);
        OCSPResp outdated = responder.answer(cert, ca);
        store.addResponse(outdated);
        responder.nextUpdate = TestPKI.daysFromNow(1);
        store.addResponse(responder.answer(cert, ca));
        responder.nextUpdate = null;
        store.addResponse(responder.answer(cert, ca));

        // With a null selector every stored response is considered, and at the current time only
        // the one that expired yesterday qualifies.
        Collection<OCSPRespInfo> removed = new OCSPStoreCleaner(new Date()).handle(store, null);
        assertEquals(1, removed.size());
        assertArrayEquals(outdated.getEncoded(), removed.iterator().next().getOCSPResp().getEncoded());
        assertEquals(2, store.size());

        // only the selected responses are looked at
        assertTrue(new OCSPStoreCleaner(TestPKI.daysFromNow(2)).handle(store, new OCSPRespSelector()).isEmpty());
        // Selecting by the CA's name as responder lets the cleaner at two days ahead see both
        // remaining responses, and only one of them is removed.
        OCSPRespSelector selector = new OCSPRespSelector();
        selector.addResponseID(ca.getSubjectX500Principal());
        assertEquals(1, new OCSPStoreCleaner(TestPKI.daysFromNow(2)).handle(store, selector).size());
        assertEquals(1, store.size());
    }
}

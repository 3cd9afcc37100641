/*
 * Turns the responder identifier of an OCSP response into a matcher that tells whether a given
 * certificate is the responder's. getInstance reads the ASN.1 tag and builds either a key-hash
 * matcher or a name matcher. Callers then invoke match on candidate certificates.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.commons.algorithm.SecurityServiceFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.RespID;

/**
 * Holds an OCSP ResponderId and matches it against certificates.
 */
abstract class ResponderId {

    /**
     * In the RFC 6960 ResponderID choice, tag 2 is byKey and tag 1 is byName. Any tag other than 2
     * is parsed as a name. A non-tagged object fails the cast and the exception propagates.
     */
    public static ResponderId getInstance(RespID respId) throws Exception {
        ASN1TaggedObject responderId = (ASN1TaggedObject) respId.toASN1Primitive().toASN1Primitive();
        if (responderId.getTagNo() == 2) {
            ASN1OctetString byKey = ASN1OctetString.getInstance(responderId, true);
            byte[] sha1ResponderPublicKey = byKey.getOctets();
            return new ResponderIdByKey(sha1ResponderPublicKey);
        } else {
            X500Name byName = X500Name.getInstance(responderId, true);
            // The name is re-encoded into an X500Principal so that match can rely on JDK principal
            // equality.
            return new ResponderIdByName(new X500Principal(byName.getEncoded()));
        }
    }

    public abstract boolean match(X509Certificate cert) throws IOException;

    private static class ResponderIdByKey extends ResponderId {

        /**
         * Expected to hold the SHA-1 hash of the responder's subject public key bits.
         */
        private byte[] sha1ResponderPublicKey;

        private MessageDigest messageDigest;

        public ResponderIdByKey(byte[] sha1ResponderPublicKey) throws Exception {
            this.sha1ResponderPublicKey = sha1ResponderPublicKey;
            this.messageDigest = SecurityServiceFactory.createMessageDigest("SHA-1");
        }

        @Override
        public boolean match(X509Certificate cert) throws IOException {
            try (ASN1InputStream input = new ASN1InputStream(cert.getPublicKey().getEncoded())) {
                // The digest object is reused across calls, so it is reset before hashing.
                messageDigest.reset();
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(input.readObject());
                // Only the content of the subjectPublicKey BIT STRING is hashed, without the
                // algorithm identifier or the tag and length, matching how byKey is defined.
                byte[] digestValue = messageDigest.digest(spki.getPublicKeyData().getBytes());
                return MessageDigest.isEqual(digestValue, sha1ResponderPublicKey);
            }
        }
    }

    private static class ResponderIdByName extends ResponderId {

        private X500Principal name;

        public ResponderIdByName(X500Principal name) {
            this.name = name;
        }


        @Override
        public boolean match(X509Certificate cert) throws IOException {
            // Rebuilding the principal from its encoding lets X500Principal.equals compare
            // canonical forms of both names.
            X500Principal certificatePrincipal = new X500Principal(cert.getSubjectX500Principal().getEncoded());
            return name.equals(certificatePrincipal);
        }
    }
}

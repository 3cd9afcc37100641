/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.cert.util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * X.509 extension helpers.
 */
public final class X509ExtensionsUtils {

    private X509ExtensionsUtils() {
    }

    /**
     * Checks that a candidate may be the issuer of a certificate by key identifier: the authority
     * key identifier of the certificate must equal the subject key identifier of the candidate.
     * The check passes when either identifier is missing or cannot be read.
     *
     * @param cert the certificate
     * @param candidateIssuer the possible issuer
     * @return false only if both identifiers are present and differ
     */
    public static boolean checkKeyIdentifier(X509Certificate cert, X509Certificate candidateIssuer) {
        byte[] authorityKeyId;
        byte[] subjectKeyId;
        try {
            authorityKeyId = getAuthorityKeyIdentifier(cert);
            subjectKeyId = getSubjectKeyIdentifier(candidateIssuer);
        } catch (IOException | IllegalArgumentException e) {
            return true;
        }
        if (authorityKeyId == null || subjectKeyId == null) {
            return true;
        }
        return Arrays.equals(authorityKeyId, subjectKeyId);
    }

    private static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
        byte[] extensionValue = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
        if (extensionValue == null) {
            return null;
        }
        return AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extensionValue))
                .getKeyIdentifier();
    }

    private static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
        byte[] extensionValue = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (extensionValue == null) {
            return null;
        }
        return SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extensionValue))
                .getKeyIdentifier();
    }
}

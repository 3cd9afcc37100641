/*
 * Renders one X.509 certificate as text lines: subject and issuer names, signature algorithm name
 * and OID, basic constraints, validity dates and hex serial number, then public key algorithm and
 * size, key usage bits, extended key usages, and each non-critical and critical extension with its
 * encoded value in Base64 and hex. Every line goes through the abstract dump method, so a subclass
 * chooses where the text goes. The order of the dump calls fixes the order of the output, and a
 * separator line closes each certificate.
 */
package com.tordafen.cert.retriever.dump;

import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Set;

/**
 * The Class AbstractCertDumper.
 */
public abstract class AbstractCertDumper implements ICertDumper {

    /**
     * Instantiates a new abstract cert dumper.
     */
    protected AbstractCertDumper() {
    }

    /**
     * Dump certificate values.
     * 
     * @param certificate
     *            the certificate
     * @throws CertificateParsingException
     *             the certificate parsing exception
     */
    @Override
    public void displayCertificate(final X509Certificate certificate) throws CertificateParsingException {

        dump("SubjectDN: " + certificate.getSubjectX500Principal().getName());
        dump("IssuerDN: " + certificate.getIssuerX500Principal().getName());
        dump("Signature algorithm: " + certificate.getSigAlgName() + " (" + certificate.getSigAlgOID() + ")");
        // getBasicConstraints gives -1 for a certificate that is not a CA. For a CA it gives the
        // path length constraint, or Integer.MAX_VALUE when no limit is set.
        dump("Basic ConstraintS: " + certificate.getBasicConstraints());
        dump("Not before: " + certificate.getNotBefore());
        dump("Not after: " + certificate.getNotAfter());
        // toByteArray is two's-complement, so a serial whose top bit is set gets a leading zero
        // byte; for example, serial 128 becomes bytes 00 80 and prints as 0080.
        dump("Serial Number: " + toHex(certificate.getSerialNumber().toByteArray()));

        displayPublicKeyInfo(certificate);
        displayKeyUsages(certificate);
        displayExtendedKeyUsages(certificate);
        displayNonCriticalExtensions(certificate);
        displayCriticalExtensions(certificate);

        dump("##############################\n");
    }

    /**
     * Display public key info.
     * 
     * @param certificate
     *            the certificate
     */
    private void displayPublicKeyInfo(final X509Certificate certificate) {

        dump("Public Key Algorithm: " + certificate.getPublicKey().getAlgorithm());

        // Stays 0 for any key that is not RSA, DSA or EC.
        int publicKeySize = 0;

        final PublicKey publicKey = certificate.getPublicKey();

        if (publicKey instanceof RSAPublicKey) {
            // The RSA size is the bit length of the modulus, so a 2048-bit modulus prints 2048.
            publicKeySize = ((RSAPublicKey) publicKey).getModulus().bitLength();
        } else if (publicKey instanceof DSAPublicKey) {
            publicKeySize = ((DSAPublicKey) publicKey).getParams().getP().bitLength();
        } else if (publicKey instanceof ECPublicKey) {
            // The EC size is the bit size of the curve's field, for example 256 for a curve over a
            // 256-bit prime field.
            publicKeySize = ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize();
        }

        dump("Public Key Size: " + publicKeySize);
    }

    /**
     * Display key usages.
     * 
     * @param certificate
     *            the certificate
     */
    private void displayKeyUsages(final X509Certificate certificate) {
        // getKeyUsage returns null when the certificate has no key usage extension, and then no
        // line is printed.
        final boolean[] keyUsages = certificate.getKeyUsage();

        if (keyUsages != null) {
            final StringBuilder ku = new StringBuilder();

            // Bits are printed in array order, one digit each, so {true, false, true} prints 101.
            for (int i = 0; i < keyUsages.length; i++) {
                ku.append(keyUsages[i] ? "1" : "0");
            }

            dump("Key Usage: " + ku.toString());
        }
    }

    /**
     * Display extended key usages.
     * 
     * @param certificate
     *            the certificate
     * @throws CertificateParsingException
     *             the certificate parsing exception
     */
    private void displayExtendedKeyUsages(final X509Certificate certificate) throws CertificateParsingException {
        // getExtendedKeyUsage returns null when the extension is absent, and throws
        // CertificateParsingException when it cannot be decoded.
        final List<String> extendedKeyUsages = certificate.getExtendedKeyUsage();

        if (extendedKeyUsages != null) {
            dump("Extended Key Usages:");

            for (int i = 0; i < extendedKeyUsages.size(); i++) {
                final String eku = extendedKeyUsages.get(i);

                // The purpose OID is passed to getExtensionValue as if it were an extension OID;
                // when the certificate has no extension with that OID, the value is null and the
                // line ends in null.
                dump(eku + " => " + certificate.getExtensionValue(eku));
            }
        }
    }

    /**
     * Dump non critical extensions.
     * 
     * @param certificate
     *            the certificate
     */
    private void displayNonCriticalExtensions(final X509Certificate certificate) {
        // The set is null only when the certificate has no extensions at all; an empty set still
        // prints the header.
        final Set<String> nce = certificate.getNonCriticalExtensionOIDs();

        if (nce != null) {
            dump("Non Critical Extensions:");

            for (final String oid : nce) {
                // getExtensionValue returns the DER-encoded OCTET STRING that wraps the extension
                // value, so both printed encodings include that outer wrapper.
                final byte[] asn1Value = certificate.getExtensionValue(oid);
                final String asn1Base64Value = toBase64(asn1Value);
                final String asn1HexValue = toHex(asn1Value);

                dump(oid + " => Base64: " + asn1Base64Value + " Hex: " + asn1HexValue);
            }
        }
    }

    /**
     * Dump critical extensions.
     * 
     * @param certificate
     *            the certificate
     */
    private void displayCriticalExtensions(final X509Certificate certificate) {
        final Set<String> ce = certificate.getCriticalExtensionOIDs();

        if (ce != null) {
            dump("Critical Extensions:");

            for (final String oid : ce) {
                final byte[] asn1Value = certificate.getExtensionValue(oid);
                final String asn1Base64Value = toBase64(asn1Value);
                final String asn1HexValue = toHex(asn1Value);

                dump(oid + " => Base64: " + asn1Base64Value + " Hex: " + asn1HexValue);
            }
        }
    }

    /**
     * To hex.
     * 
     * @param data
     *            the data
     * 
     * @return the string
     */
    private String toHex(final byte[] data) {
        return BinaryCodecs.HEX.encode(data);
    }

    /**
     * To base64.
     * 
     * @param data
     *            the data
     * 
     * @return the string
     */
    private String toBase64(final byte[] data) {
        return BinaryCodecs.BASE64.encode(data);
    }

    /**
     * To dump the specified object.
     * 
     * @param object
     *            the object
     */
    protected abstract void dump(final Object object);
}

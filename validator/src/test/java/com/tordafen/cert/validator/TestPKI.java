/*
 * Builds EC keys, X.509 certificates and CRLs for tests with Bouncy Castle builders. Cert and Crl
 * are fluent builders whose setters return this. Their build() assembles the object and signs it
 * with SHA256withECDSA, using the issuer key, or for a certificate with no issuer its own key.
 * Serial numbers come from one shared counter started at the current time in milliseconds, so
 * certificates made in one run get distinct serials. Every certificate carries subject and
 * authority key identifiers, and every CRL an authority key identifier.
 */
package com.tordafen.cert.validator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the keys, certificates and CRLs of the tests with Bouncy Castle, for every module's tests.
 */
public final class TestPKI {

    /**
     * Milliseconds in a day, as a long so that day arithmetic is done in long and does not
     * overflow int.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * An AtomicLong keeps the serials distinct even when certificates are built from several
     * threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestPKI() {
    }

    public static KeyPair keyPair() throws Exception {
        // 256-bit EC keys, used with the SHA256withECDSA signer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    public static Date daysFromNow(int days) {
        // For example, daysFromNow(-1) is 86,400,000 ms before now; days * DAY is evaluated as
        // long.
        return new Date(System.currentTimeMillis() + days * DAY);
    }

    public static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** A self-signed CA certificate valid from yesterday for ten years. */
    public static Cert ca(String dn, KeyPair keyPair) {
        // Returns the builder, so a caller may still set an issuer, after which the certificate is
        // no longer self-signed.
        return new Cert(dn, keyPair).ca();
    }

    /** Starts a certificate of the given subject and key, valid from yesterday for a year. */
    public static Cert cert(String dn, KeyPair keyPair) {
        return new Cert(dn, keyPair);
    }

    /** Starts a CRL of the issuer, issued now and valid for a week. */
    public static Crl crl(X509Certificate issuer, PrivateKey issuerKey) {
        return new Crl(issuer, issuerKey);
    }

    /** A certificate under construction; self-signed unless an issuer is given. */
    public static final class Cert {
        private final String dn;
        private final KeyPair keyPair;
        /**
         * Stays null unless issuer() is called; build() then uses the subject as issuer name and
         * signs with the subject's own key.
         */
        private X509Certificate issuer;
        private PrivateKey issuerKey;
        /**
         * By default a certificate runs from one day ago to 365 days ahead, so a fresh one is
         * valid now.
         */
        private Date notBefore = daysFromNow(-1);
        private Date notAfter = daysFromNow(365);
        private boolean ca;
        private final List<Extension> extensions = new ArrayList<>();

        private Cert(String dn, KeyPair keyPair) {
            this.dn = dn;
            this.keyPair = keyPair;
        }

        public Cert issuer(X509Certificate issuer, PrivateKey issuerKey) {
            this.issuer = issuer;
            this.issuerKey = issuerKey;
            return this;
        }

        public Cert validity(Date notBefore, Date notAfter) {
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            return this;
        }

        public Cert ca() {
            this.ca = true;
            // ca() overwrites notAfter, so calling it after validity() drops the chosen end date;
            // issued() in the tests calls validity() last for this reason.
            this.notAfter = daysFromNow(3650);
            return this;
        }

        public Cert extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
            // The value is DER-encoded now; the extension goes into the certificate only in
            // build().
            extensions.add(new Extension(oid, critical, value.toASN1Primitive().getEncoded()));
            return this;
        }

        /** CRL distribution points, one with each URI as full name. */
        public Cert crlDistributionPoints(String... uris) throws Exception {
            // One distribution point per URI, each with only a full name, and no reasons or CRL
            // issuer.
            DistributionPoint[] points = new DistributionPoint[uris.length];
            for (int i = 0; i < uris.length; i++) {
                points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]))), null, null);
            }
            return extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        }

        /** Authority information access with an access method (OCSP or CA issuers) and its URIs. */
        public Cert authorityInfoAccess(ASN1ObjectIdentifier accessMethod, String... uris) throws Exception {
            AccessDescription[] descriptions = new AccessDescription[uris.length];
            for (int i = 0; i < uris.length; i++) {
                // Every description uses the same access method, so OCSP and CA issuers URIs need
                // separate calls.
                descriptions[i] = new AccessDescription(accessMethod,
                        new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]));
            }
            return extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(descriptions));
        }

        public Cert extendedKeyUsage(KeyPurposeId purpose) throws Exception {
            return extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        }

        public X509Certificate build() throws Exception {
            X500Name subject = new X500Name(dn);
            // The issuer name is taken from the encoded subject of the issuer certificate, so it
            // matches that subject's encoding exactly.
            X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
            PrivateKey signingKey = issuer == null ? keyPair.getPrivate() : issuerKey;
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                    BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, subject, keyPair.getPublic());
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()));
            // A self-signed certificate gets an authority key identifier from its own public key;
            // an issued one gets it from the issuer certificate.
            builder.addExtension(Extension.authorityKeyIdentifier, false, issuer == null
                    ? utils.createAuthorityKeyIdentifier(keyPair.getPublic())
                    : utils.createAuthorityKeyIdentifier(issuer));
            // CA certificates get critical basic constraints with cA true and no path length, plus
            // critical key usage for signing certificates and CRLs and for digital signatures.
            if (ca) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                builder.addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            }
            // Extra extensions follow the key identifiers and the CA extensions, in the order they
            // were added.
            for (Extension extension : extensions) {
                builder.addExtension(extension);
            }
            // Signed with signingKey. For an issued certificate that is whatever key was passed to
            // issuer(), and nothing here checks it against the issuer's public key, so tests can
            // make certificates whose signature fails.
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signingKey)));
        }
    }

    /** A CRL under construction. */
    public static final class Crl {
        private final X509Certificate issuer;
        private final PrivateKey issuerKey;
        /**
         * thisUpdate is a minute in the past, so the CRL is already in effect when it is checked
         * right after building; nextUpdate is a week ahead.
         */
        private Date thisUpdate = new Date(System.currentTimeMillis() - 60000);
        private Date nextUpdate = daysFromNow(7);
        /**
         * Each entry holds the serial, the revocation date and the reason code, in that order;
         * build() casts them back to those types.
         */
        private final List<Object[]> entries = new ArrayList<>();
        private final List<Extension> extensions = new ArrayList<>();

        private Crl(X509Certificate issuer, PrivateKey issuerKey) {
            this.issuer = issuer;
            this.issuerKey = issuerKey;
        }

        public Crl updates(Date thisUpdate, Date nextUpdate) {
            this.thisUpdate = thisUpdate;
            this.nextUpdate = nextUpdate;
            return this;
        }

        /** Revokes the certificate at the date with a CRLReason code (0, unspecified, adds no reason code extension). */
        public Crl revoke(X509Certificate cert, Date revocationDate, int reason) {
            // Only the certificate's serial number is recorded, as a CRL entry does.
            entries.add(new Object[] { cert.getSerialNumber(), revocationDate, reason });
            return this;
        }

        public Crl extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
            extensions.add(new Extension(oid, critical, value.toASN1Primitive().getEncoded()));
            return this;
        }

        public X509CRL build() throws Exception {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(
                    X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), thisUpdate);
            // A null nextUpdate passed to updates() leaves the field out of the CRL.
            if (nextUpdate != null) {
                builder.setNextUpdate(nextUpdate);
            }
            for (Object[] entry : entries) {
                builder.addCRLEntry((BigInteger) entry[0], (Date) entry[1], (Integer) entry[2]);
            }
            // The authority key identifier is taken from the issuer certificate, so it points at
            // the same key as the certificates that issuer signed.
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer));
            for (Extension extension : extensions) {
                builder.addExtension(extension);
            }
            // Signed with issuerKey; as with certificates, nothing checks that it belongs to
            // issuer.
            return new JcaX509CRLConverter().getCRL(builder.build(signer(issuerKey)));
        }
    }
}

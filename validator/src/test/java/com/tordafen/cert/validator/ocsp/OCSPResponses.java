package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.TestPKI;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * An OCSP responder of the tests: it signs, with Bouncy Castle, answers for the certificates it
 * knows.
 */
public final class OCSPResponses {

    /** How the responder treats the nonce of a request. */
    public enum Nonce { ECHO, NONE, WRONG }

    private final PrivateKey key;
    private final RespID respId;
    private final X509CertificateHolder[] certs;
    private final Map<BigInteger, CertificateStatus> statuses = new HashMap<>();
    private final Map<BigInteger, Extensions> extensions = new HashMap<>();
    public Date thisUpdate = new Date(System.currentTimeMillis() - 60000);
    public Date nextUpdate = TestPKI.daysFromNow(1);
    public Nonce nonce = Nonce.ECHO;

    private OCSPResponses(RespID respId, PrivateKey key, X509Certificate... embedded) throws Exception {
        this.respId = respId;
        this.key = key;
        this.certs = new X509CertificateHolder[embedded.length];
        for (int i = 0; i < embedded.length; i++) {
            certs[i] = new JcaX509CertificateHolder(embedded[i]);
        }
    }

    /** A responder named by the subject of its certificate, which it embeds in its answers if asked. */
    public static OCSPResponses byName(X509Certificate signer, PrivateKey key, X509Certificate... embedded)
            throws Exception {
        return new OCSPResponses(new RespID(X500Name.getInstance(signer.getSubjectX500Principal().getEncoded())),
                key, embedded);
    }

    /** A responder named by the SHA-1 hash of its public key. */
    public static OCSPResponses byKey(X509Certificate signer, PrivateKey key, X509Certificate... embedded)
            throws Exception {
        return new OCSPResponses(new RespID(SubjectPublicKeyInfo.getInstance(signer.getPublicKey().getEncoded()),
                new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1)), key, embedded);
    }

    /** The SHA-1 CertID of a certificate, as a client asks for it. */
    public static CertificateID id(X509Certificate cert, X509Certificate issuer) throws Exception {
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
    }

    /** Makes the status of a certificate known (CertificateStatus.GOOD is null). */
    public OCSPResponses knows(X509Certificate cert, CertificateStatus status) {
        statuses.put(cert.getSerialNumber(), status);
        return this;
    }

    /** Adds an Invalidity Date extension to the answer for the certificate. */
    public OCSPResponses invalidityDate(X509Certificate cert, Date date) throws Exception {
        extensions.put(cert.getSerialNumber(), new Extensions(
                new Extension(Extension.invalidityDate, false, new ASN1GeneralizedTime(date).getEncoded())));
        return this;
    }

    /** The answer for one certificate, without a nonce. */
    public OCSPResp answer(X509Certificate cert, X509Certificate issuer) throws Exception {
        return answer(List.of(id(cert, issuer)), null);
    }

    /** The answer for the certificates it knows among the ids, with the nonce as set by {@link #nonce}. */
    public OCSPResp answer(List<CertificateID> ids, Extension requestNonce) throws Exception {
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(respId);
        for (CertificateID id : ids) {
            if (statuses.containsKey(id.getSerialNumber())) {
                builder.addResponse(id, statuses.get(id.getSerialNumber()), thisUpdate, nextUpdate,
                        extensions.get(id.getSerialNumber()));
            }
        }
        if (requestNonce != null && nonce != Nonce.NONE) {
            builder.setResponseExtensions(new Extensions(nonce == Nonce.ECHO ? requestNonce : new Extension(
                    OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new byte[8]))));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(TestPKI.signer(key), certs, new Date()));
    }

    /**
     * Answers the OCSP request posted to an HTTP exchange (500 when it cannot), echoing its nonce
     * as set by {@link #nonce}. The request is added to {@code requests} before the answer is sent,
     * so the client sees it there once it has its answer.
     */
    public void answer(HttpExchange exchange, List<OCSPReq> requests) throws IOException {
        try {
            OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
            requests.add(request);
            byte[] body = answer(Stream.of(request.getRequestList()).map(Req::getCertID).toList(),
                    request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }
}

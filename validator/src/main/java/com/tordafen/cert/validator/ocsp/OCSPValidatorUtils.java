/*
 * Static checks applied to an OCSP response and the certificates around it. Each method either
 * returns normally or throws OCSPCheckerException, which carries a localized ErrorBundle message
 * from RESOURCE_NAME and a RevocationCheckerErrorCodes value. The methods share no state beyond
 * the logger and the bundle name. getBasicOCSPResp yields the BasicOCSPResp that the nonce and
 * signature checks take. getArchiveCutoffExtension yields the date that checkResponseTimes takes.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.RevocationCheckerErrorCodes;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.commons.utils.LPLogger;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * OCSP validation utilities
 *
 */
public class OCSPValidatorUtils {

    /**
     * Only static members are used, so instances are not needed.
     */
    private OCSPValidatorUtils() {
    }

    private static final LPLogger logger = LPLogger.getLogger(OCSPValidatorUtils.class);

    /**
     * Base name of the resource bundle holding the message keys passed to every ErrorBundle below.
     */
    private static final String RESOURCE_NAME = "com.tordafen.cert.validator.Internationalization";

    /**
     * Returns null when the single response has no archive cutoff extension. Otherwise the
     * extension value is decoded as a GeneralizedTime. Any decoding failure, such as a value of
     * another ASN.1 type, surfaces as OCSP_ARCHIVE_CUTOFF_EXTENSION_ERROR.
     */
    public static Date getArchiveCutoffExtension(SingleResp singleResp) throws OCSPCheckerException {
        Date archiveCutoff = null;

        try {
            // Check 5.1: check the existence of the ArchiveCutOff extension
            ASN1Encodable ext = ASN1Utils.getExtensionValue(singleResp, OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff.getId());

            if (ext != null) {
                archiveCutoff = ASN1GeneralizedTime.getInstance(ext).getDate();

                logger.debug("OCSP response contains an Archive Cutoff extension (" + archiveCutoff + ")");

            }

            return archiveCutoff;

        } catch (Exception ex) {
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME, "OCSPChecker.processArchiveCutoffExtError"),
                    RevocationCheckerErrorCodes.OCSP_ARCHIVE_CUTOFF_EXTENSION_ERROR, ex);
        }
    }

    /**
     * When archiveCutoff is given, only the certificate's notAfter is compared against it and
     * verificationTime plays no part in the certificate check. For example, with notAfter at 100
     * and cutoff at 150 the method throws, while a cutoff of exactly 100 passes because after is
     * strict. Without a cutoff, the certificate must be valid at verificationTime. In both cases
     * the nextUpdate test follows.
     */
    public static void checkResponseTimes(X509Certificate targetCert, Date verificationTime, Date nextUpdate, Date archiveCutoff)
            throws OCSPCheckerException {
        // Check 5: the certificate to be checked should be valid at the verification time.
        if (archiveCutoff != null) { //4. Check as below only the "archive cutoff" date according to the ArchiveCutOff extension is present
            //Check if the certificate is not already expired at the archive cutoff time.
            if (archiveCutoff.after(targetCert.getNotAfter())) {
                //The certificate is expired.
                logger.debug("The certificate to be checked expired before the \"archive cutoff\" date (" + archiveCutoff
                        + ") of the OCSP response");
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.certExpiredBeforeArchiveCutoff", new Object[] { archiveCutoff }),
                        RevocationCheckerErrorCodes.OCSP_CERT_EXPIRED_BEFORE_ARCHIVE_CUTOFF);
            }
        } else { // Check as usual
            try {
                // checkValidity accepts dates equal to notBefore or notAfter, so only times
                // strictly outside the range fail.
                targetCert.checkValidity(verificationTime);
            } catch (CertificateNotYetValidException ex) {
                logger.debug("Certificate was not yet valid at verification time");
                // Not-yet-valid and expired are reported with distinct codes so callers can tell
                // which side of the validity period was missed.
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.certNotYetValid"),
                        RevocationCheckerErrorCodes.OCSP_VERIF_TIME_BEFORE_CERT_VALIDITY, ex);
            } catch (CertificateExpiredException ex) {
                logger.debug("Certificate expired before the verification time");
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.certExpired"),
                        RevocationCheckerErrorCodes.OCSP_VERIF_TIME_AFTER_CERT_VALIDITY, ex);
            }
        }

        // Check 6: certificate status is verified to be known at the verification time
        // Check 6.1: verification time <= nextUpdate
        if (nextUpdate != null) {
            // Compared in milliseconds, so a verification time equal to nextUpdate passes. A null
            // nextUpdate skips this test entirely.
            if (verificationTime.getTime() > nextUpdate.getTime()) {
                logger.debug("Verification time is after the nextUpdate (" + nextUpdate + ") of the OCSP response");
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.verifTimeAfterNextUpdate", new Object[] { nextUpdate }),
                        RevocationCheckerErrorCodes.OCSP_VERIF_TIME_AFTER_RESPONSE_NEXT_UPDATE);
            }
        }
    }

    /**
     * A null response object also fails the instanceof test. The OCSPException thrown here is
     * caught by the block below, so every failure reaches the caller as
     * OCSP_RESP_TYPE_NOT_SUPPORTED.
     */
    public static BasicOCSPResp getBasicOCSPResp(OCSPResp ocspResp) throws OCSPCheckerException {
        try {
            Object responseObject = ocspResp.getResponseObject();

            if (responseObject instanceof BasicOCSPResp) {
                return (BasicOCSPResp) responseObject;
            } else {
                throw new OCSPException("The type of the OCSP response is not supported");
            }
        } catch (Exception ex) {
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "OCSPChecker.getBasicOCSPRespError"),
                    RevocationCheckerErrorCodes.OCSP_RESP_TYPE_NOT_SUPPORTED, ex);
        }
    }

    public static void checkResponseStatus(OCSPResp ocspResp) throws OCSPCheckerException {
        int ocspRespStatus = 0;

        try {
            // Reading the status is wrapped so that a response that cannot report one is
            // distinguished by its own message key.
            ocspRespStatus = ocspResp.getStatus();
        } catch (Exception e) {
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "OCSPChecker.ocspRespStatusError"),
                    RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR, e);
        }

        // Check the status of the OCSP response

        switch (ocspRespStatus) {
            case OCSPResponseStatus.SUCCESSFUL:
                // Status is SUCCESSFUL
                // It is OK
                return;
            case OCSPResponseStatus.MALFORMED_REQUEST:
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.ocspRespStatusMalformedRequest"),
                        RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR);
            case OCSPResponseStatus.INTERNAL_ERROR:
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.ocspRespStatusInternalError"),
                        RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR);
            case OCSPResponseStatus.TRY_LATER:
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.ocspRespStatusTryLater"),
                        RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR);
            case OCSPResponseStatus.SIG_REQUIRED:
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.ocspRespStatusSigrequired"),
                        RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR);
            case OCSPResponseStatus.UNAUTHORIZED:
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.ocspRespStatusUnauthorized"),
                        RevocationCheckerErrorCodes.OCSP_RESP_STATUS_ERROR);
            default:
                break;
        }
    }

    /**
     * Nonce rule: absent from both request and response passes; present in only one of them fails;
     * present in both requires byte-for-byte equality. For example, a request nonce 01 02 against
     * a response nonce 01 03 throws ocspRespInvalidNonce. Every outcome except decoding errors
     * uses OCSP_NONCE_RESPONSE_EXTENSION_INVALID.
     */
    public static void checkResponseNonce(byte[] nonceRequest, BasicOCSPResp basicOCSPResp) throws OCSPCheckerException {
        try {
            // Optional verification of nonce signed and old nonce
            // The server hasn't signed or old nonce
            ASN1OctetString nonceResponse = ASN1Utils.getExtensionOctetsString(basicOCSPResp,
                    OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

            if (nonceResponse == null) {
                // The nonce is not present in the response => it is OK (but if it is present in the request!)
                if (nonceRequest != null) {
                    throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                            "OCSPChecker.ocspRespNotContainNonce"),
                            RevocationCheckerErrorCodes.OCSP_NONCE_RESPONSE_EXTENSION_INVALID);
                }
            } else { // The nonce is present in the response => it should be checked (if not present in the request, it is not OK).
                if (nonceRequest == null) {
                    throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                            "OCSPChecker.ocspRespContainsNonce"),
                            RevocationCheckerErrorCodes.OCSP_NONCE_RESPONSE_EXTENSION_INVALID);
                } else {
                    // Arrays.equals also compares lengths, so a response nonce that is a prefix of
                    // the request nonce fails.
                    if (!Arrays.equals(nonceResponse.getOctets(), nonceRequest)) {
                        // Nonces are not equal (not a valid nonce)
                        throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                                "OCSPChecker.ocspRespInvalidNonce"),
                                RevocationCheckerErrorCodes.OCSP_NONCE_RESPONSE_EXTENSION_INVALID);
                    }
                }
            }

        } catch (OCSPCheckerException e) {
            // Rethrown unchanged so that the specific nonce errors above are not swallowed by the
            // broad catch and relabelled as decoding errors.
            throw e;
        } catch (Exception e) {
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "OCSPChecker.decodingOCSPRespNonceError"),
                    RevocationCheckerErrorCodes.OCSP_NONCE_RESPONSE_EXTENSION_ERROR, e);
        }
    }

    /**
     * Expired and not-yet-valid responder certificates are reported with the same code, unlike
     * checkResponseTimes, which separates them.
     */
    public static void checkResponderCertValidity(X509Certificate responderCert, Date validationTime)
            throws OCSPCheckerException {
        try {
            responderCert.checkValidity(validationTime);
        } catch (Exception e) {
            logger.debug("OCSP responder's certificate is invalid at the verification time");
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME, "OCSPChecker.responderCertInvalid"),
                    RevocationCheckerErrorCodes.OCSP_RESPONDER_CERTIFICATE_INVALID, e);
        }
    }

    public static void checkResponseSignature(X509Certificate responderCert, BasicOCSPResp basicOCSPResp) throws OCSPCheckerException {
        try {
            // The JCA provider is selected by the name BC. If that provider is not registered, or
            // the key type is unsupported, the failure is reported as
            // OCSP_VERIFY_RESPONSE_SIGNATURE_ERROR rather than as a failed signature.
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(
                    "BC").build(
                    responderCert.getPublicKey());
            // A signature that decodes but does not verify is reported as
            // OCSP_VERIFY_RESPONSE_SIGNATURE_FAILED, which is distinct from the error code below.
            if (!basicOCSPResp.isSignatureValid(verifierProvider)) {
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                        "OCSPChecker.responseSignatureVerificationFailed"),
                        RevocationCheckerErrorCodes.OCSP_VERIFY_RESPONSE_SIGNATURE_FAILED);
            }
        } catch (OCSPCheckerException e) {
            // Keeps the FAILED code from being rewrapped as a generic verification error by the
            // catch that follows.
            throw e;
        } catch (Exception ex) {
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "OCSPChecker.responseSignatureVerificationError"),
                    RevocationCheckerErrorCodes.OCSP_VERIFY_RESPONSE_SIGNATURE_ERROR, ex);
        }
    }



}

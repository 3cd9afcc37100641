/*
 * Works out the revocation status of one certificate in a path from OCSP responses. It tries, in
 * turn, the responses the caller supplied, those held in configured OCSP stores and, last, fresh
 * responses fetched from remote responders. check finds the issuer certificate and passes each
 * candidate response, through checkLocal or the remote loop, to validateOCSPResponse. That method
 * finds and classifies the responder certificate, checks times and signature, validates the
 * responder's own path through validateResponderCertPath and maps the single response onto a
 * CertStatus. Every step reads the one OCSPCheckerParameters object fixed at construction, and
 * failures surface as OCSPCheckerException carrying an ErrorBundle key and an error code.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.CertStatus;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.LPCertPathBuilderResult;
import com.tordafen.cert.validator.LPCertPathValidator;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationChecker;
import com.tordafen.cert.validator.RevocationCheckerConfig;
import com.tordafen.cert.validator.RevocationCheckerErrorCodes;
import com.tordafen.cert.validator.RevocationCheckerException;
import com.tordafen.cert.validator.RevocationCheckerParameters;
import com.tordafen.cert.validator.RevocationCheckerResult;
import com.tordafen.cert.validator.RevocationDataSource;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.RevokedCertStatusException;
import com.tordafen.cert.validator.UndeterminedCertStatusException;
import com.tordafen.cert.validator.crl.AddDownloadedRevocationDataToStoreType;
import com.tordafen.cert.validator.ocsp.store.OCSPRespInfo;
import com.tordafen.cert.validator.ocsp.store.OCSPStore;
import com.tordafen.cert.validator.ocsp.store.OCSPStoreException;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.cert.SecurityUtils;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.commons.utils.ValidationUtils;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jcajce.PKIXExtendedParameters;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OCSPChecker implements RevocationChecker {

    static {
        // Installs the Bouncy Castle provider once, when the class loads and before any instance
        // exists. The literal provider name "BC", used below for certificate conversion, parent
        // checks, path generation and path validation, depends on that provider being registered.
        SecurityUtils.installBCProviderIfNeeded();
    }

    private static final LPLogger logger =
        LPLogger.getLogger(OCSPChecker.class);

    /**
     * Base name of the resource bundle passed to every ErrorBundle here; each key below, such as
     * OCSPChecker.noResponderURL, is looked up in it, so keys added or renamed here must also
     * exist there.
     */
    private static final String RESOURCE_NAME =
        "com.tordafen.cert.validator.Internationalization";

    /**
     * Size in bytes of the random nonce put into outgoing requests when nonces are included; the
     * same array is later handed to the nonce check of the response.
     */
    private static final int NONCE_LENGTH = 8;

    /**
     * Settings read by every lookup and validation step; assigned only in the constructor, which
     * rejects null, and no other member reassigns it.
     */
    private OCSPCheckerParameters ocspParams;

    /**
     * A null parameter object is refused with InvalidParameterException, so the methods below
     * dereference ocspParams without further checks.
     */
    public OCSPChecker(OCSPCheckerParameters ocspParams) {
        if (ocspParams == null) {
            throw new InvalidParameterException(
                "ocspParams must be non-null");
        }
        this.ocspParams = ocspParams;
    }

    @Override
    public RevocationCheckerParameters getParameters() {
        // Returns the very instance held by this checker, not a copy.
        return ocspParams;
    }

    /**
     * Checks certPath.get(certIndex) against the sources enabled in revocationDataSourceMask, in
     * the fixed order local client, local store, remote, and returns the first usable result. The
     * local sources yield only results that are not UNDETERMINED; the remote source returns
     * whatever validateOCSPResponse produces for the first responder answering about this
     * certificate. Bad arguments throw unchecked exceptions, while lookup and validation failures
     * throw OCSPCheckerException.
     */
    @Override
    public RevocationCheckerResult check(List<X509Certificate> certPath,
                                         int certIndex,
                                         TrustAnchor trustAnchor,
                                         RevocationDataSourceMask
                                            revocationDataSourceMask)
            throws RevocationCheckerException {

        // A null or empty path is a caller error, reported as IllegalArgumentException rather than
        // as a revocation failure.
        if (ValidationUtils.isCollectionNullOrEmpty(certPath)) {
            throw new IllegalArgumentException(
                "certPath must be non-null and non-empty");
        }

        // Valid indexes run from 0 to size minus 1; for a path of 3 certificates, 0, 1 and 2 are
        // accepted and 3 throws.
        if (certIndex < 0 || certIndex >= certPath.size()) {
            throw new IndexOutOfBoundsException("certIndex: " + certIndex +
                ", size: " + certPath.size());
        }

        X509Certificate cert = certPath.get(certIndex);

        // Set the verification time
        Date verificationTime = CertUtils.getValidationDate(
            ocspParams.getValidationTime(),
            ocspParams.getCertPathValidityModel(),
                certPath,
                certIndex);

        // Both periods are held in milliseconds and logged in whole minutes by dividing by 60000,
        // so 90000 ms shows as 1 minute.
        logger.debug("Checking certificate revocation status with " +
              "OCSP\n           SubjectDN: " +
              cert.getSubjectX500Principal() +
              "\n       Serial number: " + cert.getSerialNumber() +
              "\n            IssuerDN: " +
              cert.getIssuerX500Principal() +
              "\n   Verification time: " + verificationTime +
              "\n   Revocation source: " + revocationDataSourceMask +
              "\n        Grace period: " +
              (ocspParams.getGracePeriod() / 60000L) + " minutes(s)" +
              "\n    Tolerance period: " +
              (ocspParams.getTolerancePeriod() / 60000L) + " minutes(s)");

        // Search the issuer's certificate
        X509Certificate issuerCert = null;
        // The issuer is the next certificate up the path, except for the last entry, whose issuer
        // is the trust anchor's certificate. An anchor built only from a name and key returns null
        // here, which triggers the store search below.
        if (certIndex == certPath.size() - 1) {
            issuerCert = trustAnchor.getTrustedCert();
        } else {
            issuerCert = certPath.get(certIndex + 1);
        }

        if (issuerCert == null) {
            try {
                // Falls back to the configured certificate stores. A search failure and a null
                // result both end the check with OCSP_ISSUER_NOT_FOUND, because the CertificateID
                // and the responder classification below need the issuer certificate.
                issuerCert = CertUtils.searchIssuerCert(
                    cert,
                    ocspParams.getCertStores());
            } catch (Exception e) {
                logger.error("Error when searching issuer's certificate",
                    e);

                // Unexpected: System error
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.issuerCertError"),
                    RevocationCheckerErrorCodes.OCSP_ISSUER_NOT_FOUND, e);
            }

            if (issuerCert == null) {
                logger.error("Issuer's certificate not found");

                // Unexpected: System error
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.issuerCertNotFound"),
                    RevocationCheckerErrorCodes.OCSP_ISSUER_NOT_FOUND);
            }
        }

        // Caller-supplied responses are tried first. checkLocal returns null for a response that
        // is unsuccessful, unrelated, invalid or UNDETERMINED, so the loop moves on until one
        // gives a definite answer, which is tagged LOCAL_CLIENT.
        if (revocationDataSourceMask.isLocalClient()) {
            logger.debug(
                "Trying to get a valid OCSP response from client " +
                "OCSP responses...");

            // Local check from the client OCSP responses
            for (OCSPResp ocspResp : ocspParams.getOCSPResponses()) {
                OCSPCheckerResult result = checkLocal(
                    ocspResp,
                    certPath,
                    certIndex,
                    cert,
                    issuerCert,
                    verificationTime,
                    trustAnchor);

                if (result != null) {
                    result.setRevocationDataSource(
                        RevocationDataSource.LOCAL_CLIENT);
                    return result;
                }
            }

            logger.debug(
                "Local OCSP response not found for this certificate in " +
                "the client OCSP responses");
        }

        // Reached only when the client responses gave no definite result or the client source is
        // disabled.
        if (revocationDataSourceMask.isLocalStore()) {
            logger.debug(
                "Trying to get a valid OCSP response from OCSP stores...");

            // Local check from the OCSP stores
            List<OCSPStore> ocspStores = ocspParams.getOCSPStores();
            for (OCSPStore ocspStore : ocspStores) {
                // Any exception other than OCSPStoreException, including a failure to list a
                // store's responses, aborts the whole check with OCSP_GETTING_FROM_OCSPSTORE_ERROR
                // instead of moving on to the next store or to the remote source.
                try {
                    // Each store's responses are fetched with a null argument and checked one at a
                    // time; the first definite result is returned tagged LOCAL_STORE.
                    Collection<OCSPRespInfo> ocspStoresResponses =
                        ocspStore.getResponses(null);

                    for (OCSPRespInfo resp : ocspStoresResponses) {
                        // An OCSPStoreException raised while handling this entry is only logged,
                        // so the remaining entries of the same store are still tried.
                        try {
                            OCSPCheckerResult result = checkLocal(
                                resp.getOCSPResp(),
                                certPath,
                                certIndex,
                                cert,
                                issuerCert,
                                verificationTime,
                                trustAnchor);

                            if (result != null) {
                                result.
                                    setRevocationDataSource(
                                        RevocationDataSource.LOCAL_STORE);
                                return result;
                            }
                        } catch (OCSPStoreException exception) {
                            // Unexpected: Do nothing
                            logger.warn("Error when getting OCSP " +
                                            "response from OCSP store",
                                    exception);
                        }
                    }
                } catch (Exception e) {
                    // Unexpected: System error
                    throw new OCSPCheckerException(new ErrorBundle(
                        RESOURCE_NAME,
                        "OCSPChecker.gettingFromOCSPStoresError"),
                        RevocationCheckerErrorCodes.OCSP_GETTING_FROM_OCSPSTORE_ERROR, e);
                }
            }

            // Reached only after every store has been scanned without a definite result.
            logger.debug("Local OCSP response not found for this " +
                             "certificate in the OCSP stores");
        }

        // Check for a remote OCSP responder
        if (revocationDataSourceMask.isRemote()) {
            // Once this branch is entered it always ends by returning or throwing, so the method's
            // final throw is reached only when remote lookup is disabled.
            logger.debug(
                "Trying to get a valid OCSP response from a remote OCSP " +
                "responder...");

            List<OCSPRequestor> ocspRequestors =
                ocspParams.getOCSPRequestors();

            // With remote lookup enabled but no requestor configured, nothing could be fetched, so
            // the check fails at once with OCSP_REQUESTORS_NOT_FOUND instead of the generic
            // not-found error.
            if (ocspRequestors.isEmpty()) {
                logger.warn(
                    "No OCSP requestor is configured to obtain an OCSP " +
                    "response from a responder");

                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.ocspRequestorNotFound"),
                    RevocationCheckerErrorCodes.OCSP_REQUESTORS_NOT_FOUND);
            }

            // Search the OCSP responder's URI
            List<String> ocspResponderURIs = new ArrayList<>(
                ocspParams.getResponderURLs());

            // The configured URLs are copied into a new list and the certificate's AIA URLs are
            // appended after them, so configured responders are contacted first and the
            // parameters' own list is left untouched. The list is not deduplicated, so a URL
            // present in both places is contacted twice.
            if (ocspParams.isUseResponderURLFromCertificate()) {
                try {
                    ocspResponderURIs.addAll(ASN1Utils.
                        getOCSPResponderURIs(cert));

                    // Although the message mentions the certificate, the list is empty here only
                    // when neither the configuration nor the certificate supplied a URL.
                    if (ocspResponderURIs.isEmpty()) {
                        logger.debug("Certificate does not contain URL of " +
                                         "an OCSP responder in the AIA " +
                                         "extension");
                    }
                } catch (Exception e) {
                    throw new OCSPCheckerException(new ErrorBundle(
                        RESOURCE_NAME,
                        "OCSPChecker.responderURLFromCertificateError"),
                        RevocationCheckerErrorCodes.OCSP_RESPONDER_URL_FROM_CERTIFICATE_ERROR, e);
                }
            }

            if (ocspResponderURIs.isEmpty()) {
                logger.debug("No OCSP responder's URL found");

                // Certificate does not contain URL of an OCSP responder
                // and no default OCSP responder URL has been specified.
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.noResponderURL"),
                    RevocationCheckerErrorCodes.OCSP_NO_RESPONDER_URL);
            }

            // nonceRequest stays null unless nonces are included; that null is what the nonce
            // check receives when validation is enabled without inclusion.
            byte[] nonceRequest = null;
            CertificateID certID;
            OCSPReq ocspRequest;

            try {
                OCSPReqBuilder requestGenerator =
                    new OCSPReqBuilder();

                // Eight bytes from SecureRandom are wrapped in a DER octet string under
                // id-pkix-ocsp-nonce, marked non-critical and set as the request's only extension.
                if (ocspParams.isIncludeNonce()) {
                    SecureRandom random = new SecureRandom();
                    nonceRequest = new byte[NONCE_LENGTH];
                    random.nextBytes(nonceRequest);
                    Extension extension = new Extension(
                        OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
                        false,
                        new DEROctetString(nonceRequest));
                    requestGenerator.setRequestExtensions(
                        new Extensions(new Extension[]{extension}));
                }

                // Create an OCSP request
                DigestCalculator digestCalculator =
                    new JcaDigestCalculatorProviderBuilder().build()
                        .get(CertificateID.HASH_SHA1);
                // Identifies the target by SHA-1 hashes of the issuer's name and public key plus
                // the target's serial number. The same certID is later compared with equals
                // against each SingleResp, so a fresh response must echo this exact ID to be used.
                certID = new CertificateID(
                    digestCalculator,
                    new JcaX509CertificateHolder(issuerCert),
                    cert.getSerialNumber());
                requestGenerator.addRequest(certID);

                // Built once and reused for every responder and every requestor, so all of them
                // receive the same nonce.
                ocspRequest = requestGenerator.build();

            } catch (Exception e) {
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.generateOCSPRequestError"),
                    RevocationCheckerErrorCodes.OCSP_REQUEST_GENERATION_ERROR, e);
            }

            // Try to get an OCSP response
            List<Throwable> exceptions = new ArrayList<>();
            // Responders are tried in list order. A failure for one URI is recorded in exceptions
            // and the next URI is tried; if none succeeds, those collected causes are attached to
            // the final error.
            for (String ocspResponderURI : ocspResponderURIs) {

                try {
                    OCSPResp ocspResp = null;

                    // If there are multiple OCSP requestors, we try with
                    // every OCSP requestor until one can obtain an OCSP
                    // response.
                    List<Throwable> gettingResponseExceptions =
                        new ArrayList<>();
                    // The first requestor that returns without OCSPException ends the loop; other
                    // exception types escape it and fail this URI. A requestor that returns null
                    // also ends the loop, leaving ocspResp null, so the URI fails with
                    // OCSP_CANNOT_GET_OCSP_RESPONSE.
                    for (OCSPRequestor ocspRequestor : ocspRequestors) {
                        try {
                            logger.debug("Sending an OCSP request to " +
                                             ocspResponderURI);
                            ocspResp = ocspRequestor.getOCSPResponse(
                                ocspRequest,
                                ocspResponderURI);

                            break;
                        } catch (OCSPException e) {
                            gettingResponseExceptions.add(e);
                        }
                    }

                    // We could not get any OCSP response from the OCSP
                    // responder using every provided OCSP requestor
                    if (ocspResp == null) {
                        // Caught by the handler at the end of this URI's try, so it is collected
                        // with the other per-URI failures rather than ending the check.
                        throw new OCSPCheckerException(new ErrorBundle(
                            RESOURCE_NAME,
                            "OCSPChecker.getOCSPResponseError",
                            new Object[] {ocspResponderURI}),
                            RevocationCheckerErrorCodes.OCSP_CANNOT_GET_OCSP_RESPONSE,
                            gettingResponseExceptions);
                    }

                    // Add the received OCSP response to the OCSP store
                    // (received OCSP responses)
                    OCSPStore ocspStoreForDownloadedOCSPResponses =
                        ocspParams.getOCSPStoreForDownloadedOCSPResponses();

                    OCSPRespInfo addedOCSP = null;
                    // In ALL mode, every downloaded response is stored before any status, nonce or
                    // signature check, so even a response rejected below stays in the store; a
                    // store failure is only logged. addedOCSP records what was stored, so the
                    // ONLY_VERIFIED step below does not add it again.
                    if (ocspParams.
                            getAddDownloadedOCSPResponsesToStoreType() ==
                            AddDownloadedRevocationDataToStoreType.
                                ALL) {
                        if (ocspStoreForDownloadedOCSPResponses != null) {
                            // Always add the downloaded OCSP response
                            try {
                                addedOCSP =
                                    ocspStoreForDownloadedOCSPResponses.
                                        addResponse(
                                            ocspResp);
                            } catch (Exception e) {
                                // Unexpected: Do nothing
                                logger.warn(
                                    "Cannot add the downloaded OCSP response " +
                                    "to the specified OCSP store",
                                    e);
                            }
                        }
                    }

                    // Check the OCSP response status
                    OCSPValidatorUtils.checkResponseStatus(ocspResp);

                    // Get the BasicOCSPResp from the OCSP response
                    BasicOCSPResp basicOCSPResp =
                        OCSPValidatorUtils.getBasicOCSPResp(ocspResp);

                    // Check the nonce (if defined)
                    if (ocspParams.isValidateNonce()) {

                        logger.debug("Trying to validate the nonce to " +
                                         "prevent replay attacks");

                        // Runs only when nonce validation is enabled, whether or not a nonce was
                        // sent; if it throws, the handler below records the error and the next URI
                        // is tried.
                        OCSPValidatorUtils.checkResponseNonce(
                            nonceRequest,
                            basicOCSPResp);
                    }

                    // Only a SingleResp whose CertificateID equals the request's certID is used. A
                    // response with no such entry falls out of this loop without an error, so the
                    // next URI is tried and nothing is added to exceptions for it.
                    for (SingleResp singleResp :
                        basicOCSPResp.getResponses()) {

                        CertificateID respCertID = singleResp.getCertID();
                        if (respCertID.equals(certID)) {

                            logger.debug("Trying to validate the received " +
                                             "OCSP response");

                            // Validate the received OCSP response
                            OCSPCheckerResult result = validateOCSPResponse(
                                cert,
                                issuerCert,
                                certPath,
                                certIndex,
                                trustAnchor,
                                verificationTime,
                                ocspResp,
                                basicOCSPResp,
                                singleResp);

                            // The result records the remote source and the exact URI that
                            // answered, so a caller can tell which responder was used.
                            result.setRevocationDataSource(
                                RevocationDataSource.REMOTE);
                            result.setResponderURL(ocspResponderURI);

                            // In ONLY_VERIFIED mode the response is stored only after
                            // validateOCSPResponse returned normally and only when the matching
                            // SingleResp carries a nextUpdate time, so a response without
                            // nextUpdate is never stored in this mode; a store failure is logged
                            // and the result is still returned.
                            if (ocspParams.
                                    getAddDownloadedOCSPResponsesToStoreType()
                                            == AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED) {

                                if (ocspStoreForDownloadedOCSPResponses != null) {
                                    if (singleResp.getNextUpdate() != null) {
                                        // If the OCSP response has been
                                        // verified, there is an explicit
                                        // nextUpdate time and the OCSP
                                        // response has not been added yet,
                                        // add the downloaded OCSP response
                                        if (addedOCSP == null) {
                                            try {
                                                addedOCSP =
                                                    ocspStoreForDownloadedOCSPResponses.
                                                        addResponse(
                                                            ocspResp);
                                            } catch (OCSPStoreException e) {
                                                // Unexpected: Do nothing
                                                logger.warn(
                                                    "Cannot add the verified downloaded " +
                                                    "OCSP response to the specified OCSP " +
                                                    "store",
                                                    e);
                                            }
                                        }
                                    }
                                }
                            }

                            // Unlike the local sources, a remote UNDETERMINED result is returned
                            // as it is rather than skipped.
                            return result;
                        }
                    }
                } catch (Exception e) {
                    // Any exception for this URI, including those from the status, nonce and
                    // validation steps, is logged and kept, so the loop can go on to the next
                    // responder.
                    logger.warn("Cannot get a valid OCSP response for the " +
                                    "certificate to be checked from " +
                                    ocspResponderURI,
                            e);
                    exceptions.add(e);
                }
            }

            // Reached when every URI failed or sent no entry for this certificate.
            logger.debug("Remote OCSP response not found for this " +
                             "certificate");

            // Certificate does not have any valid OCSP response
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                "OCSPChecker.ocspResponseNotFound"),
                RevocationCheckerErrorCodes.OCSP_RESPONSE_NOT_FOUND, exceptions);
        }

        // Reached only when remote lookup is disabled and no enabled local source gave a definite
        // answer, which includes a mask enabling no source at all.
        throw new OCSPCheckerException(new ErrorBundle(
            RESOURCE_NAME, "OCSPChecker.ocspResponseNotFound"),
            RevocationCheckerErrorCodes.OCSP_RESPONSE_NOT_FOUND);
    }

    /**
     * Returns a result for the first SingleResp in ocspResp that names the target and validates to
     * a definite status, and null in every other case. Exceptions raised inside the try are logged
     * and turned into null, so the caller can try the next response or source.
     */
    private OCSPCheckerResult checkLocal(OCSPResp ocspResp,
                                         List<X509Certificate> certPath,
                                         int certIndex,
                                         X509Certificate cert,
                                         X509Certificate issuerCert,
                                         Date verificationTime,
                                         TrustAnchor trustAnchor) {

        // Check the OCSP response status
        int ocspRespStatus = ocspResp.getStatus();
        // A response whose outer status is not SUCCESSFUL is skipped without logging, before any
        // attempt to read a basic response from it.
        if (ocspRespStatus != OCSPResponseStatus.SUCCESSFUL) {
            return null;
        }

        try {

            // Get the BasicOCSPResp from the OCSP response
            BasicOCSPResp basicOCSPResp = OCSPValidatorUtils.
                getBasicOCSPResp(ocspResp);

            for (SingleResp singleResp : basicOCSPResp.getResponses()) {
                CertificateID respCertID = singleResp.getCertID();

                // Matches by serial number and by recomputing the issuer name and key hashes with
                // the hash algorithm named in the stored ID, so a stored response built with a
                // hash other than SHA-1 can still match, unlike the equals test used for fresh
                // responses.
                if (cert.getSerialNumber().equals(
                        respCertID.getSerialNumber()) &&
                    respCertID.matchesIssuer(
                        new JcaX509CertificateHolder(issuerCert),
                        new JcaDigestCalculatorProviderBuilder()
                            .build())) {
                    // A validation failure for one SingleResp is logged with its error code and
                    // the loop continues with the next entry of the same response.
                    try {
                        logger.debug("Trying to validate the local OCSP " +
                                         "response");

                        OCSPCheckerResult result =
                            validateOCSPResponse(
                                cert,
                                issuerCert,
                                certPath,
                                certIndex,
                                trustAnchor,
                                verificationTime,
                                ocspResp,
                                basicOCSPResp,
                                singleResp);

                        CertStatus certStatus = result.getCertStatus();

                        // Undetermined responses are skipped
                        if (certStatus.getCertStatus() != CertStatus.UNDETERMINED) {
                            return result;
                        }
                    } catch (OCSPCheckerException e) {
                        // Unexpected: Do nothing
                        logger.warn("Cannot validate OCSP response which " +
                                        "is contained in the store: error " +
                                        e.getErrorCode(),
                                e);
                    }
                }
            }

            return null;
        } catch (Exception e) {
            // Unexpected: Do nothing
            logger.warn("Cannot process an OCSP response from store", e);

            return null;
        }
    }

    /**
     * Decides whether singleResp, taken from basicOCSPResp, can be relied on and what it says
     * about targetCert. It finds the responder certificate and classifies it as integrated,
     * designated or locally trusted. It checks the response times and the responder's validity and
     * signature, and validates the responder's path where the type calls for it. It then maps the
     * GOOD, revoked and unknown statuses onto a CertStatus inside an OCSPCheckerResult; every
     * rejection is an OCSPCheckerException.
     */
    private OCSPCheckerResult validateOCSPResponse(
        X509Certificate targetCert,
        X509Certificate issuerCert,
        List<X509Certificate> certPath,
        int certIndex,
        TrustAnchor trustAnchor,
        Date verificationTime,
        OCSPResp ocspResponse,
        BasicOCSPResp basicOCSPResp,
        SingleResp singleResp)
        throws OCSPCheckerException {

        Date thisUpdate = singleResp.getThisUpdate();
        Date nextUpdate = singleResp.getNextUpdate();
        // When this is null, the GOOD branch below requires the target to expire after thisUpdate;
        // the value is also passed to the time check.
        Date archiveCutoff = OCSPValidatorUtils.
            getArchiveCutoffExtension(singleResp);

        // Try to find the OCSP responder's certificate
        X509Certificate responderCert = null;
        LPCertPath responderCertPath = null;
        OCSPResponderType responderCertType = null;
        try {

            logger.debug("Looking for the OCSP responder's certificate...");

            ResponderId responderId = ResponderId.getInstance(
                basicOCSPResp.getResponderId());

            X509CertificateHolder[] encapsulatedCerts =
                basicOCSPResp.getCerts();
            List<CertStore> certStores = new ArrayList<>();

            // Certificates embedded in the response are converted with the BC provider into a set,
            // which becomes the first store searched, ahead of the configured stores, so an
            // embedded responder certificate is found before a stored one.
            Collection<X509Certificate> certs = new HashSet<>();
            for (X509CertificateHolder x509CertificateHolder :
                encapsulatedCerts) {
                certs.add(new JcaX509CertificateConverter()
                        .setProvider("BC").getCertificate(x509CertificateHolder));
            }

            if (certs != null) {
                CertStore certStore = CertStore.getInstance(
                    "Collection",
                    new CollectionCertStoreParameters(certs));

                // Add the certificates contained in the OCSP response
                certStores.add(certStore);
            }

            // Add the certificate stores specified in the parameters
            certStores.addAll(ocspParams.getCertStores());

            // Search the responder's certificate in every certificate store
            if (issuerCert != null && responderId.match(issuerCert)) {
                // The issuer is tested first, so a response signed by the issuer resolves without
                // scanning any store.
                responderCert = issuerCert;
            }

            if (responderCert == null) {
                // Stores are scanned in order and the first certificate matching the responder ID
                // wins; the second break stops the outer loop once one is found.
                for (CertStore certStore : certStores) {

                    Collection<X509Certificate> certificates =
                        CastUtils.dynamicCastToList(
                            certStore.getCertificates(null),
                            X509Certificate.class);

                    for (X509Certificate cert : certificates) {
                        if (responderId.match(cert)) {
                            responderCert = cert;
                            break;
                        }
                    }

                    if (responderCert != null) {
                        break;
                    }
                }
            }

            // Runs before the missing-responder test, so if the time check throws, its error is
            // reported even when no responder certificate was found.
            OCSPValidatorUtils.checkResponseTimes(
                targetCert,
                verificationTime,
                nextUpdate,
                archiveCutoff);

            if (responderCert == null) {
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.responderCertificateNotFound"),
                    RevocationCheckerErrorCodes.OCSP_RESPONDER_CERT_NOT_FOUND);
            }

            logger.debug("OCSP responder's certificate found:" +
                             "\n           SubjectDN: " +
                             responderCert.getSubjectX500Principal() +
                             "\n       Serial number: " +
                             responderCert.getSerialNumber() +
                             "\n            IssuerDN: " +
                             responderCert.getIssuerX500Principal() +
                             "\n           NotBefore: " +
                             responderCert.getNotBefore() +
                             "\n            NotAfter: " +
                             responderCert.getNotAfter() +
                             "\n");

            // Find the type of the OCSP responder's certificate
            if (responderCert.getSubjectX500Principal().equals(
                targetCert.getIssuerX500Principal())) {

                // A responder whose subject DN equals the target's issuer DN is treated as the
                // issuer and must be the very issuer certificate found earlier. A different
                // certificate with the same name, such as a renewed CA certificate, is rejected
                // with OCSP_DESIGNATED_RESPONDER_NOT_ISSUER_CERT.
                logger.debug("OCSP responder is an Integrated Responder");

                if (!responderCert.equals(issuerCert)) {

                    logger.debug("Designated OCSP Responder's certificate " +
                                     "is not the issuer certificate");

                    // The OCSP responder's certificate is not the issuer's
                    // certificate
                    throw new OCSPCheckerException(new ErrorBundle(
                        RESOURCE_NAME,
                        "OCSPChecker.invalidDesignatedResponderCert1"),
                        RevocationCheckerErrorCodes.OCSP_DESIGNATED_RESPONDER_NOT_ISSUER_CERT);
                }

                responderCertType =
                    OCSPResponderType.INTEGRATED_RESPONDER;
            } else if (CertUtils.isParentCertificate(
                responderCert,
                issuerCert, "BC")) {
                // This branch is taken when CertUtils.isParentCertificate accepts the responder
                // and issuer pair. The responder must then list id-kp-OCSPSigning; a certificate
                // without an extended key usage extension, for which getExtendedKeyUsage returns
                // null, is rejected too.
                logger.debug("OCSP responder is a Designated Responder");

                // Check the OCSP responder's certificate contains
                // id-kp-OCSPSigning in an ExtendedKeyUsage extension
                if (responderCert.getExtendedKeyUsage() == null ||
                    !responderCert.getExtendedKeyUsage().contains(
                        KeyPurposeId.id_kp_OCSPSigning.getId())) {
                    logger.debug("Designated OCSP Responder's certificate " +
                                     "does not contain id-kp-OCSPSigning " +
                                     "in an ExtendedKeyUsage extension");

                    // OCSP responder's certificate does not contain
                    // id-kp-OCSPSigning in an ExtendedKeyUsage extension
                    throw new OCSPCheckerException(new ErrorBundle(
                        RESOURCE_NAME,
                        "OCSPChecker.invalidDesignatedResponderCert2"),
                        RevocationCheckerErrorCodes.OCSP_DESIGNATED_RESPONDER_NOT_CONTAIN_EKU_OCSPSIGNING);
                }

                responderCertType =
                    OCSPResponderType.DESIGNATED_RESPONDER;
            } else {
                // Any other responder must chain to one of the configured trusted responder CAs,
                // and a build failure is reported as OCSP_RESPONDER_UNAUTHORIZED.
                logger.debug("OCSP responder may be a Locally Trusted " +
                                 "Responder: trying to build an OCSP " +
                                 "responder's certificate path...");

                try {
                    Set<TrustAnchor> trustAnchors = ocspParams.
                        getTrustedResponderCAs();

                    LPCertPathBuilderParameters builderParams =
                        new LPCertPathBuilderParameters(trustAnchors);

                    // The builder searches the same stores, embedded certificates first, asks for
                    // all paths, has setBuildCertPathsFromTrustAnchor set to false and uses the
                    // configured signature provider.
                    builderParams.setCertStores(certStores);
                    builderParams.setSigProvider(ocspParams.getProvider());
                    builderParams.setBuildAllCertPaths(true);
                    builderParams.setBuildCertPathsFromTrustAnchor(false);

                    LPCertPathBuilder certPathBuilder =
                        new LPCertPathBuilder();
                    LPCertPathBuilderResult result = certPathBuilder.build(
                        builderParams,
                        responderCert,
                        ocspParams.getProvider());
                    logger.debug("OCSP responder is a Locally Trusted " +
                                     "Responder");

                    // Only the first path returned is kept. An empty path collection makes next()
                    // throw NoSuchElementException, which the generic handler below turns into
                    // OCSP_RESPONDER_SEARCHING_ERROR.
                    responderCertPath = result.getCertPaths()
                        .iterator().next();

                    responderCertType =
                        OCSPResponderType.LOCALLY_TRUSTED_RESPONDER;
                } catch (LPCertPathBuilderException e) {
                    // System error
                    throw new OCSPCheckerException(new ErrorBundle(
                        RESOURCE_NAME,
                        "OCSPChecker."
                            + "buildLocallyTrustedResponderCertPathError"),
                        RevocationCheckerErrorCodes.OCSP_RESPONDER_UNAUTHORIZED, e);
                }
            }
        } catch (OCSPCheckerException e) {
            // Rethrown unchanged so that the specific codes raised above are not replaced by the
            // generic OCSP_RESPONDER_SEARCHING_ERROR of the next handler.
            throw e;
        } catch (Exception e) {
            // Unexpected: System error
            throw new OCSPCheckerException(new ErrorBundle(
                RESOURCE_NAME, "OCSPChecker.searchingResponderCertError"),
                RevocationCheckerErrorCodes.OCSP_RESPONDER_SEARCHING_ERROR, e);
        }

        // Check the OCSP responder's certificate validity at the
        // verification time
        OCSPValidatorUtils.checkResponderCertValidity(
            responderCert,
            verificationTime);

        // Check the OCSP response signature
        OCSPValidatorUtils.checkResponseSignature(
            responderCert,
            basicOCSPResp);

        // Validate the certificate path of the OCSP responder's certificate
        LPCertPathValidatorResult responderCertPathValidatorResult = null;

        // A designated responder is validated along a path made of the responder certificate
        // followed by the target's ancestors, against the target's trust anchor and without CA
        // revocation checks. For a path [leaf, intermediate] with certIndex 0 it is [responder,
        // intermediate]; for the last entry it is just [responder].
        if (responderCertType == OCSPResponderType.DESIGNATED_RESPONDER) {
            List<X509Certificate> certificates = new ArrayList<>();
            certificates.add(responderCert);
            for (int i = certIndex + 1; i < certPath.size(); i++) {
                certificates.add(certPath.get(i));
            }

            CertPath cp = null;
            try {
                cp = CertUtils.generateCertPath(
                    certificates,
                    "BC");
            } catch (Exception e) {
                logger.error("Error occurred while initializing the " +
                                 "validation of the OCSP responder's " +
                                 "certificate path",
                        e);

                // Unexpected: System error
                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.initializingResponderCertPathValidationError"),
                    RevocationCheckerErrorCodes.OCSP_RESPONDER_CERTPATH_VALIDATION_ERROR,
                    e);
            }

            // Validate the OCSP responder's certificate path
            responderCertPathValidatorResult = validateResponderCertPath(
                responderCert,
                cp,
                trustAnchor,
                verificationTime,
                false);
        } else if (responderCertType == OCSPResponderType.LOCALLY_TRUSTED_RESPONDER) {
            // A locally trusted responder reuses its built path and that path's own anchor, with
            // CA revocation checks. An integrated responder gets no path validation, so its
            // validator result stays null.
            if (responderCertPath != null) {
                // Validate the OCSP responder's certificate path
                responderCertPathValidatorResult =
                    validateResponderCertPath(
                        responderCert,
                        responderCertPath.getCertPath(),
                        responderCertPath.getTrustAnchor(),
                        verificationTime,
                        true);
            }
        }

        // The result is filled with the response, the responder details and the verification time
        // before the status is inspected, so every outcome below carries them.
        OCSPCheckerResult ocspResult =
            new OCSPCheckerResult(targetCert);
        ocspResult.setOcspResponse(ocspResponse);
        ocspResult.setSingleResp(singleResp);
        ocspResult.setResponderCert(responderCert);
        ocspResult.setResponderCertType(responderCertType);
        ocspResult.setVerificationTime(verificationTime);
        ocspResult.setResponderCertPathValidatorResult(
            responderCertPathValidatorResult);

        Object status = singleResp.getCertStatus();
        long gracePeriod = ocspParams.getGracePeriod();

        // Bouncy Castle represents a good status as the null CertificateStatus.GOOD, hence the
        // reference comparison.
        if (status == CertificateStatus.GOOD) {
            if (archiveCutoff == null) {
                // Without an archive cutoff, a good status counts only if the target's notAfter is
                // strictly after thisUpdate; a notAfter equal to thisUpdate already fails.
                if (!targetCert.getNotAfter().after(thisUpdate)) {
                    throw new OCSPCheckerException(
                        new ErrorBundle(
                            RESOURCE_NAME,
                            "OCSPChecker.certExpiredBeforeThisUpdate",
                            new Object[]{thisUpdate}),
                        RevocationCheckerErrorCodes.OCSP_CERT_EXPIRED_BEFORE_THIS_UPDATE);
                }
            }

            // Check the verification time against the current time and
            // the grace period
            Date currentDate = new Date(
                System.currentTimeMillis() +
                    ocspParams.getTolerancePeriod());
            // The verification time plus the grace period must not pass now plus the tolerance.
            // With a 10-minute grace, zero tolerance and a verification time 4 minutes ago, the
            // sum lies 6 minutes ahead, so this throws with timeRemaining 6. The integer division
            // truncates, so 6.9 minutes is reported as 6.
            if (verificationTime.getTime() + ocspParams.getGracePeriod() >
                currentDate.getTime()) {

                long timeRemaining =
                    (verificationTime.getTime() + ocspParams.
                        getGracePeriod() - currentDate.getTime()) /
                        60000L;

                logger.error("Verification time is after the current " +
                                 "time or the grace period  has not " +
                                 "elapsed. A new verification could be " +
                                 "attempted in " + timeRemaining +
                                 " minute(s)");

                throw new OCSPCheckerException(new ErrorBundle(
                    RESOURCE_NAME,
                    "OCSPChecker.verificationTimeCannotBeUsed",
                    new Object[]{timeRemaining}),
                    RevocationCheckerErrorCodes.OCSP_VERIFICATION_TIME_IN_FUTURE_OR_GRACE_PERIOD_NOT_ELAPSED);
            }

            logger.debug("Status of certificate to check is GOOD");

            ocspResult.setCertStatus(new CertStatus(CertStatus.UNREVOKED));

            return ocspResult;
        }

        if (status instanceof RevokedStatus) {
            RevokedStatus revokedStatus = (RevokedStatus) status;
            // Starts from reason unspecified and is replaced by the response's reason when one is
            // present; the reason code itself serves as the CertStatus value.
            CertStatus certStatus = new CertStatus(CRLReason.unspecified);
            Date revocationTime;

            // Check Invalidity Date CRL Entry extension
            try {
                ASN1GeneralizedTime invalidityDate =
                    ASN1Utils.getInvalidityDate(singleResp);

                // An invalidity date, when present, replaces the responder's revocation time; any
                // failure while reading it ends with OCSP_INVALIDITY_DATE_EXTENSION_ERROR.
                if (invalidityDate != null) {
                    revocationTime = invalidityDate.getDate();

                    logger.debug("Uses Invalidity Date CRL Entry " +
                                     "extension (" + revocationTime +
                                     ") for the revocation time");

                } else {
                    revocationTime = revokedStatus.getRevocationTime();
                }
            } catch (Exception e) {
                throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                    "OCSPChecker.decodingInvalidityDateExtError"),
                    RevocationCheckerErrorCodes.OCSP_INVALIDITY_DATE_EXTENSION_ERROR, e);
            }

            // Check the reason code
            if (revokedStatus.hasRevocationReason()) {
                certStatus = new CertStatus(
                    revokedStatus.getRevocationReason());
            }

            // Reason removeFromCRL
            if (certStatus.getCertStatus() == CRLReason.removeFromCRL) {

                // A removeFromCRL reason marks the entry as withdrawn, so the certificate is
                // reported UNREVOKED whatever the times are.
                logger.debug("Status of certificate to check is " +
                                 "REVOKED but reason is removeFromCRL");

                certStatus.setCertStatus(CertStatus.UNREVOKED);
            } else {

                // Check the revocation time
                if (revocationTime.getTime() - gracePeriod >
                    verificationTime.getTime()) {

                    // Revocation counts only if it is no later than the verification time plus the
                    // grace period. A revocation at 12:00 with 10 minutes of grace gives 11:50, so
                    // a verification time of 11:45 yields UNREVOKED, while 11:50 or 11:55 keeps
                    // the revoked reason and sets the revocation date.
                    logger.debug("Status of certificate to check is " +
                                     "REVOKED (at " + revocationTime +
                                     "; reason=" +
                                     certStatus.getCertStatus() +
                                     ") but it was not revoked at " +
                                     "the verification time");

                    certStatus.setCertStatus(CertStatus.UNREVOKED);
                } else {
                    logger.debug("Status of certificate to check is " +
                                     "REVOKED (at " + revocationTime +
                                     "; reason=" +
                                     certStatus.getCertStatus() + ")");

                    certStatus.setRevocationDate(revocationTime);
                }
            }

            ocspResult.setCertStatus(certStatus);

            return ocspResult;
        }

        // An unknown status gives an UNDETERMINED result, which checkLocal discards but the remote
        // path returns.
        if (status instanceof UnknownStatus) {
            logger.debug("Status of certificate to check is " +
                             "UNDETERMINED");

            // Return an undetermined certificate status: the OCSP
            // responder does not know about the certificate being requested
            ocspResult.setCertStatus(
                new CertStatus(CertStatus.UNDETERMINED));

            return ocspResult;
        }

        // Unrecognized certificate status
        throw new OCSPCheckerException(
            new ErrorBundle(RESOURCE_NAME,
                "OCSPChecker.certStatusNotRecognized"),
            RevocationCheckerErrorCodes.OCSP_CERT_STATUS_NOT_RECOGNIZED);
    }

    /**
     * Validates the responder's path at validationTime against one anchor, leaving the revocation
     * of its members to the configured issuer-checker configs. It returns null without validating
     * when the responder has id-pkix-ocsp-nocheck or when no config survives filtering. Revoked
     * and undetermined path statuses map to their own codes; any other failure maps to
     * OCSP_RESPONDER_CERTPATH_VALIDATION_ERROR.
     */
    private LPCertPathValidatorResult validateResponderCertPath(
        X509Certificate responderCert,
        CertPath certPath,
        TrustAnchor trustAnchor,
        Date validationTime,
        boolean checkCARevocationStatus)
        throws OCSPCheckerException {

        // Check if id-pkix-ocsp-nocheck extension is present
        if (responderCert.getExtensionValue(
            OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) != null) {
            // do not check revocation status
            logger.debug("Do not check the revocation status of the OCSP " +
                             "responder's certificate: it contains the id-pkix-ocsp-nocheck " +
                             "extension");
            return null;
        }

        try {
            logger.debug(
                "Trying to validate the OCSP responder's certificate " +
                "path (including revocation check)...");

            // Built-in revocation checking is disabled, so revocation comes only from the configs
            // passed to LPCertPathValidator; certificate validity is judged at validationTime
            // rather than now, and OCSPSigningCertPathChecker is added as an extra path checker.
            PKIXParameters pkixParams = new PKIXParameters(
                Collections.singleton(trustAnchor));
            pkixParams.setCertStores(ocspParams.getCertStores());
            pkixParams.setRevocationEnabled(false);
            pkixParams.setDate(validationTime);
            pkixParams.setSigProvider(ocspParams.getProvider());
            pkixParams.addCertPathChecker(new OCSPSigningCertPathChecker());

            List<RevocationCheckerConfig> revInfoIssuerCheckerConfigs =
                new ArrayList<>();

            // Configs whose checker may not run here are dropped. When checkCARevocationStatus is
            // false, each kept config not already targeting END_ENTITY is rebuilt with the same
            // checker and mask but with END_ENTITY as its target.
            for (RevocationCheckerConfig revInfoIssuerCheckerConfig :
                ocspParams.getRevInfoIssuerCheckerConfigs()) {

                RevocationChecker currentRevocationChecker =
                    revInfoIssuerCheckerConfig.getRevocationChecker();

                boolean allowCheckRevInfo =
                    isRevocationInfoCanBeCheckedByThisChecker(currentRevocationChecker);

                if (allowCheckRevInfo) {
                    if (checkCARevocationStatus ||
                        revInfoIssuerCheckerConfig.getTargetCertificate() ==
                        RevocationCheckerConfig.TargetCertificateType
                            .END_ENTITY) {

                        revInfoIssuerCheckerConfigs.add(revInfoIssuerCheckerConfig);
                    } else {
                        revInfoIssuerCheckerConfigs.add(
                            new RevocationCheckerConfig(
                                revInfoIssuerCheckerConfig.
                                    getRevocationChecker(),
                                revInfoIssuerCheckerConfig.
                                    getRevocationDataSourceMask(),
                                RevocationCheckerConfig.TargetCertificateType
                                    .END_ENTITY));
                    }
                }
            }

            // With nothing left to check revocation, the path is not validated at all and null is
            // returned, just as for a nocheck responder.
            if (revInfoIssuerCheckerConfigs.isEmpty()) {
                // No revocation checker can be used for the OCSP
                // responder's certificate path
                return null;
            }

            LPCertPathValidator certPathValidator =
                new LPCertPathValidator();

            PKIXExtendedParameters.Builder pkixExtParams =
                new PKIXExtendedParameters.Builder(pkixParams);
            // Uses the PKIX validity model for the responder's path, whatever path validity model
            // was configured to derive the target's verification time.
            pkixExtParams.setValidityModel(
                PKIXExtendedParameters.PKIX_VALIDITY_MODEL);

            LPCertPathValidatorResult certPathValidatorResult =
                certPathValidator.validate(
                    certPath,
                    trustAnchor,
                    pkixExtParams.build(),
                    "BC",
                    revInfoIssuerCheckerConfigs);

            logger.debug("OCSP responder's certificate path validated " +
                             "with success at the validation time " +
                             validationTime);

            return certPathValidatorResult;
        } catch (RevokedCertStatusException e) {
            // The reason and date from the exception's checker result are used both in the log and
            // as the error bundle arguments.
            int certStatus = e.getRevocationCheckerResult()
                .getCertStatus()
                .getCertStatus();
            Date revocationDate = e.getRevocationCheckerResult()
                .getCertStatus()
                .getRevocationDate();

            logger.debug("OCSP responder's certificate path was " +
                             "revoked (reason=" + certStatus +
                             ", revocationTime=" + revocationDate +
                             ") at the validation time " + validationTime);

            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                "OCSPChecker.responderCertPathStatusRevoked",
                new Object[]{certStatus, revocationDate,
                    validationTime}),
                RevocationCheckerErrorCodes.OCSP_RESPONDER_CERTPATH_STATUS_REVOKED, e);
        } catch (UndeterminedCertStatusException e) {

            // An undetermined status anywhere on the responder's path makes the response itself
            // unusable, reported with OCSP_RESPONDER_CERTPATH_STATUS_UNDETERMINED.
            logger.debug("Revocation status of the OCSP responder's " +
                             "certificate path is undetermined at the validation " +
                             "time " + validationTime);

            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                "OCSPChecker.responderCertPathStatusUndetermined",
                new Object[]{validationTime}),
                RevocationCheckerErrorCodes.OCSP_RESPONDER_CERTPATH_STATUS_UNDETERMINED, e);
        } catch (Exception e) {
            logger.error("Error occurred while validating the OCSP " +
                             "responder's certificate path",
                e);

            // Unexpected: System error
            throw new OCSPCheckerException(new ErrorBundle(RESOURCE_NAME,
                "OCSPChecker.responderCertPathStatusValidationError"),
                RevocationCheckerErrorCodes.OCSP_RESPONDER_CERTPATH_VALIDATION_ERROR, e);
        }
    }

    /**
     * Decides whether a configured revocation checker may run on the responder's path. A checker
     * that is not an OCSPChecker always may; an OCSP checker may only when the policy built from
     * this checker's own parameters, not the config's, converts to true. The factory and the
     * policy are rebuilt on every call.
     */
    private boolean isRevocationInfoCanBeCheckedByThisChecker(RevocationChecker currentRevocationChecker) {
        boolean allowCheckRevInfo = false;

        if (currentRevocationChecker instanceof OCSPChecker) {
            OCSPCheckingPolicyFactory ocspCheckingPolicyFactory =
                new OCSPCheckingPolicyFactory(ocspParams);
            OCSPCheckingPolicy ocspCheckingPolicy =
                ocspCheckingPolicyFactory.create();
            allowCheckRevInfo = ocspCheckingPolicy.toBoolean();
        } else {
            allowCheckRevInfo = true;
        }

        return allowCheckRevInfo;
    }
}

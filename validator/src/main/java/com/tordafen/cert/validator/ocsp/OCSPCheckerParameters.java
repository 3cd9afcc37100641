/*
 * Holds the settings an OCSP check reads: responses already known, stores and requestors to query,
 * trusted responder CAs, responder URLs, nonce flags, and how downloaded responses are
 * size-limited and stored. Getters return the live collections, and setters keep the caller's
 * collection itself, so outside changes show up here. Collection setters turn null into an empty
 * list and the add methods skip null, so collection fields are never null. clone gives the copy
 * its own collections holding the same elements.
 */
package com.tordafen.cert.validator.ocsp;

import com.tordafen.cert.validator.RevocationCheckerParameters;
import com.tordafen.cert.validator.crl.AddDownloadedRevocationDataToStoreType;
import com.tordafen.cert.validator.ocsp.store.OCSPStore;

import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Parameters for the OCSPChecker class.
 *
 */
public class OCSPCheckerParameters extends RevocationCheckerParameters {

    /**
     * Zero means downloaded responses have no size limit; the setter also maps every negative
     * value to it.
     */
    public static final int NO_LIMIT = 0;

    // Known OCSP responses.
    private Collection<OCSPResp> ocspResponses = new ArrayList<>();
    // This list of OCSPStores will be requested.
    private List<OCSPStore> ocspStores = new ArrayList<>();
    // This list of OCSPRequestors will be used.
    private List<OCSPRequestor> ocspRequestors = new ArrayList<>();
    // Trusted responder CAs.
    private Set<TrustAnchor> trustedResponderCAs = new HashSet<>();

    /**
     * addResponderURL keeps this list free of duplicates, but setResponderURLs stores a list as
     * given, duplicates included.
     */
    private List<String> responderURLs = new ArrayList<>();

    private boolean includeNonce = true;
    private boolean validateNonce = false;
    private boolean useResponderURLFromCertificate = true;

    private long downloadedOCSPResponsesMaxSizePermitted = NO_LIMIT;
    /**
     * Null until set; no store is chosen by default.
     */
    private OCSPStore ocspStoreForDownloadedOCSPResponses;
    /**
     * Its setter ignores null, so this is never null.
     */
    private AddDownloadedRevocationDataToStoreType addDownloadedOCSPResponsesToStoreType =
            AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED;

    /**
     * Left null, OCSPCheckingPolicyFactory falls back to NO_CHECK_ALL without reading its system
     * property, because a parameters object is present.
     */
    private OCSPCheckingPolicy checkingPolicy = null;

    public OCSPCheckerParameters() {
    }

    public OCSPCheckerParameters(PKIXExtendedParameters pkixParams) {
        super(pkixParams);
    }

    @Override
    public Object clone() {
        // The copy's collections are then replaced by new ones with the same elements, so adding
        // to the copy's lists leaves this object's lists unchanged; other fields keep what
        // super.clone gave them.
        OCSPCheckerParameters copy = (OCSPCheckerParameters) super.clone();
        copy.ocspResponses = new ArrayList<>(ocspResponses);
        copy.ocspStores = new ArrayList<>(ocspStores);
        copy.ocspRequestors = new ArrayList<>(ocspRequestors);
        copy.trustedResponderCAs = new HashSet<>(trustedResponderCAs);
        copy.responderURLs = new ArrayList<>(responderURLs);
        copy.includeNonce = includeNonce;
        copy.validateNonce = validateNonce;
        copy.useResponderURLFromCertificate = useResponderURLFromCertificate;

        return copy;
    }

    /**
     * Gets the OCSP response store.
     */
    public Collection<OCSPResp> getOCSPResponses() {
        // Live collection: adding to or clearing it changes these parameters.
        return ocspResponses;
    }

    /**
     * Adds one OCSP response.
     */
    public void addOCSPResponse(OCSPResp ocspResponse) {
        if (ocspResponse != null) {
            ocspResponses.add(ocspResponse);
        }
    }

    /**
     * Sets the OCSP response store.
     */
    public void setOCSPResponses(Collection<OCSPResp> ocspResponseStore) {
        // Null becomes an empty list so addOCSPResponse never hits a null field; a non-null
        // collection is stored as is, not copied.
        if (ocspResponseStore == null) {
            ocspResponses = new ArrayList<>();
        } else {
            ocspResponses = ocspResponseStore;
        }
    }

    /**
     * Gets the OCSP store(s).
     */
    public List<OCSPStore> getOCSPStores() {
        return ocspStores;
    }

    /**
     * Sets the OCSP store(s).
     */
    public void setOCSPStores(List<OCSPStore> ocspStores) {
        // Same rule as for responses: null gives an empty list, otherwise the caller's list is
        // kept and shared.
        if (ocspStores == null) {
            this.ocspStores = new ArrayList<>();
        } else {
            this.ocspStores = ocspStores;
        }
    }

    /**
     * Adds one OCSP store.
     */
    public void addOCSPStore(OCSPStore ocspStore) {
        if (ocspStore != null) {
            ocspStores.add(ocspStore);
        }
    }

    /**
     * Gets the list of OCSPRequestors.
     */
    public List<OCSPRequestor> getOCSPRequestors() {
        return ocspRequestors;
    }

    /**
     * Adds one OCSPRequestor.
     */
    public void addOCSPRequestor(OCSPRequestor ocspRequestor) {
        if (ocspRequestor != null) {
            this.ocspRequestors.add(ocspRequestor);
        }
    }

    /**
     * Gets the trusted responder CAs.
     */
    public Set<TrustAnchor> getTrustedResponderCAs() {
        return trustedResponderCAs;
    }

    /**
     * Adds a trusted responder CA.
     */
    public void addTrustedResponderCAs(TrustAnchor trustAnchor) {
        if (trustAnchor != null) {
            trustedResponderCAs.add(trustAnchor);
        }
    }

    /**
     * Gets the responderURLs.
     */
    public List<String> getResponderURLs() {
        return responderURLs;
    }

    /**
     * Sets one or more responders' URL.
     */
    public void setResponderURLs(List<String> responderURLs) {
        // Null gives an empty list; a given list is kept as is, without duplicate filtering.
        if (responderURLs == null) {
            this.responderURLs = new ArrayList<>();
        } else {
            this.responderURLs = responderURLs;
        }
    }

    /**
     * Adds the responder URL to the list of responder URLs.
     */
    public void addResponderURL(String responderURL) {
        if (responderURL != null && !responderURLs.contains(responderURL)) {
            responderURLs.add(responderURL);
        }
    }

    /**
     * Gets the includeNonce value.
     */
    public boolean isIncludeNonce() {
        return includeNonce;
    }

    /**
     * Sets the includeNonce value.
     */
    public void setIncludeNonce(boolean includeNonce) {
        this.includeNonce = includeNonce;
    }

    /**
     * Gets the validateNonce value.
     */
    public boolean isValidateNonce() {
        return validateNonce;
    }

    /**
     * Sets the validateNonce value.
     */
    public void setValidateNonce(boolean validateNonce) {
        this.validateNonce = validateNonce;
    }

    /**
     * Gets the useResponderURLFromCertificate value.
     */
    public boolean isUseResponderURLFromCertificate() {
        return useResponderURLFromCertificate;
    }

    /**
     * Sets the useResponderURLFromCertificate value.
     */
    public void setUseResponderURLFromCertificate(boolean useResponderURLFromCertificate) {
        this.useResponderURLFromCertificate = useResponderURLFromCertificate;
    }

    public long getDownloadedOCSPResponsesMaxSizePermitted() {
        return downloadedOCSPResponsesMaxSizePermitted;
    }

    /**
     * Sets the maximum size of downloaded OCSP responses; negative values mean no limit.
     */
    public void setDownloadedOCSPResponsesMaxSizePermitted(long downloadedOCSPResponsesMaxSizePermitted) {
        // For example -1 is stored as 0 (no limit), while 1024 is stored unchanged.
        if(downloadedOCSPResponsesMaxSizePermitted < 0) {
            this.downloadedOCSPResponsesMaxSizePermitted = NO_LIMIT;
        }
        else {
            this.downloadedOCSPResponsesMaxSizePermitted = downloadedOCSPResponsesMaxSizePermitted;
        }
    }

    public OCSPStore getOCSPStoreForDownloadedOCSPResponses() {
        return ocspStoreForDownloadedOCSPResponses;
    }

    public void setOCSPStoreForDownloadedOCSPResponses(OCSPStore ocspStoreForDownloadedOCSPResponses) {
        this.ocspStoreForDownloadedOCSPResponses = ocspStoreForDownloadedOCSPResponses;
    }

    public AddDownloadedRevocationDataToStoreType getAddDownloadedOCSPResponsesToStoreType() {
        return addDownloadedOCSPResponsesToStoreType;
    }

    public void setAddDownloadedOCSPResponsesToStoreType(AddDownloadedRevocationDataToStoreType addDownloadedOCSPResponsesToStoreType) {
        // Null is ignored, so the previous value, ONLY_VERIFIED by default, stays.
        if (addDownloadedOCSPResponsesToStoreType != null) {
            this.addDownloadedOCSPResponsesToStoreType = addDownloadedOCSPResponsesToStoreType;
        }
    }

    public OCSPCheckingPolicy getCheckingPolicy() {
        return checkingPolicy;
    }

    public void setCheckingPolicy(OCSPCheckingPolicy checkingPolicy) {
        // Null is accepted and leaves OCSPCheckingPolicyFactory to use NO_CHECK_ALL.
        this.checkingPolicy = checkingPolicy;
    }
}

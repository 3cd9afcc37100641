package com.tordafen.cert.validator;

import com.tordafen.cert.validator.cert.fetcher.CAIssuersFetcher;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.cert.CertStore;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameter object for {@link LPCertPathBuilder}.
 * 
 */
public class LPCertPathBuilderParameters extends PKIXParameters {
    /**
     * By default a chain has at most 5 levels, no certificates are excluded, the search stops at
     * the first path and no paths above anchors are built. A value of -1 removes the length limit.
     */
    private int maxPathLength = 5;
    /**
     * The immutable empty default is replaced by a private copy on every set, so later changes to
     * the caller's set have no effect.
     */
    private Set<X509Certificate> excludedCerts = Collections.emptySet();
    private boolean buildAllCertPaths = false;
    private boolean buildCertPathsFromTrustAnchor = false;
    private CAIssuersFetcher caIssuersFetcher;

    /**
     * Copy used for the AIA retry. It keeps the caller's policy, date, checker, exclusion and
     * length settings, but uses only the fetched anchors and has no cert stores. Revocation
     * checking and paths above anchors are turned off.
     */
    public static LPCertPathBuilderParameters getInstanceForAIA(
            LPCertPathBuilderParameters params, Set<TrustAnchor> trustAnchors)
            throws GeneralSecurityException {
        // PKIXParameters rejects an empty anchor set, so callers must pass at least one anchor.
        LPCertPathBuilderParameters copyParams = new LPCertPathBuilderParameters(trustAnchors);

        copyParams.setAnyPolicyInhibited(params.isAnyPolicyInhibited());
        copyParams.setBuildAllCertPaths(params.buildAllCertPaths);
        copyParams.setBuildCertPathsFromTrustAnchor(false);
        copyParams.setCaIssuersFetcher(params.caIssuersFetcher);
        copyParams.setCertPathCheckers(params.getCertPathCheckers());
        // No stores, so only the fetched anchors can complete a path.
        copyParams.setCertStores(Collections.<CertStore> emptyList());
        copyParams.setDate(params.getDate());
        copyParams.setExcludedCerts(params.getExcludedCerts());
        copyParams.setExplicitPolicyRequired(params.isExplicitPolicyRequired());
        copyParams.setInitialPolicies(params.getInitialPolicies());
        copyParams.setMaxPathLength(params.maxPathLength);
        copyParams.setPolicyMappingInhibited(params.isPolicyMappingInhibited());
        copyParams.setPolicyQualifiersRejected(params.getPolicyQualifiersRejected());
        copyParams.setRevocationEnabled(false);
        copyParams.setSigProvider(params.getSigProvider());
        copyParams.setTargetCertConstraints(params.getTargetCertConstraints());

        return copyParams;
    }

    /**
     * Constructor class.
     * 
     * @param trustAnchors
     *            a set with the trust-anchors.
     */
    public LPCertPathBuilderParameters(Set<TrustAnchor> trustAnchors)
            throws InvalidAlgorithmParameterException {
        super(trustAnchors);
    }

    /**
     * Gets the list of excluded certificates.
     * 
     * @return the list of excluded certificates.
     */
    public Set<X509Certificate> getExcludedCerts() {
        // Read-only view; changes go through setExcludedCerts.
        return Collections.unmodifiableSet(this.excludedCerts);
    }

    /**
     * Sets the list of excluded certificates.
     * 
     * @param excludedCerts
     *            The list of excluded certificates.
     */
    public void setExcludedCerts(Set<X509Certificate> excludedCerts) {
        // Null is stored as an empty set, so getExcludedCerts never returns null.
        if (null == excludedCerts) {
            this.excludedCerts = new HashSet<X509Certificate>();
        } else {
            this.excludedCerts = new HashSet<X509Certificate>(excludedCerts);
        }
    }

    /**
     * Sets the maximum path length.
     * 
     * @param maxPathLength
     */
    public void setMaxPathLength(int maxPathLength) {
        // -1 is accepted as "no limit", and any lower value is rejected with an unchecked
        // exception.
        if (maxPathLength < -1)
            throw new InvalidParameterException(
                    "The maximum path length parameter can not be less than -1");

        this.maxPathLength = maxPathLength;
    }

    /**
     * Returns the maximum path length.
     * 
     * @return the maximum path length.
     */
    public int getMaxPathLength() {
        return this.maxPathLength;
    }

    /**
     * Checks if it's necessary to build all certificate paths.
     * 
     * @return true it's necessary to build all certificate paths, otherwise.
     *         return false.
     */
    public boolean isBuildAllCertPaths() {
        return buildAllCertPaths;
    }

    /**
     * Sets if it's necessary to build all certificate paths.
     * 
     * @param buildAllCertPaths
     *            true it's necessary to build all certificate paths, otherwise,
     *            return false.
     */
    public void setBuildAllCertPaths(boolean buildAllCertPaths) {
        this.buildAllCertPaths = buildAllCertPaths;
    }

    /**
     * Checks if it's necessary to build all CA certificate paths from TrustAnchor.
     * 
     * @return true it's necessary to build all certificate paths, otherwise.
     *         return false.
     */
    public boolean isBuildCertPathsFromTrustAnchor() {
        return buildCertPathsFromTrustAnchor;
    }

    /**
     * Sets if it's necessary to build all certificate paths from Trust-Anchors.
     * 
     * @param buildCertPathsFromTrustAnchor
     *            true it's necessary to build all certificate paths from
     *            Trust-Anchors, otherwise.
     */
    public void setBuildCertPathsFromTrustAnchor(boolean buildCertPathsFromTrustAnchor) {
        this.buildCertPathsFromTrustAnchor = buildCertPathsFromTrustAnchor;
    }

    /**
     * Gets the CA Issuers fetcher.
     * 
     * @return the CA Issuers fetcher.
     */
    public CAIssuersFetcher getCaIssuersFetcher() {
        return caIssuersFetcher;
    }

    /**
     * Sets the CA Issuers fetcher.
     * 
     * @param caIssuersFetcher
     *            the CA Issuers fetcher.
     */
    public void setCaIssuersFetcher(CAIssuersFetcher caIssuersFetcher) {
        this.caIssuersFetcher = caIssuersFetcher;
    }
}

/*
 * Searches for certificate chains from a target certificate up to a trust anchor by depth-first
 * recursion. Each step asks which configured anchors match and verify the current certificate,
 * then which store certificates can issue it, and descends into each of those issuers. One mutable
 * list holds the chain being explored: certificates are appended on entry and removed on
 * backtrack, and a CertPath snapshot is taken whenever an anchor is reached. When
 * buildCertPathsFromTrustAnchor is set, a second walk climbs above a non-self-signed anchor
 * certificate. If no path is found, the search is retried with anchors fetched through the CA
 * Issuers fetcher.
 */
package com.tordafen.cert.validator;

import com.tordafen.cert.validator.cert.fetcher.CAIssuersFetcher;
import com.tordafen.cert.validator.cert.fetcher.CAIssuersFetching;
import com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle;
import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.commons.utils.CastUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.commons.utils.ValidationUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Builds certificate paths for a target certificate.
 */
public final class LPCertPathBuilder {

    private static final LPLogger logger = LPLogger.getLogger(LPCertPathBuilder.class);

    /**
     * Resource bundle base name under which the ErrorBundle message keys used below are looked up.
     */
    private static final String RESOURCE_NAME = "com.tordafen.cert.validator.Internationalization";

    /**
     * Builds a certificate path for a target certificate.
     * 
     * @param params
     *            path construction parameters to apply.
     * @param targetCert
     *            the target certificate.
     * @param provider
     *            the provider name needed for the initialization of the object.
     * @return the list of possible certificate paths for the target
     *         certificate.
     * @throws LPCertPathBuilderException
     */
    public LPCertPathBuilderResult build(LPCertPathBuilderParameters params,
            X509Certificate targetCert, String provider) throws LPCertPathBuilderException {
        List<LPCertPath> certPaths = null;
        try {
            List<X509Certificate> certificatePath = new ArrayList<X509Certificate>();
            Collection<X509Certificate> certificates = new HashSet<X509Certificate>();
            // A null selector makes CertStore.getCertificates return everything it holds, and the
            // HashSet drops certificates present in more than one store.
            for (CertStore certStore : params.getCertStores()) {
                certificates.addAll(CastUtils.dynamicCastToList(
                        certStore.getCertificates(null), X509Certificate.class));
            }

            // certificatePath starts empty and serves as the shared working chain for the whole
            // recursion.
            certPaths = build(params, targetCert, certificates, certificatePath, provider);
            // The fallback is tried only when stores and configured anchors give no path; its
            // exceptions are wrapped below like any other.
            if (ValidationUtils.isCollectionNullOrEmpty(certPaths)) {
                logger.info("Trying to build by using AIA extension");
                certPaths = buildWithAIA(params, targetCert, provider);
            }
        } catch (Exception e) {
            throw new LPCertPathBuilderException(new ErrorBundle(RESOURCE_NAME,
                    "LPCertPathBuilder.certPathBuilderError"),
                    LPCertPathBuilderErrorCodes.CERT_PATH_BUILDER_ERROR, e);
        }

        // certPaths is never null here, because both helpers return a list; an empty list means
        // neither route found anything.
        if (certPaths.isEmpty()) {
            throw new LPCertPathBuilderException(new ErrorBundle(RESOURCE_NAME,
                    "LPCertPathBuilder.certPathNotFound"),
                    LPCertPathBuilderErrorCodes.CERT_PATH_NOT_FOUND);
        }

        return new LPCertPathBuilderResult(CertUtils.sort(certPaths));
    }

    private List<LPCertPath> buildWithAIA(LPCertPathBuilderParameters params, X509Certificate cert,
            String provider) throws GeneralSecurityException, IOException {
        List<LPCertPath> certPaths = null;
        CAIssuersFetcher fetcher = params.getCaIssuersFetcher();
        // Without a fetcher there is no AIA route, so the result is empty rather than an error.
        if (null == fetcher) {
            certPaths = Collections.emptyList();
        } else {
            Set<TrustAnchor> trustAnchors = CAIssuersFetching.fetchTrustAnchorsCAIssuers(fetcher,
                    cert);
            if (trustAnchors.isEmpty()) {
                certPaths = Collections.emptyList();
            } else {
                // The derived parameters hold only the fetched anchors and no cert stores. Because
                // the certificate collection passed next is empty and anchors are excluded as
                // issuers, no issuer step is possible, so each path found holds just cert ended by
                // an anchor.
                LPCertPathBuilderParameters aiaParams = LPCertPathBuilderParameters.getInstanceForAIA(params, trustAnchors);
                certPaths = build(aiaParams, cert, new ArrayList<X509Certificate>(),
                        new ArrayList<X509Certificate>(), provider);
            }
        }

        return certPaths;
    }

    private List<LPCertPath> build(LPCertPathBuilderParameters params, X509Certificate cert,
            Collection<X509Certificate> certificates, List<X509Certificate> certificatePath,
            String provider) throws GeneralSecurityException, IOException {

        // Ends this branch when cert is already on the chain (an issuer loop), is excluded, or the
        // chain is already too long.
        if (isNoCertPath(params, cert, certificatePath)) {
            return Collections.emptyList();
        }

        certificatePath.add(cert);
        List<LPCertPath> certPaths = new ArrayList<LPCertPath>();
        // For every anchor found, the chain ends at cert. One CertPath is generated from the chain
        // list, which runs from the target to cert, and is shared by all those anchors.
        Set<TrustAnchor> foundTrustAnchors = this.findTrustAnchors(params, cert);
        if (!foundTrustAnchors.isEmpty()) {
            CertPath certPath = CertUtils.generateCertPath(certificatePath, provider);
            for (TrustAnchor trustAnchor : foundTrustAnchors) {
                X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
                List<CertPath> certPathsFromTrustAnchor = null;
                // The climb is tried only when requested and when the anchor certificate is not
                // self-signed. Otherwise certPathsFromTrustAnchor stays null, and LPCertPath turns
                // that into an empty list.
                if (params.isBuildCertPathsFromTrustAnchor()
                        && !CertUtils.isSelfSignedCertificate(trustAnchorCert,
                                params.getSigProvider())) {
                    List<X509Certificate> aboveCertificatePath = new ArrayList<X509Certificate>();
                    certPathsFromTrustAnchor = this.buildCertPathsFromTrustAnchor(params,
                            trustAnchorCert, certificates, aboveCertificatePath, provider);
                }
                certPaths.add(new LPCertPath(certPath, trustAnchor, certPathsFromTrustAnchor));
                // When only one path is wanted, the first anchor ends the search. This early
                // return, like the one below, leaves cert in certificatePath; the list is not
                // reused, because every caller up the recursion returns at once as well.
                if (!params.isBuildAllCertPaths()) {
                    return certPaths;
                }
            }
        }

        // Reached when no anchor was found or all paths are wanted. Store certificates that
        // CertUtils.isTrustAnchor matches against the anchors just found are left out, since their
        // path was already recorded.
        Collection<X509Certificate> issuerCerts = this.findIssuerCerts(cert, certificates,
                foundTrustAnchors, true);

        for (X509Certificate issuerCert : issuerCerts) {
            List<LPCertPath> issuerCertPaths = this.build(params, issuerCert, certificates,
                    certificatePath, provider);

            certPaths.addAll(issuerCertPaths);
            // Without buildAllCertPaths, the first issuer branch that yields any path ends the
            // loop.
            if (!certPaths.isEmpty() && !params.isBuildAllCertPaths()) {
                return certPaths;
            }
        }

        // Backtrack, so the caller's next sibling branch starts from the same prefix; the contains
        // check on entry ensures cert occurs only once.
        certificatePath.remove(cert);
        return certPaths;
    }

    /**
     * Climbs from an anchor certificate through its issuers on a fresh working chain that starts
     * with that certificate. Example: anchor A is issued by store certificate B, which is
     * self-signed. A is added ([A]), B is found as issuer and added ([A, B]) and, being
     * self-signed, yields the path [A, B]. B and then A are removed again, so [[A, B]] is
     * returned.
     */
    private List<CertPath> buildCertPathsFromTrustAnchor(LPCertPathBuilderParameters params,
            X509Certificate cert, Collection<X509Certificate> certificates,
            List<X509Certificate> certificatePath, String provider) throws GeneralSecurityException,
            IOException {

        if (isNoCertPath(params, cert, certificatePath)) {
            return Collections.emptyList();
        }

        certificatePath.add(cert);
        // A self-signed certificate ends the climb; cert is removed first so the caller's chain is
        // restored.
        if (CertUtils.isSelfSignedCertificate(cert, params.getSigProvider())) {
            CertPath certPath = CertUtils.generateCertPath(certificatePath, provider);
            certificatePath.remove(cert);
            return Collections.singletonList(certPath);
        }

        List<CertPath> certPathsFromTrustAnchor = new ArrayList<CertPath>();

        // Unlike the downward search, anchors are not excluded here: store certificates and the
        // certificates of all configured anchors can both be the next step.
        Collection<X509Certificate> issuerCerts = findIssuerCerts(cert, certificates,
                params.getTrustAnchors(), false);

        for (X509Certificate issuerCert : issuerCerts) {
            List<CertPath> issuerCertPaths = this.buildCertPathsFromTrustAnchor(params, issuerCert,
                    certificates, certificatePath, provider);

            certPathsFromTrustAnchor.addAll(issuerCertPaths);
            // As in the downward search, this early return leaves cert on the chain while every
            // caller also returns at once.
            if (!certPathsFromTrustAnchor.isEmpty() && !params.isBuildAllCertPaths()) {
                return certPathsFromTrustAnchor;
            }
        }

        // At the anchor level (size 1) the collected list is returned. Deeper down, a chain whose
        // top has no further issuer yields the chain built so far.
        if (certificatePath.size() > 1 && certPathsFromTrustAnchor.isEmpty()) {
            CertPath certPath = CertUtils.generateCertPath(certificatePath, provider);
            certPathsFromTrustAnchor = Collections.singletonList(certPath);
        }

        certificatePath.remove(cert);
        return certPathsFromTrustAnchor;
    }

    private boolean isNoCertPath(LPCertPathBuilderParameters params, X509Certificate cert,
            List<X509Certificate> certificatePath) {
        if (certificatePath.contains(cert)) {
            return true;
        }

        if (params.getExcludedCerts().contains(cert)) {
            return true;
        }

        return isPathTooLong(certificatePath, params.getMaxPathLength());
    }

    private boolean isPathTooLong(List<X509Certificate> certificatePath, int maxPathLength) {
        // -1 means no limit. The check runs before cert is added, so a chain can reach
        // maxPathLength + 1 entries. With a limit of 2, a chain of size 2 still accepts a third
        // certificate, and only at size 3 is the next one refused.
        return maxPathLength != -1 && certificatePath.size() > maxPathLength;
    }

    /**
     * Finds trusted anchors for the certificate.
     * 
     * @param params
     *            parameters for path building.
     * @param cert
     *            the target certificate.
     * @return trusted anchors.
     * @throws IOException
     */
    private Set<TrustAnchor> findTrustAnchors(LPCertPathBuilderParameters params,
            X509Certificate cert) throws IOException {

        // Anchors are narrowed to those whose certificate subject equals cert's issuer name in
        // encoded form; X509CertSelector.setSubject(byte[]) is what can throw IOException.
        X500Principal certIssuerX500 = cert.getIssuerX500Principal();
        X509CertSelector certSelectX509 = new X509CertSelector();
        certSelectX509.setSubject(certIssuerX500.getEncoded());

        Set<TrustAnchor> trustAnchorCertificates = new HashSet<TrustAnchor>();
        trustAnchorCertificates.addAll(selectTrustAnchors(certSelectX509, params.getTrustAnchors(),
                cert, params.isBuildAllCertPaths(), params.getSigProvider()));

        // Only when no configured anchor matches and verifies are anchors fetched via CA Issuers.
        // These are added as the helper returns them, without the subject match and signature
        // check above.
        if (trustAnchorCertificates.isEmpty()) {
            trustAnchorCertificates.addAll(CAIssuersFetching.fetchTrustAnchorsCAIssuers(
                    params.getCaIssuersFetcher(), cert));
        }

        return trustAnchorCertificates;
    }

    private Set<TrustAnchor> selectTrustAnchors(X509CertSelector certSelectX509,
            Collection<TrustAnchor> definedTrustAnchors, X509Certificate cert,
            boolean buildAllCertPaths, String sigProvider) {

        Set<TrustAnchor> trustAnchorCertificates = new HashSet<TrustAnchor>();
        for (TrustAnchor trustAnchor : definedTrustAnchors) {
            X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
            // Anchors given only by name and key have no certificate and are skipped.
            if (null != trustAnchorCert && certSelectX509.match(trustAnchorCert)) {
                try {
                    // An anchor counts only if its public key verifies cert's signature; a failure
                    // is logged and the next anchor is tried.
                    CertUtils.verifyCertificate(cert, trustAnchorCert.getPublicKey(), sigProvider);
                    trustAnchorCertificates.add(trustAnchor);
                    if (!buildAllCertPaths) {
                        break;
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        return trustAnchorCertificates;
    }

    private Collection<X509Certificate> findIssuerCerts(X509Certificate cert,
            Collection<X509Certificate> certificates, Set<TrustAnchor> trustAnchorCertificates,
            boolean excludeTrustAnchors) {
        // Union of both sources; the HashSet keeps a certificate found in both only once.
        Set<X509Certificate> issuerCerts = new HashSet<X509Certificate>();
        issuerCerts.addAll(retrieveIssuersFromIntermediateCAs(cert, certificates,
                trustAnchorCertificates, excludeTrustAnchors));

        issuerCerts.addAll(retrieveIssuersFromTrustAnchors(cert, trustAnchorCertificates,
                excludeTrustAnchors));

        return issuerCerts;
    }

    private Set<X509Certificate> retrieveIssuersFromIntermediateCAs(X509Certificate cert,
            Collection<X509Certificate> certificates, Set<TrustAnchor> trustAnchorCertificates,
            boolean excludeTrustAnchors) {
        Set<X509Certificate> issuerCerts = new HashSet<X509Certificate>();
        for (X509Certificate certificate : certificates) {
            if (CertUtils.isIssuerCertificate(cert, certificate)) {
                if (isNotTrustAnchor(trustAnchorCertificates, excludeTrustAnchors, certificate)) {
                    issuerCerts.add(certificate);
                }
            }
        }
        return issuerCerts;
    }

    private boolean isNotTrustAnchor(Set<TrustAnchor> trustAnchorCertificates,
            boolean excludeTrustAnchors, X509Certificate certificate) {
        // With excludeTrustAnchors false every issuer passes. Otherwise, issuers that
        // CertUtils.isTrustAnchor matches against the given anchors are dropped.
        return !excludeTrustAnchors
                || !CertUtils.isTrustAnchor(certificate, trustAnchorCertificates);
    }

    private Set<X509Certificate> retrieveIssuersFromTrustAnchors(X509Certificate cert,
            Set<TrustAnchor> trustAnchorCertificates, boolean excludeTrustAnchors) {
        Set<X509Certificate> issuerCerts = new HashSet<X509Certificate>();
        // Anchor certificates are offered as issuers only in the climb above an anchor, the one
        // caller that passes false.
        if (!excludeTrustAnchors) {
            for (TrustAnchor trustAnchor : trustAnchorCertificates) {
                X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
                if (null != trustAnchorCert && CertUtils.isIssuerCertificate(cert, trustAnchorCert)) {
                    issuerCerts.add(trustAnchorCert);
                }
            }
        }

        return issuerCerts;
    }
}

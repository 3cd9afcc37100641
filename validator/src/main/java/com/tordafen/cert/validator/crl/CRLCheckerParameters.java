package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.RevocationCheckerParameters;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcher;
import com.tordafen.cert.validator.crl.store.CRLStore;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Parameters for the CRLChecker class.
 *
 */
public class CRLCheckerParameters extends RevocationCheckerParameters {

    /**
     * Zero is the marker for no limit, so a size limit of 0 bytes cannot be expressed.
     */
    public static final int NO_LIMIT = 0;

    // Configured distribution points, tried before those of the certificate.
    private List<CRLDistributionPoint> crlDistributionPoints = new ArrayList<>();
    // This list of CRLFetchers will be used.
    private List<CRLFetcher> crlFetchers = new ArrayList<>();
    // This list of CRLStores will be requested.
    private List<CRLStore> crlStores = new ArrayList<>();

    private boolean useCRLDPFromCertificate = true;

    private long downloadedCRLMaxSizePermitted = NO_LIMIT;
    private CRLStore crlStoreForDownloadedCRLs;
    /**
     * Starts at ONLY_VERIFIED, and the setter ignores null, so this is never null.
     */
    private AddDownloadedRevocationDataToStoreType addDownloadedCRLToStoreType =
            AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED;

    public CRLCheckerParameters() {
    }

    public CRLCheckerParameters(PKIXExtendedParameters pkixParams) {
        super(pkixParams);
    }

    @Override
    public Object clone() {
        // The lists are copied so adding to the clone leaves the original unchanged, but their
        // elements are shared.
        CRLCheckerParameters copy = (CRLCheckerParameters) super.clone();
        copy.crlDistributionPoints = new ArrayList<>(crlDistributionPoints);
        copy.crlFetchers = new ArrayList<>(crlFetchers);
        copy.crlStores = new ArrayList<>(crlStores);

        return copy;
    }

    /**
     * Gets the configured CRL distribution points.
     */
    public List<CRLDistributionPoint> getCRLDistributionPoints() {
        return crlDistributionPoints;
    }

    /**
     * Adds one CRL distribution point.
     */
    public void addCRLDistributionPoint(CRLDistributionPoint crlDistributionPoint) {
        if (crlDistributionPoint != null) {
            crlDistributionPoints.add(crlDistributionPoint);
        }
    }

    /**
     * Gets the list of CRLFetchers.
     */
    public List<CRLFetcher> getCRLFetchers() {
        return crlFetchers;
    }

    /**
     * Adds one CRLFetcher.
     */
    public void addCRLFetcher(CRLFetcher crlFetcher) {
        if (crlFetcher != null) {
            crlFetchers.add(crlFetcher);
        }
    }

    /**
     * Gets the CRL store(s).
     */
    public List<CRLStore> getCRLStores() {
        return crlStores;
    }

    /**
     * Adds one CRL store.
     */
    public void addCRLStore(CRLStore crlStore) {
        if (crlStore != null) {
            crlStores.add(crlStore);
        }
    }

    /**
     * Gets the useCRLDPFromCertificate value.
     */
    public boolean isUseCRLDPFromCertificate() {
        return useCRLDPFromCertificate;
    }

    /**
     * Sets the useCRLDPFromCertificate value.
     */
    public void setUseCRLDPFromCertificate(boolean useCRLDPFromCertificate) {
        this.useCRLDPFromCertificate = useCRLDPFromCertificate;
    }

    public long getDownloadedCRLMaxSizePermitted() {
        return downloadedCRLMaxSizePermitted;
    }

    /**
     * Sets the maximum size of downloaded CRLs; negative values mean no limit.
     */
    public void setDownloadedCRLMaxSizePermitted(long downloadedCRLMaxSizePermitted) {
        if (downloadedCRLMaxSizePermitted < 0) {
            this.downloadedCRLMaxSizePermitted = NO_LIMIT;
        } else {
            this.downloadedCRLMaxSizePermitted = downloadedCRLMaxSizePermitted;
        }
    }

    public CRLStore getCRLStoreForDownloadedCRLs() {
        return crlStoreForDownloadedCRLs;
    }

    public void setCRLStoreForDownloadedCRLs(CRLStore crlStoreForDownloadedCRLs) {
        this.crlStoreForDownloadedCRLs = crlStoreForDownloadedCRLs;
    }

    public AddDownloadedRevocationDataToStoreType getAddDownloadedCRLToStoreType() {
        return addDownloadedCRLToStoreType;
    }

    public void setAddDownloadedCRLToStoreType(AddDownloadedRevocationDataToStoreType addDownloadedCRLToStoreType) {
        // Null is ignored and the current value is kept.
        if (addDownloadedCRLToStoreType != null) {
            this.addDownloadedCRLToStoreType = addDownloadedCRLToStoreType;
        }
    }
}

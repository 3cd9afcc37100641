package com.tordafen.cert.validator.crl.store.local;

import com.tordafen.cert.validator.crl.ReasonsMask;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcher;
import com.tordafen.cert.validator.crl.store.CRLInfo;
import com.tordafen.cert.validator.crl.store.CRLInfoSelector;
import com.tordafen.cert.validator.crl.store.CRLStore;
import com.tordafen.cert.validator.crl.store.CRLStoreException;
import com.tordafen.cert.validator.crl.store.local.jaxb.CRLInfoType;
import com.tordafen.commons.cert.SecurityUtils;
import com.tordafen.commons.utils.LPLogger;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * File-backed CRL store. Each CRL is kept in its own file under a random name, and the entries are
 * described in one XML file of the base directory, which is saved after each change. With CRL
 * fetchers, the entries are refreshed from their distribution points when they are read, and a CRL
 * that the store lacks is downloaded; without fetchers, the store only keeps what is added to it.
 */
public class CRLLocalStore implements CRLStore {

    static {
        // CRLs are fetched and read back with the provider name "BC", which must be registered.
        SecurityUtils.installBCProviderIfNeeded();
    }

    private static final LPLogger logger = LPLogger.getLogger(CRLLocalStore.class);

    /**
     * Name of the descriptor file in the base directory.
     */
    private static final String DESCRIPTOR_FILE_NAME = "CRLLocalStore.xml";

    private CRLLocalStoreParameters storeParameters;
    private List<CRLFetcher> crlFetchers;
    private XMLDescriptorFile descriptorFile;

    /**
     * Loads the store of the base directory of the parameters. A descriptor that cannot be read is
     * replaced by an empty one.
     *
     * @param storeParameters the store parameters, or null for the default ones
     * @param crlFetchers the fetchers used to download CRLs, or null or empty for none
     * @throws CRLStoreException if the descriptor file cannot be created or written
     */
    public CRLLocalStore(CRLLocalStoreParameters storeParameters, List<CRLFetcher> crlFetchers) throws CRLStoreException {
        this.storeParameters = storeParameters == null ? new CRLLocalStoreParameters() : storeParameters;
        this.crlFetchers = crlFetchers == null ? new ArrayList<>() : new ArrayList<>(crlFetchers);

        File file = new File(this.storeParameters.getBaseDirectory(), DESCRIPTOR_FILE_NAME);
        logger.debug("Trying to load a CRL local store from \"" + file.getAbsolutePath() + "\"");
        try {
            descriptorFile = new XMLDescriptorFile(file);
        } catch (Exception e) {
            throw new CRLStoreException("Cannot load the CRL store descriptor " + file.getAbsolutePath(), e);
        }
        logger.debug("The CRL local store has been loaded with " + descriptorFile.getRoot().getCRLInfos().size() + " CRL(s)");
    }

    public CRLLocalStoreParameters getStoreParameters() {
        return storeParameters;
    }

    /**
     * With fetchers, every matching entry is first refreshed; a failed refresh is logged and the
     * entry is returned as it is. When nothing matches a selector that names distribution point
     * URIs, the CRL is downloaded from them and added.
     */
    @Override
    public synchronized Collection<CRLInfo> getCRLs(CRLInfoSelector crlInfoSelector) throws CRLStoreException {
        logger.debug("Trying to get CRLs from the CRL store: " + storeParameters.getBaseDirectory().getAbsolutePath());

        List<CRLInfo> results = new ArrayList<>();
        boolean changed = false;
        for (CRLInfoType crlInfo : descriptorFile.getRoot().getCRLInfos()) {
            if (crlInfoSelector != null && !crlInfoSelector.match(crlInfo)) {
                continue;
            }
            if (!crlFetchers.isEmpty()) {
                try {
                    changed |= CRLLocalStoreUtils.updateCRLInfo(storeParameters, crlInfo, crlFetchers);
                } catch (CRLStoreException e) {
                    // the entry may have been marked as checked before the failure
                    changed = true;
                    logger.warn("Cannot update the CRL of " + crlInfo.getIssuer(), e);
                }
            }
            results.add(crlInfo);
        }

        if (results.isEmpty() && !crlFetchers.isEmpty() && crlInfoSelector != null
                && !crlInfoSelector.getDistributionPointURIs().isEmpty()) {
            CRLInfoType crlInfo = CRLLocalStoreUtils.createCRLInfo(storeParameters, false, crlInfoSelector.getReasons(),
                    new ArrayList<>(crlInfoSelector.getDistributionPointURIs()), crlFetchers);
            descriptorFile.getRoot().getCRLInfos().add(crlInfo);
            changed = true;
            results.add(crlInfo);
        }

        if (changed) {
            save();
        }

        logger.debug(results.size() + " CRL(s) found");
        return results;
    }

    /**
     * An entry that has the issuer of the CRL and one of the URIs is kept: the CRL replaces its
     * own only if it is newer, and the URIs are merged into it. Otherwise a new entry is made.
     */
    @Override
    public synchronized CRLInfo addCRL(boolean archived, ReasonsMask reasons, List<String> uris, X509CRL crl,
            Date lastModified) throws CRLStoreException {
        logger.debug("Trying to add a new CRL to the store");

        CRLInfoType crlInfo = findCRLInfo(crl.getIssuerX500Principal(), uris);
        try {
            if (crlInfo == null) {
                crlInfo = CRLLocalStoreUtils.doCreateCRLInfo(storeParameters, archived, reasons.getReasons(),
                        new ArrayList<>(uris), crl, lastModified, storeParameters.getDigestAlgorithmOID(), null);
                descriptorFile.getRoot().getCRLInfos().add(crlInfo);

            } else {
                if (crl.getThisUpdate().after(crlInfo.getThisUpdate())) {
                    CRLLocalStoreUtils.doUpdateCRLInfo(storeParameters, crl, crlInfo, lastModified,
                            storeParameters.getDigestAlgorithmOID(), null);
                }
                CRLLocalStoreUtils.addURItoCRLInfo(crlInfo, uris);
            }
        } catch (Exception e) {
            throw new CRLStoreException("Cannot add the CRL to the store", e);
        }

        save();

        logger.debug("CRL added successfully to the store: " + crlInfo.getFilePath());
        return crlInfo;
    }

    /**
     * @return the first entry of the issuer that has one of the URIs, or null
     */
    private CRLInfoType findCRLInfo(X500Principal issuer, List<String> uris) {
        for (CRLInfoType crlInfo : descriptorFile.getRoot().getCRLInfos()) {
            if (issuer.equals(new X500Principal(crlInfo.getIssuer()))
                    && !Collections.disjoint(uris, crlInfo.getDistributionPointURIs())) {
                return crlInfo;
            }
        }
        return null;
    }

    private void save() throws CRLStoreException {
        try {
            descriptorFile.save();
        } catch (Exception e) {
            throw new CRLStoreException("Cannot save the CRL store descriptor " + descriptorFile.getFile().getAbsolutePath(), e);
        }
    }
}

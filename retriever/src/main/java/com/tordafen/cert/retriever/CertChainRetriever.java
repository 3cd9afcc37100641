package com.tordafen.cert.retriever;

import com.tordafen.cert.retriever.notifier.IMissingCertChainNotifier;
import com.tordafen.cert.retriever.notifier.MissingCertChainDefaultNotifier;
import com.tordafen.cert.retriever.selector.BasicCertChainSelector;
import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;
import com.tordafen.cert.retriever.selector.CertificateAuthorityPolicy;
import com.tordafen.cert.retriever.selector.ICertChainSelector;
import com.tordafen.cert.retriever.selector.LPCertChain;
import com.tordafen.cert.retriever.selector.SelfSignedCertChainSelector;
import com.tordafen.commons.utils.LPLogger;

import java.util.Map;

/**
 *
 * This implementation is parameterized by the LP7 provider.<br>
 * It will try to match the appropriate certificate path based on some
 * mappings.<br>
 * If not found, then it will try to guess the matching certificate path.
 * 
 * @see LPCertChain
 * 
 */
public class CertChainRetriever implements ICertChainSelector<Class<?>> {

    private static final LPLogger logger = LPLogger.getLogger(CertChainRetriever.class);

    /** The mappings. */
    private CertChainMappings mappings = new CertChainMappings();

    /** The self signed path selector. */
    private SelfSignedCertChainSelector selfSignedPathSelector = new SelfSignedCertChainSelector();

    /** The cross certified path selector. */
    private BasicCertChainSelector crossCertifiedPathSelector;

    /** The notifier. */
    private IMissingCertChainNotifier notifier;

    public CertChainRetriever(final Map<String, String[]> approvedTrustPointsForProviders, final boolean warnOnError) {
        crossCertifiedPathSelector = new BasicCertChainSelector(approvedTrustPointsForProviders, warnOnError);
        notifier = new MissingCertChainDefaultNotifier();
    }

    /**
     * Gets the notifier.
     * 
     * @return the notifier
     */
    public IMissingCertChainNotifier getNotifier() {
        return notifier;
    }

    /**
     * Sets the notifier.
     * 
     * @param notifier
     *            the new notifier
     */
    public void setNotifier(final IMissingCertChainNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Clear mappings.
     */
    public void clearMappings() {
        mappings.clearMappings();
    }

    @Override
    public LPCertChain selectCertificatePath(final Class<?> lp7ProviderClass, final CertPathCollection certificatePaths)
            throws CertChainSelectionException {
        return retrieveSignerCertificatePath(lp7ProviderClass, certificatePaths);
    }

    /**
     * Retrieve the signer certificate path.
     * 
     * @param lp7ProviderClass
     *            the lp7 provider class
     * @param certificatePaths
     *            the certificate paths
     * 
     * @return the lp certificate path
     * 
     * @throws CertChainSelectionException
     *             the certificate path selection exception
     */
    public LPCertChain retrieveSignerCertificatePath(final Class<?> lp7ProviderClass,
            final CertPathCollection certificatePaths) throws CertChainSelectionException {

        return retrieveSignerCertificatePath(lp7ProviderClass, certificatePaths, CertificateAuthorityPolicy.COMPLETE_CHAIN);
    }

    /**
     * Retrieve signer certificate path.
     * 
     * @param lp7ProviderClass
     *            the lp7 provider class
     * @param certificatePaths
     *            the certificate paths
     * @param policy
     *            the policy is to tells if the CA in the chain will be
     *            included or not.
     * 
     * @return the lP cert path
     * 
     * @throws CertChainSelectionException
     *             the certificate path selection exception
     */
    public LPCertChain retrieveSignerCertificatePath(final Class<?> lp7ProviderClass, final CertPathCollection certificatePaths,
            final CertificateAuthorityPolicy policy) throws CertChainSelectionException {

        // Looking into the mappings
        LPCertChain path = mappings.getCertChain(lp7ProviderClass);

        // If there is no mapping for the specified provider class.
        if (path == null) {
            logger.debug("No signer certificate path mapping for " + lp7ProviderClass);

            // Retrieving the selector depending on whether the paths are self-signed.
            final ICertChainSelector<Class<?>> selector = retrieveCertificatePathSelector(certificatePaths.isSelfSigned());

            logger.debug("Trying to select a signer certificate path");

            // Trying to select the signer certificate path.
            path = selector.selectCertificatePath(lp7ProviderClass, certificatePaths);

            // If no certificate path was found.
            if (path == null) {
                logger.debug("No signer certificate path found with " + selector.getClass());

                // If a warning should be displayed if no certificate is found.
                if (selector.isWarningOnMissingCertificatePath()) {
                    logger.debug("Warning about missing certificate path");

                    // Warn the user about the certificate path mismatching.
                    warnOnCertificatePathMismatch(lp7ProviderClass, certificatePaths);
                } else {
                    logger.debug("No warning about missing certificate path");
                }

                // Select the first certificate path.
                logger.debug("User has accepted to use the first certificate path");
                path = new LPCertChain(certificatePaths.getFirstCertificatePath(), policy);
            }

            logger.debug("Adding the following mapping " + lp7ProviderClass + " => " + path);

            // Adding the mapping.
            mappings.putCertChain(lp7ProviderClass, path);
        } else {
            logger.debug("Found signer certificate path in mappings: " + path + " for " + lp7ProviderClass);
        }

        // The path is found either in the mapping or it is selected. It is given under the policy
        // asked for, whichever policy built it.
        if (!path.isEndEntitySelfSigned() && path.getPolicy() != policy) {
            path = new LPCertChain(path.getCertPath(), policy);
        }
        return path;
    }

    /**
     * Retrieve certificate path selector.
     * 
     * @param selfSigned
     *            the self sign flag
     * 
     * @return the certificate path selector
     */
    private ICertChainSelector<Class<?>> retrieveCertificatePathSelector(final boolean selfSigned) {
        ICertChainSelector<Class<?>> selector = null;

        if (selfSigned) {
            // If self-signed use the self-signed certificate path selector.
            selector = selfSignedPathSelector;
        } else {
            // Otherwise use the cross certified certificate path selector.
            selector = crossCertifiedPathSelector;
        }

        logger.debug("Using " + selector.getClass().getSimpleName());

        return selector;
    }

    /**
     * Warn on certificate path mismatch.
     * 
     * @param lp7ProviderClass
     *            the lp7 provider class
     * @param certificatePaths
     *            the certificate paths
     * 
     * @throws CertChainSelectionException
     *             the certificate path selection exception
     */
    private void warnOnCertificatePathMismatch(final Class<?> lp7ProviderClass, final CertPathCollection certificatePaths)
            throws CertChainSelectionException {

        if (notifier != null) {
            notifier.notifyMissingCertificateChain(lp7ProviderClass, certificatePaths);
        }
    }

    @Override
    public boolean isWarningOnMissingCertificatePath() {
        return true;
    }

}

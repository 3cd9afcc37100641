package com.tordafen.cert.retriever;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.utils.ExpiredCertPathCleaner;

import java.util.Collection;
import java.util.Date;

/**
 * <p>
 * This class provide a way to clean the expired certificates from a list of
 * LPCertPath.
 * </p>
 *
 */
public class LPCertPathCollectionCleaner {

    /** The cleaner. */
    private ExpiredCertPathCleaner cleaner = new ExpiredCertPathCleaner();

    /**
     * <p>
     * Cleans the certification paths of the collection using an
     * {@link ExpiredCertPathCleaner}.
     * </p>
     *
     * @param lpCertPaths
     *            list of certification paths to clean
     * @param date
     *            the validation date
     * @param provider
     *            the provider
     *
     * @return the cleaned certification paths
     * @throws Exception
     *             raised when an exception occurs
     */
    public Collection<LPCertPath> cleanLPCertPaths(final Collection<LPCertPath> lpCertPaths, final Date date,
            final String provider) throws Exception {
        return cleaner.cleanLPCertPaths(lpCertPaths, date, provider);
    }

}

package com.tordafen.cert.retriever;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

/**
 * Certificate path checker that marks every unresolved critical extension as
 * handled, so that certificates carrying critical extensions unknown to the
 * validator are not rejected because of them.
 */
public class UncheckExtensionCertPathChecker extends PKIXCertPathChecker {

    /** The Constant NO_EXTENSONS. */
    private static final Set<String> NO_EXTENSONS = null;

    /**
     * Instantiates a new checker.
     */
    public UncheckExtensionCertPathChecker() {
    }

    /**
     * @see java.security.cert.PKIXCertPathChecker#check(java.security.cert.Certificate,
     *      java.util.Collection)
     */
    @Override
    public void check(final Certificate cert, final Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        unresolvedCritExts.clear();
    }

    /**
     * @see java.security.cert.PKIXCertPathChecker#getSupportedExtensions()
     */
    @Override
    public Set<String> getSupportedExtensions() {
        return NO_EXTENSONS;
    }

    /**
     * @see java.security.cert.PKIXCertPathChecker#init(boolean)
     */
    @Override
    public void init(final boolean forward) throws CertPathValidatorException {
    }

    /**
     * @see java.security.cert.PKIXCertPathChecker#isForwardCheckingSupported()
     */
    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

}

/*
 * Chooses which built certificate path a provider uses, based on approved trust points keyed by
 * the provider's lowercased simple class name. Without a usable entry it takes the first path.
 * Otherwise each trust point, in array order, is tried against each built path, in collection
 * order, through a TrustPointMatcherManager that holds three SHA-1 based matchers. The first chain
 * found is returned, or null if none matches.
 */
package com.tordafen.cert.retriever.selector;

import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.commons.utils.LPLogger;

import java.util.Map;

/**
 * This {@link ICertChainSelector} follows the policy set by the user.
 * 
 */
public class BasicCertChainSelector implements
		ICertChainSelector<Class<?>> {

	private static final LPLogger logger = LPLogger
			.getLogger(BasicCertChainSelector.class);

	/**
	 * Keys are lowercased simple class names; values are trust point strings that the SHA-1
	 * matcher compares with certificate digests.
	 */
	private Map<String, String[]> approvedTrustPointsForProviders;

	private boolean warningOnMissingCertificatePath;

	private ICertificateMatcher certificateMatcher;
	private TrustPointMatcherManager trustPointMatcherManager;

	/**
	 * Constructs a basic certificate chain selector.
	 * 
	 * @param approvedTrustPointsForProviders
	 *            the approved trust points for a provider
	 * @param warnOnError
	 *            flag to know if a warning should be generated on missing
	 *            certificate path
	 */
	public BasicCertChainSelector(
			Map<String, String[]> approvedTrustPointsForProviders,
			boolean warnOnError) {

		this.approvedTrustPointsForProviders = approvedTrustPointsForProviders;
		this.warningOnMissingCertificatePath = warnOnError;

		// All three trust point matchers share this one matcher, so every test compares SHA-1
		// digests.
		certificateMatcher = new SHA1CertificateMatcher();

		trustPointMatcherManager = new TrustPointMatcherManager();
		trustPointMatcherManager.add(new TrustAnchorTrustPointMatcher(
				certificateMatcher));
		trustPointMatcherManager.add(new CertPathUnderTATrustPointMatcher(
				certificateMatcher));
		trustPointMatcherManager.add(new CertPathAboveTATrustPointMatcher(
				certificateMatcher));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LPCertChain selectCertificatePath(Class<?> providerClass,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException {

		LPCertChain path = null;

		logger.debug("Certificate Paths collection has "
				+ certificatePaths.size() + " element(s)");

		// Example: a provider class named MyProvider is looked up under the key myprovider, so map
		// keys must be lowercase.
		String simpleClassName = providerClass.getSimpleName().toLowerCase();
		String[] approvedTrustPoints = approvedTrustPointsForProviders
				.get(simpleClassName);

		// No trust point is declared for this provider
		if (isNullOrEmpty(approvedTrustPoints)
				|| hasOneEmptyString(approvedTrustPoints)) {
			logger.debug("No cross certification settings for "
					+ simpleClassName);
			logger.debug("Using automatically the first certificate path");
			// On an empty collection the iterator throws NoSuchElementException here.
			path = new LPCertChain(certificatePaths.getFirstCertificatePath());
		} else {
			logger.debug("Testing Trust points for " + simpleClassName);
			path = selectCertPath(certificatePaths, approvedTrustPoints);
		}

		return path;
	}

	private boolean isNullOrEmpty(String[] approvedTrustPoints) {
		return approvedTrustPoints == null || approvedTrustPoints.length == 0;
	}

	/**
	 * Only reached after isNullOrEmpty returned false, so the array is not null here; a single
	 * empty string counts as no setting.
	 */
	private boolean hasOneEmptyString(String[] approvedTrustPoints) {
		return approvedTrustPoints.length == 1
				&& approvedTrustPoints[0].length() == 0;
	}

	private LPCertChain selectCertPath(CertPathCollection certificatePaths,
			String[] approvedTrustPoints) throws CertChainSelectionException {

		LPCertChain path = null;
		String approvedTrustPoint;

		// Trust point order sets the priority: with points {a, b} and paths P0, P1, the tries are
		// a on P0, a on P1, then b on P0, b on P1.
		for (int i = 0; i < approvedTrustPoints.length; i++) {
			approvedTrustPoint = approvedTrustPoints[i];
			logger.debug("Testing trust point " + approvedTrustPoint + " (" + i
					+ ")");
			path = selectCertPath(certificatePaths, approvedTrustPoint);
			if (path != null) {
				break;
			}
		}

		return path;
	}

	private LPCertChain selectCertPath(CertPathCollection certificatePaths,
			String approvedTrustPoint) throws CertChainSelectionException {

		int buildPathIndex = 0;
		LPCertChain path = null;
		for (IBuiltCertificatePaths buildedCertPath : certificatePaths) {

			logger.info("Testing build path: " + buildPathIndex);
			buildPathIndex++;

			LPCertPath lpCertPath = buildedCertPath.getCertPath();
			path = trustPointMatcherManager.createSignerCertificatePath(
					lpCertPath, approvedTrustPoint);
			if (path != null) {
				break;
			}
		}
		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWarningOnMissingCertificatePath() {
		return warningOnMissingCertificatePath;
	}
}

package com.tordafen.cert.validator.cert.fetcher;

import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.commons.utils.LPLogger;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utility class to simplify the usage of the {@link CAIssuersFetcher}.
 */
public final class CAIssuersFetching {

	private static final LPLogger logger = LPLogger
			.getLogger(CAIssuersFetching.class);

	/**
	 * Utility class that cannot be constructed.
	 */
	private CAIssuersFetching() {
		super();
	}

	/**
	 * Downloads the issuer certificates from its contained CAIssuers URI and
	 * produces the corresponding trust anchors.
	 * 
	 * @param fetcher The CAIssuersFetcher
	 * @param cert    CA certificate containing the CAIssuers URIs.
	 * @return the downloaded trust anchors.
	 */
	public static Set<TrustAnchor> fetchTrustAnchorsCAIssuers(
			CAIssuersFetcher fetcher, X509Certificate cert) {
		Set<TrustAnchor> trustAnchorCertificates = new HashSet<>();
		if (fetcher != null) {
			logger.info("Trying to download trust anchors of: "
					+ cert.getSubjectX500Principal().getName());
			trustAnchorCertificates.addAll(toTrustAnchors(fetchCAIssuers(fetcher, cert)));
		}
		return trustAnchorCertificates;
	}

	/**
	 * Downloads the issuer certificates from its contained CAIssuers URI.
	 *
	 * @param fetcher The CAIssuersFetcher
	 * @param cert    CA certificate containing the CAIssuers URI.
	 * @return the downloaded certificates.
	 */
	public static Set<X509Certificate> fetchCAIssuers(
			CAIssuersFetcher fetcher, X509Certificate cert) {
		Set<X509Certificate> certificates = new HashSet<>();
		if (fetcher != null) {
			try {
				logger.info("Trying to download issuer certificates of: "
						+ cert.getSubjectX500Principal().getName());
				Collection<String> urls = ASN1Utils.getCAIssuersURIs(cert);
				for (String url : urls) {
					try {
						logger.info("Trying to download certificate from: " + url);
						CAIssuersFetcherParameters parameters = new CAIssuersFetcherParameters(
								url);
						CAIssuersFetcherResult result = fetcher
								.getCAIssuers(parameters);
						CAIssuers caIssuers = result.getCAIssuers();
						certificates.addAll(caIssuers.getCertificates());
					} catch (Exception e) {
						logger.warn(e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
		return certificates;
	}

	/**
	 * Utility method to convert a collection of certificates to a set of trust
	 * anchors.
	 * 
	 * @param certificates The collection of certificates.
	 * @return the set of trust anchors.
	 */
	private static Set<TrustAnchor> toTrustAnchors(
			Collection<X509Certificate> certificates) {
		Set<TrustAnchor> trustAnchors = new LinkedHashSet<>();
		for (X509Certificate certificate : certificates) {
			trustAnchors.add(new TrustAnchor(certificate, null));
		}
		return trustAnchors;
	}

}

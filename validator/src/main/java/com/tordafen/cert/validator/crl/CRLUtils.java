package com.tordafen.cert.validator.crl;

import com.tordafen.cert.validator.crl.fetcher.CRLFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Orders the CRL distribution point URIs and the CRL fetchers: HTTP(S) first, then LDAP, then
 * the rest.
 */
public final class CRLUtils {

    private static final String[] SCHEME_ORDER = { "http", "ldap" };

    private CRLUtils() {
    }

    /**
     * Sorts the distribution point URIs by priority.
     * @param uris the URIs.
     * @return a new, mutable list with HTTP(S) URIs first, then LDAP URIs, then the others, each
     *         group in its given order.
     */
    public static List<String> sortDistributionPointURIs(List<String> uris) {
        List<String> sorted = new ArrayList<>(uris.size());
        for (String scheme : SCHEME_ORDER) {
            for (String uri : uris) {
                if (scheme.equals(rank(uri))) {
                    sorted.add(uri);
                }
            }
        }
        for (String uri : uris) {
            if (rank(uri) == null) {
                sorted.add(uri);
            }
        }
        return sorted;
    }

    /**
     * Sorts the CRL fetchers in the order in which they are tried: the fetchers of HTTP first,
     * then those of LDAP, then the others, each group in its given order.
     * @param crlFetchers the fetchers.
     * @return a new list of the fetchers.
     */
    public static List<CRLFetcher> sortCRLFetchers(List<CRLFetcher> crlFetchers) {
        List<CRLFetcher> sorted = new ArrayList<>(crlFetchers.size());
        for (String scheme : SCHEME_ORDER) {
            for (CRLFetcher crlFetcher : crlFetchers) {
                if (!sorted.contains(crlFetcher) && crlFetcher.canProcessURI(scheme + "://")) {
                    sorted.add(crlFetcher);
                }
            }
        }
        for (CRLFetcher crlFetcher : crlFetchers) {
            if (!sorted.contains(crlFetcher)) {
                sorted.add(crlFetcher);
            }
        }
        return sorted;
    }

    /**
     * @return the group of the URI ("http" for HTTP and HTTPS, "ldap"), or null for the others.
     */
    private static String rank(String uri) {
        String lowerCaseURI = uri.toLowerCase(Locale.ROOT);
        for (String scheme : SCHEME_ORDER) {
            if (lowerCaseURI.startsWith(scheme + "://") || lowerCaseURI.startsWith(scheme + "s://")) {
                return scheme;
            }
        }
        return null;
    }
}

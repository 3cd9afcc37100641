/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.algorithm;

/**
 * Algorithm helpers.
 */
public final class LP7AlgoUtils {

    private LP7AlgoUtils() {
    }

    /**
     * Gets the JCA name of a digest algorithm from its OID.
     *
     * @param oid the OID in dotted form
     * @return the JCA name (for example "SHA-1"), or null if the OID is unknown
     */
    public static String getAlgorithmNameFromOID(String oid) {
        for (LP7MessageDigestAlgorithm algorithm : LP7MessageDigestAlgorithm.values()) {
            if (algorithm.getAlgorithmOID().equals(oid)) {
                return algorithm.getAlgorithmName();
            }
        }
        return null;
    }
}

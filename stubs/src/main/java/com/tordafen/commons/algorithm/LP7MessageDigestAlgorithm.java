/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Message digest algorithms, with their JCA name and object identifier.
 */
public enum LP7MessageDigestAlgorithm {

    SHA1("SHA-1", "1.3.14.3.2.26"),
    SHA224("SHA-224", "2.16.840.1.101.3.4.2.4"),
    SHA256("SHA-256", "2.16.840.1.101.3.4.2.1"),
    SHA384("SHA-384", "2.16.840.1.101.3.4.2.2"),
    SHA512("SHA-512", "2.16.840.1.101.3.4.2.3");

    private final String algorithmName;
    private final String algorithmOID;

    LP7MessageDigestAlgorithm(String algorithmName, String algorithmOID) {
        this.algorithmName = algorithmName;
        this.algorithmOID = algorithmOID;
    }

    /**
     * Gets the algorithm of the given JCA name (for example "SHA-256").
     *
     * @param algName the JCA name of the algorithm
     * @return the algorithm
     * @throws NoSuchAlgorithmException if the name is unknown
     */
    public static LP7MessageDigestAlgorithm getInstance(String algName) throws NoSuchAlgorithmException {
        for (LP7MessageDigestAlgorithm algorithm : values()) {
            if (algorithm.algorithmName.equalsIgnoreCase(algName)) {
                return algorithm;
            }
        }
        throw new NoSuchAlgorithmException("Unknown digest algorithm: " + algName);
    }

    /**
     * Gets the object identifier of the algorithm, in dotted form.
     *
     * @return the OID
     */
    public String getAlgorithmOID() {
        return algorithmOID;
    }

    /**
     * Creates a message digest of this algorithm.
     *
     * @param provider the provider name, or null for the default one
     * @return the message digest
     * @throws NoSuchAlgorithmException if the provider has no such algorithm
     * @throws NoSuchProviderException if the provider is not installed
     */
    public MessageDigest createMessageDigest(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider == null) {
            return MessageDigest.getInstance(algorithmName);
        }
        return MessageDigest.getInstance(algorithmName, provider);
    }

    /**
     * Gets the JCA name of the algorithm (package use).
     */
    String getAlgorithmName() {
        return algorithmName;
    }
}

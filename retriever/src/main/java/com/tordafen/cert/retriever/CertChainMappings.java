package com.tordafen.cert.retriever;

import com.tordafen.cert.retriever.selector.LPCertChain;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class CertChainMappings.
 */
public class CertChainMappings {

    /** The mappings. */
    private Map<Class<?>, LPCertChain> mappings = new HashMap<Class<?>, LPCertChain>();

    /**
     * Gets the certificate path.
     * 
     * @param key
     *            the key
     * 
     * @return the certificate path
     */
    public LPCertChain getCertChain(final Class<?> key) {
        return mappings.get(key);
    }

    /**
     * Put the certificate path.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     * @return the previous certificate path for the key, or null
     */
    public LPCertChain putCertChain(final Class<?> key, final LPCertChain value) {
        return mappings.put(key, value);
    }

    /**
     * Clear mappings.
     */
    public void clearMappings() {
        mappings.clear();
    }

}

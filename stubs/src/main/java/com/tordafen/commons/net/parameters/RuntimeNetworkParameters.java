/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.net.parameters;

/**
 * Network parameters used when opening connections.
 */
public class RuntimeNetworkParameters {

    /** Default connection timeout, in milliseconds. */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

    /** Default read timeout, in milliseconds. */
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    /**
     * @return the connection timeout, in milliseconds
     */
    public int getConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT;
    }

    /**
     * @return the read timeout, in milliseconds
     */
    public int getReadTimeout() {
        return DEFAULT_READ_TIMEOUT;
    }
}

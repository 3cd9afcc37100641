/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.cert;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Security provider helpers.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Registers the Bouncy Castle provider, under the name "BC", unless a provider of that name is
     * already installed.
     */
    public static synchronized void installBCProviderIfNeeded() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}

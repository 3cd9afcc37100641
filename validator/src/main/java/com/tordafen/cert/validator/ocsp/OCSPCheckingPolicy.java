package com.tordafen.cert.validator.ocsp;

/**
 * This enumeration describes the different policies
 * when it comes to revocation data checking.
 *
 */
public enum OCSPCheckingPolicy {
    /**
     * NO_CHECK_ALL is the default that OCSPCheckingPolicyFactory falls back to.
     */
    NO_CHECK_ALL,
    NO_CHECK_BLACK_LIST,
    CHECK_ALL;

    /**
     * Returns true only for CHECK_ALL.
     */
    public boolean toBoolean() {
        return this == CHECK_ALL;
    }

}

/*
 * Checks how OCSPCheckingPolicyFactory picks a policy: when parameters are passed, they decide
 * alone, even over the system property, and with null parameters the property is read. An
 * unrecognised or missing property gives NO_CHECK_ALL.
 */
package com.tordafen.cert.validator.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OCSPCheckingPolicyFactoryTest {

    private static final String PROPERTY = "lp.certvalidator.ocsp.checking.policy";

    @Test
    void policyComesFromTheParametersOrWithoutThemFromTheSystemProperty() {
        // System properties are shared by the whole JVM, so the prior value is restored in finally
        // to keep it from leaking into other tests.
        String saved = System.getProperty(PROPERTY);
        try {
            System.setProperty(PROPERTY, "CHECK_ALL");
            OCSPCheckerParameters params = new OCSPCheckerParameters();
            // Parameters with no policy set give NO_CHECK_ALL even though the property says
            // CHECK_ALL.
            assertEquals(OCSPCheckingPolicy.NO_CHECK_ALL, new OCSPCheckingPolicyFactory(params).create());
            params.setCheckingPolicy(OCSPCheckingPolicy.NO_CHECK_BLACK_LIST);
            assertEquals(OCSPCheckingPolicy.NO_CHECK_BLACK_LIST, new OCSPCheckingPolicyFactory(params).create());

            assertEquals(OCSPCheckingPolicy.CHECK_ALL, new OCSPCheckingPolicyFactory(null).create());
            System.setProperty(PROPERTY, "CHECK_SOME");
            // An unrecognised value falls back to NO_CHECK_ALL, the same as a cleared property.
            assertEquals(OCSPCheckingPolicy.NO_CHECK_ALL, new OCSPCheckingPolicyFactory(null).create());
            System.clearProperty(PROPERTY);
            assertEquals(OCSPCheckingPolicy.NO_CHECK_ALL, new OCSPCheckingPolicyFactory(null).create());
        } finally {
            if (saved == null) {
                System.clearProperty(PROPERTY);
            } else {
                System.setProperty(PROPERTY, saved);
            }
        }
    }
}

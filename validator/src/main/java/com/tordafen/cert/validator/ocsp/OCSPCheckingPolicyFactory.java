package com.tordafen.cert.validator.ocsp;

import com.tordafen.commons.utils.ConversionUtils;

/**
 * This class creates an OCSPCheckingPolicy whose value is the checking policy of the
 * ocspCheckerParameters if they are given, otherwise the value of the system property
 * lp.certvalidator.ocsp.checking.policy; NO_CHECK_ALL is used when no policy is found.
 *
 */
public class OCSPCheckingPolicyFactory {

    //
    // Constants
    //

    private static final String SYSTEM_PROPERTY_LP_CERTVALIDATOR_OCSP_CHECKING_POLICY = "lp.certvalidator.ocsp.checking.policy";
    private static final OCSPCheckingPolicy DEFAULT_POLICY = OCSPCheckingPolicy.NO_CHECK_ALL;

    //
    // Attributes
    //

    private OCSPCheckerParameters ocspCheckerParameters;

    //
    // Constructor
    //

    public OCSPCheckingPolicyFactory(OCSPCheckerParameters ocspCheckerParameters) {
        this.ocspCheckerParameters = ocspCheckerParameters;
    }

    //
    // Methods
    //

    public OCSPCheckingPolicy create() {
        OCSPCheckingPolicy policy = null;

        // When parameters are given, their policy wins even if it is null. The system property is
        // read only when no parameters exist.
        if (ocspCheckerParameters != null) {
            policy = ocspCheckerParameters.getCheckingPolicy();
        } else {
            // The property value is converted with DEFAULT_POLICY passed as the fallback.
            String property = System.getProperty(
                    SYSTEM_PROPERTY_LP_CERTVALIDATOR_OCSP_CHECKING_POLICY, DEFAULT_POLICY.toString());
            if (property != null) {
                policy = ConversionUtils.convertEnum(OCSPCheckingPolicy.class,
                        property, DEFAULT_POLICY);
            }
        }

        // Covers a null policy from the parameters or from the conversion, so create never returns
        // null.
        if (policy == null) {
            policy = DEFAULT_POLICY;
        }

        return policy;
    }

}

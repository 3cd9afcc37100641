package com.tordafen.cert.validator.utils;

/**
 * Parameters of a certificate path validation against trusted anchors, as created by a
 * {@link CertPathValidatorParametersFactory}.
 */
public class TrustedCertPathValidatorParameters extends BasicCertPathValidatorParameters {
}

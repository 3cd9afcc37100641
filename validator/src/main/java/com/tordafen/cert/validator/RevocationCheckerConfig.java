package com.tordafen.cert.validator;

/**
 * Configuration of a revocation checker used by the certificate path validator.
 */
public class RevocationCheckerConfig {
    private RevocationChecker revocationChecker;
    private RevocationDataSourceMask revocationDataSourceMask;
    private TargetCertificateType targetCertificateType;

    public RevocationCheckerConfig(RevocationChecker revocationChecker,
            RevocationDataSourceMask revocationDataSourceMask,
            TargetCertificateType targetCertificateType) {
        this.revocationChecker = revocationChecker;
        this.revocationDataSourceMask = revocationDataSourceMask;
        this.targetCertificateType = targetCertificateType;
    }

    /**
     * @return the revocationChecker
     */
    public RevocationChecker getRevocationChecker() {
        return revocationChecker;
    }

    /**
     * @return the revocationDataSourceMask
     */
    public RevocationDataSourceMask getRevocationDataSourceMask() {
        return revocationDataSourceMask;
    }

    /**
     * @return the targetCertificateType
     */
    public TargetCertificateType getTargetCertificate() {
        return targetCertificateType;
    }

    public enum TargetCertificateType {
        /** Any certificate */
        ALL {
            @Override
            public boolean reject(boolean isCA) {
                return false;
            }
        },
        END_ENTITY {
            @Override
            public boolean reject(boolean isCA) {
                return isCA;
            }
        },
        /** CA certificate */
        CA {
            @Override
            public boolean reject(boolean isCA) {
                return !isCA;
            }
        };

        /**
         * The certification path validation process calls this method for each target
         * certificate with the value: is CA or not?
         * 
         * @param isCA - true if and only if the certificate of the validation process is
         *             a CA
         * @return true if the certificate must be rejected based on its type and this
         *         parameter value
         */
        public abstract boolean reject(boolean isCA);
    }
}

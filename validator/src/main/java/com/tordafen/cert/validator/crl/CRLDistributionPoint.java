package com.tordafen.cert.validator.crl;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * A CRL distribution point of a certificate.
 */
public class CRLDistributionPoint {

    private final DistributionPoint distributionPoint;
    private final X509Certificate certificate;
    private final List<String> uris = new ArrayList<>();
    private final ReasonsMask reasons;
    private X500Principal crlIssuer;

    /**
     * @param distributionPoint the distribution point.
     * @param certificate the certificate that names it.
     * @throws IOException if the CRL issuer name cannot be encoded.
     */
    public CRLDistributionPoint(DistributionPoint distributionPoint, X509Certificate certificate) throws IOException {
        this.distributionPoint = distributionPoint;
        this.certificate = certificate;

        DistributionPointName dpName = distributionPoint.getDistributionPoint();
        if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName name : GeneralNames.getInstance(dpName.getName()).getNames()) {
                if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    uris.add(DERIA5String.getInstance(name.getName()).getString());
                }
            }
        }

        // A distribution point that lists no reasons stands for all of them.
        if (distributionPoint.getReasons() == null) {
            reasons = new ReasonsMask(ReasonsMask.allReasons.getReasons());
        } else {
            reasons = new ReasonsMask(distributionPoint.getReasons().intValue());
        }

        if (distributionPoint.getCRLIssuer() != null) {
            for (GeneralName name : distributionPoint.getCRLIssuer().getNames()) {
                if (name.getTagNo() == GeneralName.directoryName) {
                    crlIssuer = new X500Principal(name.getName().toASN1Primitive().getEncoded(ASN1Encoding.DER));
                    break;
                }
            }
        }
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    /**
     * @return the certificate that names this distribution point.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the URIs of the full name of this distribution point, never null.
     */
    public List<String> getURIs() {
        return uris;
    }

    /**
     * @return the reasons of this distribution point, all reasons when it lists none.
     */
    public ReasonsMask getReasons() {
        return reasons;
    }

    /**
     * @return the directory name of the CRL issuer of this distribution point, or null.
     */
    public X500Principal getCRLIssuer() {
        return crlIssuer;
    }

    @Override
    public String toString() {
        return "    URIs: " + uris
                + "\n    Reasons: " + reasons
                + "\n    CRL issuer: " + crlIssuer;
    }
}

package com.tordafen.cert.validator.crl.store;

import com.tordafen.cert.validator.crl.ReasonsMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Selects the CRLs of a CRL store. Each criterion applies only where it is set.
 */
public class CRLInfoSelector {

    private List<X500Principal> issuerPrincipals = new ArrayList<>();
    private List<String> distributionPointURIs = new ArrayList<>();
    private ReasonsMask reasons;

    /**
     * Adds an accepted issuer; null is ignored.
     */
    public void addIssuerPrincipal(X500Principal issuerPrincipal) {
        if (issuerPrincipal != null) {
            issuerPrincipals.add(issuerPrincipal);
        }
    }

    public List<X500Principal> getIssuerPrincipals() {
        return issuerPrincipals;
    }

    /**
     * Sets the distribution point URIs of which the CRL must share one; null resets to an empty
     * list.
     */
    public void setDistributionPointURIs(List<String> distributionPointURIs) {
        this.distributionPointURIs = distributionPointURIs == null ? new ArrayList<>() : distributionPointURIs;
    }

    public List<String> getDistributionPointURIs() {
        return distributionPointURIs;
    }

    /**
     * Sets the reasons of which the CRL must cover one; null accepts any.
     */
    public void setReasons(ReasonsMask reasons) {
        this.reasons = reasons;
    }

    public ReasonsMask getReasons() {
        return reasons;
    }

    /**
     * @param crlInfo a stored CRL.
     * @return true if its issuer is one of the issuers, it shares a distribution point URI and
     *         one of its reasons is one of the reasons, each only where set.
     */
    public boolean match(CRLInfo crlInfo) {
        if (!issuerPrincipals.isEmpty()
                && !issuerPrincipals.contains(new X500Principal(crlInfo.getIssuer()))) {
            return false;
        }
        if (!distributionPointURIs.isEmpty()
                && Collections.disjoint(distributionPointURIs, crlInfo.getDistributionPointURIs())) {
            return false;
        }
        ReasonsMask crlReasons = crlInfo.getReasons();
        return reasons == null || crlReasons == null || reasons.intersect(crlReasons).getReasons() != 0;
    }
}

package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.cert.fetcher.CAIssuersFetcher;

import java.security.InvalidParameterException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Defaults: no trust anchors, no intermediates, no CA issuers fetcher, maximum path length 5, a
 * single path, and no appending from the trust anchor. The provider is null.
 */
public class BasicCertPathBuilderParameters 
{
    /**
     * Trust anchors used for the path building
     */
    private Set<TrustAnchor> trustAnchors = Collections.emptySet();

    /**
     * Intermediate certificates used for the path building
     */
    private Collection<X509Certificate> intermediateCertificates = Collections.emptyList();

    /**
     * CA issuers fetcher
     */
    private CAIssuersFetcher caIssuersFetcher;

    /**
     * Maximum path length
     */
    private int maxPathLength = 5;

    /**
     * Certificates excluded from the path building
     */
    private Set<X509Certificate> excludedCerts = Collections.emptySet();

    /**
     * Default build strategy - build just one path
     */
    private boolean buildAllCertPaths = false;

    /**
     * Default trust path extend strategy - do not allow append trust anchor
     */
    private boolean buildCertPathsFromTrustAnchor = false;

    /**
     * Specific provider for signature
     */
    private String provider;
    
    /**
     * Create certificate path builder parameters with trusted anchors
     * @param trustAnchors - trusted anchors
     * */
    public BasicCertPathBuilderParameters(Set<TrustAnchor> trustAnchors)
    {
    	// Goes through the setter, so null becomes an empty set.
    	setTrustAnchors(trustAnchors);
    }

    /**
     * @return the trustAnchors
     */
    public Set<TrustAnchor> getTrustAnchors() 
    {
        return trustAnchors;
    }

    /**
     * @param trustAnchors the trustAnchors to set
     */
    public void setTrustAnchors(Set<TrustAnchor> trustAnchors)
    {
        // null is replaced by an immutable empty set. A non-null set is stored by reference, so
        // later changes the caller makes to it are visible here.
        if (trustAnchors == null)
        {
                this.trustAnchors = Collections.emptySet();
        }
        else
        {
                this.trustAnchors = trustAnchors;
        }
    }

    /**
     * @return the intermediateCertificates
     */
    public Collection<X509Certificate> getIntermediateCertificates() {
        return intermediateCertificates;
    }

    /**
     * @param intermediateCertificates the intermediateCertificates to set
     */
    public void setIntermediateCertificates(Collection<X509Certificate> intermediateCertificates) 
    {
        // Same rule as trust anchors: null becomes an immutable empty list, and anything else is
        // kept by reference.
        if (intermediateCertificates == null)
        {
                this.intermediateCertificates = Collections.emptyList();
        }
        else
        {
                this.intermediateCertificates = intermediateCertificates;
        }
    }     
    
    /**
     * @return the caIssuersFetcher
     */
    public CAIssuersFetcher getCaIssuersFetcher() 
    {
        return caIssuersFetcher;
    }

    /**
     * @param caIssuersFetcher the caIssuersFetcher to set
     */
    public void setCaIssuersFetcher(CAIssuersFetcher caIssuersFetcher) 
    {
            this.caIssuersFetcher = caIssuersFetcher;
    }

    /**
     * @return the excludedCerts
     */
    public Set<X509Certificate> getExcludedCerts() 
    {
        // Read-only view over the internal copy. Callers cannot change the exclusions through it.
        return Collections.<X509Certificate> unmodifiableSet(excludedCerts);
    }

    /**
     * @param excludedCerts the excludedCerts to set
     */
    public void setExcludedCerts(Set<X509Certificate> excludedCerts)
    {
        // null becomes an empty mutable set. Any other set is copied, so the caller's later
        // changes do not affect it.
        if (excludedCerts == null) 
        {
                this.excludedCerts = new HashSet< X509Certificate >();
        }
        else
        {
                this.excludedCerts = new HashSet<X509Certificate>(excludedCerts);
        }
    }    

    /**
     * Sets the maximum path length
     * @param maxPathLength - the maximum path length, not less than -1
     * */
    public void setMaxPathLength(int maxPathLength)
    {
    	 // Values below -1 are rejected. -1, 0 and positive values are stored unchanged.
    	 if (maxPathLength < -1) 
    	 {
             // InvalidParameterException is unchecked, so callers get no compile-time warning
             // about it.
             throw new InvalidParameterException("The maximum path length parameter can not be less than -1");
    	 }

    	 this.maxPathLength = maxPathLength;
    }

    /**
     * Gets the maximum path length
     * @return the maxPathLength
     * */
    public int getMaxPathLength() 
    {
    	return maxPathLength;
    }

    /**
     * @return the buildAllCertPaths
     */
    public boolean isBuildAllCertPaths() {
        return buildAllCertPaths;
    }

    /**
     * @param buildAllCertPaths the buildAllCertPaths to set
     */
    public void setBuildAllCertPaths(boolean buildAllCertPaths) {
        this.buildAllCertPaths = buildAllCertPaths;
    }

    /**
     * @return the buildCertPathsFromTrustAnchor
     */
    public boolean isBuildCertPathsFromTrustAnchor() 
    {
        return buildCertPathsFromTrustAnchor;
    }

    /**
     * @param buildCertPathsFromTrustAnchor the buildCertPathsFromTrustAnchor to set
     */
    public void setBuildCertPathsFromTrustAnchor(boolean buildCertPathsFromTrustAnchor) 
    {
        this.buildCertPathsFromTrustAnchor = buildCertPathsFromTrustAnchor;
    }

    /**
     * @return the provider
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(String provider) 
    {
        this.provider = provider;
    }            
}

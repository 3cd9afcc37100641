package com.tordafen.cert.validator;

import java.security.cert.CertStore;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Class that containing the parameters to be passed to a
 * RevocationChecker.
 *
 */
public abstract class RevocationCheckerParameters implements Cloneable {
	
	/** The validation date */
	private Date validationTime;
	
	/** The name of the preferred crypto provider to generate checks */
	private String provider;
	
	/** The certificate stores used to retrieve certificates and CRLs */
	private List<CertStore> certStores = new ArrayList<>();

	/** Return the certificate path validation model used in the validation */
	private int certPathValidityModel = PKIXExtendedParameters.PKIX_VALIDITY_MODEL;
	
	/** Grace period in milliseconds for CRLs checks */
	private long gracePeriod = 0;
	
	/** Tolerance period in milliseconds for CRLs checks */
	private long tolerancePeriod = 0;
	
	/** Revocation information issuer checker configurations */
	private List<RevocationCheckerConfig> revInfoIssuerCheckerConfigs = new ArrayList<>();
	
	/** Excluded certificates */
	private Set<X509Certificate> excludedCertificates = new HashSet<>();
	
	/** Previous certificate revocation checker results */
	private Collection<RevocationCheckerResult> certRevocationCheckerResults = new ArrayList<>();
	
	/**
	 * Initialize default parameters.
	 */
	protected RevocationCheckerParameters() {	
	}
	
	/**
	 * Initialize default parameters from a PKIXParameters.
	 * @param pkixParameters PKIXParameters to be copied
	 */
	protected RevocationCheckerParameters(PKIXParameters pkixParameters) {
		super();
		this.validationTime = pkixParameters.getDate(); 
		this.provider = pkixParameters.getSigProvider();
		this.certStores = new ArrayList<>(pkixParameters.getCertStores());
	}
	
	/**
	 * Initialize default parameters from a PKIXExtendedParameters.
	 * @param pkixParameters PKIXExtendedParameters to be copied
	 */
	protected RevocationCheckerParameters(PKIXExtendedParameters pkixParameters) {
		super();
		this.validationTime = pkixParameters.getValidityDate(); 
		this.provider = pkixParameters.getSigProvider();
		this.certStores = new ArrayList<>(pkixParameters.getCertStores());
		this.certPathValidityModel = pkixParameters.getValidityModel();
	}
	
	/**
	 * Creates and returns a copy of this object.  The precise meaning
	 * of "copy" may depend on the class of the object. The general
	 * intent is that, for any object {@code x}, the expression:
	 * <blockquote>
	 * <pre>
	 * x.clone() != x</pre></blockquote>
	 * will be true, and that the expression:
	 * <blockquote>
	 * <pre>
	 * x.getClass().isInstance(x.clone())</pre></blockquote>
	 * will be {@code true}, but these are not absolute requirements.
	 * While it is typically the case that:
	 * <blockquote>
	 * <pre>
	 * x.clone().equals(x)</pre></blockquote>
	 * will be {@code true}, this is not an absolute requirement.
	 * <p>
	 * By convention, the returned object should be obtained by calling
	 * {@code super.clone}.  If a class and all of its superclasses (except
	 * {@code Object}) obey this convention, it will be the case that
	 * {@code x.clone().getClass() == x.getClass()}.
	 * <p>
	 * By convention, the object returned by this method should be independent
	 * of this object (which is being cloned).  To achieve this independence,
	 * it may be necessary to modify one or more fields of the object
	 * returned by {@code super.clone} before returning it.  Typically,
	 * this means copying any mutable objects that comprise the internal
	 * "deep structure" of the object being cloned and replacing the
	 * references to these objects with references to the copies.
	 * If a class contains only primitive fields or references to immutable
	 * objects, then it is usually the case that no fields in the object
	 * returned by {@code super.clone} need to be modified.
	 * 
	 * @return a clone of this instance.
	 * @see java.lang.Cloneable
	 */
	@Override
	public Object clone() {
		try {
			// get a clone of the superclass.
			RevocationCheckerParameters copy = (RevocationCheckerParameters) super.clone();
			
			// Deep copy
			if (this.validationTime != null) {
				copy.validationTime = (Date)this.validationTime.clone();
			}
			
			copy.provider = this.provider;
			copy.certStores = new ArrayList<>(this.certStores);
			copy.certPathValidityModel = this.certPathValidityModel;
			copy.gracePeriod = this.gracePeriod;
			copy.tolerancePeriod = this.tolerancePeriod;
			copy.revInfoIssuerCheckerConfigs = new ArrayList<>(this.revInfoIssuerCheckerConfigs);
			copy.excludedCertificates = new HashSet<>(this.excludedCertificates);
			copy.certRevocationCheckerResults = new ArrayList<>(this.certRevocationCheckerResults);
			
			return copy;
	    } catch (CloneNotSupportedException e) {
	    	// Should never be the case.
	    	throw new InternalError(e.toString(), e);
	    }
	}
	
	
	/**
	 * Return the validation date.
	 * @return the validationTime
	 */
	public Date getValidationTime() {
		return this.validationTime;
	}

	/**
	 * Set the validation date.
	 * @param validationTime the validationTime to set
	 */
	public void setValidationTime(Date validationTime) {
		this.validationTime = validationTime;
	}

	/**
	 * Return the name of the preferred crypto provider to generate 
	 * checks.
	 * @return the provider
	 */
	public String getProvider() {
		return this.provider;
	}

	/**
	 * Set the name of the preferred crypto provider to generate 
	 * checks.
	 * @param provider the provider to set
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Return the certificate stores used to retrieve certificates 
	 * and CRLs.
	 * @return the certStores
	 */
	public List<CertStore> getCertStores() {
		return this.certStores;
	}

	/**
	 * Set the certificate stores used to retrieve certificates 
	 * and CRLs.
	 * @param certStores the certStores to set
	 */
	public void setCertStores(List<CertStore> certStores) {
		if (certStores == null) {
			this.certStores = new ArrayList<>();
		} else {
			this.certStores = new ArrayList<>(certStores);
		}
	}
	
	public void addCertStore(CertStore certStore) {
		if (certStore != null) this.certStores.add(certStore);
	}

	/**
	 * Return the certificate path validation model used in the validation
	 * @return the certPathValidityModel
	 */
	public int getCertPathValidityModel() {
		return this.certPathValidityModel;
	}

	/**
	 * Set the certificate path validation model used in the validation
	 * @param certPathValidityModel the certPathValidityModel to set
	 */
	public void setCertPathValidityModel(int certPathValidityModel) {
		this.certPathValidityModel = certPathValidityModel;
	}

	/**
	 * Get the grace period in milliseconds for this params.
	 * @return the grace period (0 if out of usage).
	 */
	public long getGracePeriod() {
		return this.gracePeriod;
	}
	
	/**
	 * Set the grace period in milliseconds for this instance.
	 * @param gracePeriod the grace period in milliseconds.
	 */
	public void setGracePeriod(long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}
	
	/**
	 * Get the tolerance period in milliseconds for this params.
	 * @return the tolerance period (0 if out of usage).
	 */
	public long getTolerancePeriod() {
		return this.tolerancePeriod;
	}
	
	/**
	 * Set the tolerance period in milliseconds for this instance.
	 * @param tolerancePeriod the tolerance period in milliseconds.
	 */
	public void setTolerancePeriod(long tolerancePeriod) {
		this.tolerancePeriod = tolerancePeriod;
	}

	/**
	 * Return the revocation information issuer checker configurations
	 * @return the revInfoIssuerCheckerConfigs
	 */
	public List<RevocationCheckerConfig> getRevInfoIssuerCheckerConfigs() {
		return this.revInfoIssuerCheckerConfigs;
	}

	/**
	 * Set the revocation information issuer checker configurations
	 * @param revInfoIssuerCheckerConfigs the revInfoIssuerCheckerConfigs to set
	 */
	public void setRevInfoIssuerCheckerConfigs(List<RevocationCheckerConfig> revInfoIssuerCheckerConfigs) {
		if (revInfoIssuerCheckerConfigs == null) {
			this.revInfoIssuerCheckerConfigs = new ArrayList<>();
		} else {
			this.revInfoIssuerCheckerConfigs = revInfoIssuerCheckerConfigs;
		}
	}

	/**
	 * Return the excluded certificates
	 * @return the excludedCertificates
	 */
	public Set<X509Certificate> getExcludedCertificates() {
		return this.excludedCertificates;
	}

	
	/**
	 * Set the excluded certificates
	 * @param excludedCertificates the excludedCertificates to set
	 */
	public void setExcludedCertificates(Set<X509Certificate> excludedCertificates) {
		if (excludedCertificates == null) {
			this.excludedCertificates = new HashSet<>();
		} else {
			this.excludedCertificates = excludedCertificates;
		}
	}
	
	/**
	 * Add an element to the excluded certificates
	 * @param excludedCert the excluded certificate 
	 */
	public void addExcludedCertificate(X509Certificate excludedCert) {
		if (excludedCert != null) this.excludedCertificates.add(excludedCert);
	}
	
	/**
	 * Remove an element to the excluded certificates
	 * @param excludedCert the excluded certificate 
	 * @return true if some excluded certificate has been removed, false otherwise
	 */
	public boolean removeExcludedCertificate(X509Certificate excludedCert) {
		if (excludedCert == null) return false;
		return this.excludedCertificates.remove(excludedCert);
	}

	/**
	 * Return the previous certificate revocation checker results
	 * @return the certRevocationCheckerResults
	 */
	public Collection<RevocationCheckerResult> getCertRevocationCheckerResults() {
		return this.certRevocationCheckerResults;
	}

	/**
	 * Set the previous certificate revocation checker results
	 * @param certRevocationCheckerResults the certRevocationCheckerResults to set
	 */
	public void setCertRevocationCheckerResults(Collection<RevocationCheckerResult> certRevocationCheckerResults) {
		if (certRevocationCheckerResults == null) {
			this.certRevocationCheckerResults = new ArrayList<>();
		} else {
			this.certRevocationCheckerResults = certRevocationCheckerResults;
		}
	}
	
	/**
	 * Add an element to the previous certificate revocation checker results
	 * @param certRevocationCheckerResult The previous certificate revocation checker result to add
	 */
	public void addCertRevocationCheckerResult(RevocationCheckerResult certRevocationCheckerResult) {
		if (certRevocationCheckerResult != null) {
			this.certRevocationCheckerResults.add(certRevocationCheckerResult);
		}
	}

}

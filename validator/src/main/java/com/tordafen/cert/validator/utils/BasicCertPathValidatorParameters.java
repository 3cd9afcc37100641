/*
 * A mutable holder for the inputs to certificate path validation: certificates, a grace period,
 * path checkers, CRL and OCSP sources, and a provider name. Each setter stores the caller's object
 * by reference, with no copy. A getter therefore returns the same live collection that was passed
 * in, so a change made by the caller or through the getter is shared by both.
 */
package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.crl.store.CRLStore;
import com.tordafen.cert.validator.ocsp.store.OCSPStore;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;

import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Holds validation inputs. The four collection fields are never null: each setter replaces null
 * with a new empty list. The network parameters default to a new RuntimeNetworkParameters.
 */
public class BasicCertPathValidatorParameters {

	/**
	 * Unlike the collection setters, setNetworkParameters stores null as given, so this field can
	 * become null.
	 */
	private RuntimeNetworkParameters networkParameters = new RuntimeNetworkParameters();
	private Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();
	/**
	 * Nothing assigns a default, so this stays 0 until setGracePeriod is called.
	 */
	private long gracePeriod;
	private List<PKIXCertPathChecker> certPathCheckers = new ArrayList<PKIXCertPathChecker>();
	/**
	 * crlStore, ocspStore and provider start as null, and their setters accept null.
	 */
	private CRLStore crlStore;
	private Collection<X509CRL> crls = new ArrayList<X509CRL>();
	private OCSPStore ocspStore;
	private Collection<OCSPResp> ocspResponses = new ArrayList<OCSPResp>();
	private String provider;

	public RuntimeNetworkParameters getNetworkParameters() {
		return networkParameters;
	}

	public void setNetworkParameters(final RuntimeNetworkParameters networkParameters) {
		this.networkParameters = networkParameters;
	}

	public Collection<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(final Collection<X509Certificate> certificates) {
		// A null argument puts a new empty list in place and drops the old reference. A non-null
		// collection is kept as is, so a collection that cannot be changed stays that way here.
		// The other three collection setters follow the same rule.
		if (certificates == null) {
			this.certificates = new ArrayList<X509Certificate>();
		} else {
			this.certificates = certificates;
		}
	}

	public long getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(final long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	public List<PKIXCertPathChecker> getCertPathCheckers() {
		return certPathCheckers;
	}

	public void setCertPathCheckers(final List<PKIXCertPathChecker> certPathCheckers) {
		if (certPathCheckers == null) {
			this.certPathCheckers = new ArrayList<PKIXCertPathChecker>();
		} else {
			this.certPathCheckers = certPathCheckers;
		}
	}

	public CRLStore getCRLStore() {
		return crlStore;
	}

	public void setCRLStore(final CRLStore crlStore) {
		this.crlStore = crlStore;
	}

	public Collection<X509CRL> getCRLs() {
		return crls;
	}

	public void setCRLs(final Collection<X509CRL> crls) {
		if (crls == null) {
			this.crls = new ArrayList<X509CRL>();
		} else {
			this.crls = crls;
		}
	}

	public OCSPStore getOCSPStore() {
		return ocspStore;
	}

	public void setOCSPStore(final OCSPStore ocspStore) {
		this.ocspStore = ocspStore;
	}

	public Collection<OCSPResp> getOCSPResponses() {
		return ocspResponses;
	}

	public void setOCSPResponses(final Collection<OCSPResp> ocspResponses) {
		if (ocspResponses == null) {
			this.ocspResponses = new ArrayList<OCSPResp>();
		} else {
			this.ocspResponses = ocspResponses;
		}
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(final String provider) {
		this.provider = provider;
	}
}

package com.tordafen.cert.validator;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Abstract class to give detailed information about the result of
 * a RevocationChecker. 
 * Each specialized result must extend this one. 
 *
 */
public abstract class RevocationCheckerResult {

	/** The inspected certificate */
	private X509Certificate cert;
	
	/** Detailed status of the certificate */
	private CertStatus certStatus;
	
	/** Verification time */
	private Date verificationTime;
	
	/**
	 * Initialize the result.
	 */
	protected RevocationCheckerResult(X509Certificate cert) {
		super();
		this.cert = cert;
		this.certStatus = new CertStatus(CertStatus.UNDETERMINED);
	}
	
	/**
	 * Gets the inspected certificate.
	 * @return the cert The inspected certificate
	 */
	public X509Certificate getCertificate() {
		return this.cert;
	}
	
	/**
	 * Gets the detailed status of the certificate.
	 * @return the certStatus
	 */
	public CertStatus getCertStatus() {
		return this.certStatus;
	}

	/**
	 * Sets the detailed status of the certificate.
	 * @param certStatus the certStatus to set
	 */
	public void setCertStatus(CertStatus certStatus) {
		this.certStatus = certStatus;
	}

	/**
	 * Gets the verification time.
	 * @return the verificationTime
	 */
	public Date getVerificationTime() {
		return this.verificationTime;
	}

	/**
	 * Sets the verification time.
	 * @param verificationTime the verificationTime to set
	 */
	public void setVerificationTime(Date verificationTime) {
		this.verificationTime = verificationTime;
	}
	
}

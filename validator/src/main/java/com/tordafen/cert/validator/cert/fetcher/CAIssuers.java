package com.tordafen.cert.validator.cert.fetcher;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * It represents an object containing 0, 1 or more certificates of the issuer.
 */
public class CAIssuers implements Iterable<X509Certificate> {

	/** The list of issuers */
	private Set<X509Certificate> issuers;
	
	/**
	 * Creates a CAIssuers with the given set of certificates.
	 * @param issuers The set of issuer certificates.
	 * @throws NullPointerException Thrown if issuers is null.
	 */
	public CAIssuers(Set<X509Certificate> issuers) {
		super();
		this.issuers = Collections.unmodifiableSet(issuers);
	}

	/**
	 * Returns the size of the set of certificates. In case of empty 0 is 
	 * returned.
	 * @return The number of certificates.
	 */
	public int size() {
		return this.issuers.size();
	}
	
	/**
	 * Returns true if the set of certificates is empty.
	 * @return true if the set of certificates is empty.
	 */
	public boolean isEmpty() {
		return this.issuers.isEmpty();
	}
	
	/**
	 * Returns true if the set of certificates contains the given object.
	 * @return true if the set of certificates contains the given object.
	 */
	public boolean contains(X509Certificate o) {
		return this.issuers.contains(o);
	}
	
	/**
	 * Returns the iterator of the certificates.
	 * @return the iterator of the certificates.
	 */
	@Override
	public Iterator<X509Certificate> iterator() {
		return this.issuers.iterator();
	}
	
	/**
	 * Returns the certificates as an unmodifiable set.
	 * @return the set of certificates.
	 */
	public Set<X509Certificate> getCertificates() {
		return Collections.unmodifiableSet(this.issuers);
	}
	
	/**
	 * Returns the set of trust anchors. In case of empty certificate set
	 * it returns an empty set.
	 * @return the not null set of trust anchors. In case of empty certificate 
	 * set it returns an empty set.
	 */
	public Set<TrustAnchor> toTrustAnchors() {
		Set<TrustAnchor> trustAnchors = new LinkedHashSet<>();
		for(X509Certificate caIssuer : this) {
			trustAnchors.add(new TrustAnchor(caIssuer, null));
		}
		return trustAnchors;
	}
	
}

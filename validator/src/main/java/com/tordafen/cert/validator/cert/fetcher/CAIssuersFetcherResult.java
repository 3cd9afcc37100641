package com.tordafen.cert.validator.cert.fetcher;

import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherResult;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.security.cert.X509Certificate;

/**
 * It represents the result of the CAIssuers downloading.
 */
public class CAIssuersFetcherResult extends PKIDataFetcherResult<CAIssuers> {

	/**
	 * It creates a result object.
	 * @param uri The URI of the CA Issuers.
	 * @param caIssuers The CA Issuers object.
	 */
	public CAIssuersFetcherResult(String uri, CAIssuers caIssuers) {
		super(uri, caIssuers);
	}
	
	/**
	 * Returns the CA Issuers object.
	 * @return the CA Issuers object.
	 */
	public CAIssuers getCAIssuers() {
		return getData();
	}

	/**
	 * Returns the string representation of the object.
	 * @return the string representation of the object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("                URI: " + getURI());
		CAIssuers caIssuers = getCAIssuers();
		if (caIssuers != null) {
			for (X509Certificate caIssuer : caIssuers) {
				sb.append("\n");
				sb.append(caIssuer);
			}
		}
		if (getDigestAlgorithmOID() != null) {
			sb.append("\n");
			sb.append("   Digest algorithm: " + getDigestAlgorithmOID());
		}
		if (getDigestValue() != null) {
			sb.append("\n");
			sb.append("       Digest value: " + BinaryCodecs.HEX.encode(getDigestValue()));
		}
		if (getLastModified() != null) {
			sb.append("\n");
			sb.append("      Last modified: " + getLastModified());
		}
		return sb.toString();
	}
	
}

package com.tordafen.cert.validator.cert.fetcher;

import com.tordafen.cert.validator.utils.CertUtils;
import com.tordafen.cert.validator.utils.fetcher.PKIDataFetcherHTTP;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;
import com.tordafen.commons.utils.CastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;

/**
 * It represents the CAIssuers data fetcher.
 */
class CAIssuersDataFetcherHTTP 
	extends PKIDataFetcherHTTP<CAIssuers, CAIssuersFetcherResult> {

	/**
	 * Creates an instance with default CAIssuers parameters.
	 */
	public CAIssuersDataFetcherHTTP() {
		super();
	}
	
	/**
	 * Creates an instance with the given CAIssuers parameters.
	 * @param networkParameters The network parameters.
	 */
	public CAIssuersDataFetcherHTTP(RuntimeNetworkParameters networkParameters) {
		super(networkParameters);
	}

	/**
	 * Reads the certificates collection from the given stream.
	 * @param input The stream from where reading the certificates collection.
	 * @param provider The crypto provider to be used.
	 * @return The CA Issuers object.
	 * @throws IOException Thrown if there is a IO error.
	 */
	@Override
	protected CAIssuers readData(InputStream input, String provider) 
			throws IOException {
		try {
			CertificateFactory certificateFactory = 
					CertUtils.createX509CertificateFactory(provider);
			Collection<? extends Certificate> certificates = 
					certificateFactory.generateCertificates(input);
			Set<X509Certificate> x509Certificates = CastUtils.dynamicCastToSet(
					certificates, X509Certificate.class);
			return new CAIssuers(x509Certificates);
		} catch(Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a new result of {@link CAIssuersFetcherResult}.
	 * @param uri The URI of the CA Issuers.
	 * @param data The CA Issuers data.
	 * @return the {@link CAIssuersFetcherResult}.
	 */
	@Override
	protected CAIssuersFetcherResult newResultInstance(String uri,
			CAIssuers data) {
		return new CAIssuersFetcherResult(uri, data);
	}
	
}

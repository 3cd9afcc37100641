/*
 * Turns a BasicCertPathBuilderParameters object into LPCertPathBuilderParameters and runs an
 * LPCertPathBuilder for one target certificate. The constructor only stores the parameters object,
 * and each build call reads its current values, so changes made to it between calls take effect on
 * the next build.
 */
package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.LPCertPathBuilder;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathBuilderParameters;
import com.tordafen.cert.validator.LPCertPathBuilderResult;

import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;

/**
 * Utility class for {@link LPCertPathBuilder}
 * */
public final class BasicCertPathBuilder 
{
	private BasicCertPathBuilderParameters params;
        
	public BasicCertPathBuilder(BasicCertPathBuilderParameters params)
    {
    	this.params = params;
    }
     
	public LPCertPathBuilderResult build(X509Certificate targetCert) throws LPCertPathBuilderException, GeneralSecurityException 
    {
		/* Set the builder parameters */
		LPCertPathBuilderParameters builderParams = new LPCertPathBuilderParameters(params.getTrustAnchors()); 
		// The same provider string is used here as the signature provider and again as the third
		// argument of the build call below.
		builderParams.setSigProvider(params.getProvider());
		builderParams.setBuildAllCertPaths(params.isBuildAllCertPaths());
		builderParams.setBuildCertPathsFromTrustAnchor(params.isBuildCertPathsFromTrustAnchor());
		builderParams.setExcludedCerts(params.getExcludedCerts());
		builderParams.setMaxPathLength(params.getMaxPathLength());
		
		// The intermediate certificates are wrapped in a Collection CertStore only when there is
		// at least one, so an empty collection adds no store.
		if (!params.getIntermediateCertificates().isEmpty())
		{
			CertStore certStore =
		                CertStore.getInstance("Collection", new CollectionCertStoreParameters(params.getIntermediateCertificates()));
		
			builderParams.addCertStore(certStore);
		}
		
		builderParams.setCaIssuersFetcher(params.getCaIssuersFetcher());
		
		/* Initialize the certificate path builder */
		LPCertPathBuilder certPathBuilder = new LPCertPathBuilder();
		
		/* Build the cert path*/
    	return certPathBuilder.build(builderParams, targetCert, params.getProvider());
    }    
}

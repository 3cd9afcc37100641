/*
 * Validates a certificate path against given trust anchors at a given date, optionally adding OCSP
 * and CRL revocation checking. validate first builds extended PKIX parameters with the built-in
 * revocation check turned off. If revocation is wanted, it derives CRL and OCSP checker parameters
 * from them and gives both the same ordered list of checker configurations for the issuers of
 * revocation data. The stores, fetchers, requestor, network settings and grace period all come
 * from the BasicCertPathValidatorParameters held since construction. When revocation is not
 * checked, LPCertPathValidator receives null for both checker parameter objects.
 */
package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.LPCertPathValidator;
import com.tordafen.cert.validator.LPCertPathValidatorException;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationCheckerConfig;
import com.tordafen.cert.validator.RevocationDataSourceMask;
import com.tordafen.cert.validator.RevokedCertStatusException;
import com.tordafen.cert.validator.UndeterminedCertStatusException;
import com.tordafen.cert.validator.crl.AddDownloadedRevocationDataToStoreType;
import com.tordafen.cert.validator.crl.CRLChecker;
import com.tordafen.cert.validator.crl.CRLCheckerParameters;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherHTTP;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherLDAP;
import com.tordafen.cert.validator.ocsp.OCSPChecker;
import com.tordafen.cert.validator.ocsp.OCSPCheckerParameters;
import com.tordafen.cert.validator.ocsp.OCSPRequestorHTTP;
import com.tordafen.commons.utils.CastUtils;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jcajce.PKIXExtendedParameters;

/**
 * Basic utility class to make easy the certificate path validation. <br/>
 * 
 * This utility class require a {@link BasicCertPathValidatorParameters} which 
 * configures the certificate path validation accordingly.
 * */
public class BasicCertPathValidator 
{
        private BasicCertPathValidatorParameters params;
        
        public BasicCertPathValidator(BasicCertPathValidatorParameters params)
        {
        	this.params = params;
        }
         
        public LPCertPathValidatorResult validate(CertPath certPath, Set<TrustAnchor> trustAnchors, 
        				TrustAnchor signerTrustAnchor, Date validationDate, boolean checkRevocation) 
                        throws GeneralSecurityException, LPCertPathValidatorException, RevokedCertStatusException, UndeterminedCertStatusException 
        {
        		/* Get the extended PKIX parameters */
                PKIXExtendedParameters pkixExtParams = getExtendedPKIXParams(trustAnchors, validationDate);
                
                // Both stay null unless checkRevocation is true, and are then passed on to
                // LPCertPathValidator.validate as null.
                OCSPCheckerParameters ocspParams = null;
                CRLCheckerParameters crlParams = null;
                
                /* If check of revocation is required */
                if (checkRevocation)
                {
                	/* Create the CRL and OCSP parameters */
	                crlParams = createCRLParams(pkixExtParams);
	                // Both parameter objects are built from the same pkixExtParams, so they share
	                // its date, trust anchors and certificate store.
	                ocspParams = createOCSPParams(pkixExtParams);
	                
	                /* Create the checkers for revInfoIssuers certificates */
	                List<RevocationCheckerConfig> revInfoIssuerCheckerConfigs =
	                                createRevInfoIssuerCheckerConfigs(ocspParams, crlParams);
	                
	                // The checkers in this list were created from ocspParams and crlParams before
	                // the list is set on them, and the same list instance is given to both.
	                crlParams.setRevInfoIssuerCheckerConfigs(revInfoIssuerCheckerConfigs);
	                ocspParams.setRevInfoIssuerCheckerConfigs(revInfoIssuerCheckerConfigs);
                }
                
            
                /* Construct the validator instance and validate certificate */ 
                LPCertPathValidator certPathValidator =
                                new LPCertPathValidator();
                
                /* Validate the path */
                return certPathValidator.validate(certPath, 
                				signerTrustAnchor, pkixExtParams, 
                				params.getProvider(), ocspParams, crlParams);
        }
        
        /**
         * Builds the PKIX settings used for path validation and as the base of both revocation
         * checkers. new PKIXParameters rejects an empty trust anchor set with
         * InvalidAlgorithmParameterException, which reaches the caller as a
         * GeneralSecurityException.
         */
        public PKIXExtendedParameters getExtendedPKIXParams(Set<TrustAnchor> trustAnchors, Date validationDate) throws GeneralSecurityException
        {
        	/* Create the PKIXParameters object */
            PKIXParameters pkixParameters = new PKIXParameters(trustAnchors);
            
            /* Set the date */
            pkixParameters.setDate(validationDate);

            /* Set the signature provider */
            pkixParameters.setSigProvider(params.getProvider());

            /* Set the certPathCheckers */
            pkixParameters.setCertPathCheckers(params.getCertPathCheckers());

            /* Disable all revocation checking. */
            pkixParameters.setRevocationEnabled(false);
            
            /* Create a CertStore class that contains the certificates and CRLs. */
            Collection<Object> list = new ArrayList<Object>();
            // Certificates and CRLs go into one untyped list so that a single Collection CertStore
            // can serve both kinds of lookup.
            list.addAll(params.getCertificates());
            list.addAll(params.getCRLs());
            
            CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list));

            /* Add the CertStore to the PKIX parameters. */
            pkixParameters.addCertStore(certStore);
            
        	/* Create the extended PKIX parameters */
            PKIXExtendedParameters.Builder pkixExtParams = new PKIXExtendedParameters.Builder(pkixParameters);
            
            /* Add the validationModel */
            pkixExtParams.setValidityModel(PKIXExtendedParameters.PKIX_VALIDITY_MODEL);
            
            return pkixExtParams.build(); 
        }
        
        /**
         * Unlike the PKIX store, this extra store holds only the configured certificates, not the
         * CRLs. The configured OCSP store is used both to look up responses and to keep downloaded
         * ones.
         */
        public OCSPCheckerParameters createOCSPParams(PKIXExtendedParameters pkixParams) throws GeneralSecurityException
        {
        	/* Create the OCSP parameters object */
        	OCSPCheckerParameters ocspParams = new OCSPCheckerParameters(pkixParams);
        	
        	/* Add all certificates to the parameters */
            CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(params.getCertificates()));
            ocspParams.addCertStore(certStore);

            /* Add the OCSPRequestorHTTP instance */
            OCSPRequestorHTTP requestor = new OCSPRequestorHTTP(params.getNetworkParameters());
            ocspParams.addOCSPRequestor(requestor);
            
            /* Add the grace period */
            ocspParams.setGracePeriod(params.getGracePeriod());
      
            ocspParams.addOCSPStore(params.getOCSPStore());

            /* Add the previously set OCSP responses*/
            ocspParams.setOCSPResponses(params.getOCSPResponses());
            
            // pkixParams.getTrustAnchors is not typed as Set<TrustAnchor>, so CastUtils converts
            // it and the unchecked warning is suppressed. Every path trust anchor is then added to
            // the set returned by getTrustedResponderCAs.
            @SuppressWarnings("unchecked")
			Set<TrustAnchor> trustAnchors = CastUtils.dynamicCastToSet(pkixParams.getTrustAnchors(), TrustAnchor.class);
            ocspParams.getTrustedResponderCAs().addAll(trustAnchors);
            
            /* set the store for downloaded OCSP responses */
        	ocspParams.setOCSPStoreForDownloadedOCSPResponses(params.getOCSPStore());
        	
        	// Only downloaded responses that passed verification are added to the store set on the
        	// line above.
        	ocspParams.setAddDownloadedOCSPResponsesToStoreType(AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED);
        	
        	return ocspParams;
        }
        
        
        /**
         * Builds CRL checker parameters the same way as createOCSPParams, with HTTP and LDAP
         * fetchers in place of the OCSP requestor. Both fetchers use the same network parameters,
         * and the HTTP fetcher is added first.
         */
        public CRLCheckerParameters createCRLParams(PKIXExtendedParameters pkixParams) throws GeneralSecurityException
        {
        	/* Create the CRL parameters object */
        	CRLCheckerParameters crlParams = new CRLCheckerParameters(pkixParams);
        	
        	/* Add all certificates to the parameters */
        	
            CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(params.getCertificates()));
            crlParams.addCertStore(certStore);
            
            /* Add the CRL fetchers */
            CRLFetcherHTTP httpFetcher = new CRLFetcherHTTP(params.getNetworkParameters());
            crlParams.addCRLFetcher(httpFetcher);
            
            CRLFetcherLDAP ldapFetcher = new CRLFetcherLDAP(params.getNetworkParameters());
            crlParams.addCRLFetcher(ldapFetcher);
            
            /* Add the grace period */
            crlParams.setGracePeriod(params.getGracePeriod());

            // One CRL store serves as a lookup source and as the destination for downloaded CRLs,
            // and only verified downloads are added to it.
            crlParams.addCRLStore(params.getCRLStore());
        	crlParams.setCRLStoreForDownloadedCRLs(params.getCRLStore());
        	crlParams.setAddDownloadedCRLToStoreType(AddDownloadedRevocationDataToStoreType.ONLY_VERIFIED);
        	return crlParams;
        }
        
        /**
         * Either argument may be null, and its checker is then left out. Configs are added in a
         * fixed order: local OCSP, local CRL, remote OCSP, remote CRL. With both arguments
         * non-null the list has four entries, with one null it has two, and with both null it is
         * empty. Each checker instance is shared by its local and remote config.
         */
        public List<RevocationCheckerConfig> createRevInfoIssuerCheckerConfigs(OCSPCheckerParameters ocspParams, CRLCheckerParameters crlParams)
        {
        	
            List<RevocationCheckerConfig> revInfoIssuerCheckerConfigs =
            				new ArrayList<RevocationCheckerConfig>();

            
            OCSPChecker ocspChecker = null;
            if (ocspParams != null)
            {
            	ocspChecker = new OCSPChecker(ocspParams);
            }
              
            CRLChecker crlChecker = null;
            if (crlParams != null)
            {
            	crlChecker = new CRLChecker(crlParams);
            }   
                             
            /* Local checkers for all certificates */
            if (ocspChecker != null)
            {
            	revInfoIssuerCheckerConfigs.add(new RevocationCheckerConfig(ocspChecker, RevocationDataSourceMask.LOCAL_ONLY,
	                                RevocationCheckerConfig.TargetCertificateType.ALL));
            }
            
            if (crlChecker != null)
            {
            	revInfoIssuerCheckerConfigs.add(new RevocationCheckerConfig(crlChecker, RevocationDataSourceMask.LOCAL_ONLY,
	                                RevocationCheckerConfig.TargetCertificateType.ALL));
            }
            
            /* Remote checkers: OCSP for end entities, CRL for all certificates */
            if (ocspChecker != null)
            {
	            // Remote OCSP is limited to end-entity certificates, while remote CRL applies to
	            // all of them, so a CA certificate is checked remotely only through CRLs.
	            revInfoIssuerCheckerConfigs.add(new RevocationCheckerConfig(ocspChecker, RevocationDataSourceMask.REMOTE_ONLY,
	                                RevocationCheckerConfig.TargetCertificateType.END_ENTITY));
            }
            
            if (crlChecker != null)
            {
            	revInfoIssuerCheckerConfigs.add(new RevocationCheckerConfig(crlChecker, RevocationDataSourceMask.REMOTE_ONLY,
	                                RevocationCheckerConfig.TargetCertificateType.ALL));
            }
            
            // The list is new on each call, and the caller decides which parameter objects receive
            // it.
            return revInfoIssuerCheckerConfigs;
        }        
}

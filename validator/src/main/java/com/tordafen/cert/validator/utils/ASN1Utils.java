package com.tordafen.cert.validator.utils;

import com.tordafen.cert.validator.crl.CRLDistributionPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * Provides ASN1 related utils functions
 * */
public final class ASN1Utils 
{
        /**
         * Hidden constructor
         * */
        private ASN1Utils()
        {}

        /**
         * Gets the CRL distribution points from a X509 certificate
         * @param cert - X509 Certificate
         * @return a list with CRL distributions points
         * */
        public static List< CRLDistributionPoint > getDistributionPoints(X509Certificate cert)
                throws IOException 
        {
                // getExtensionValue returns null when the certificate lacks the extension.
                ASN1Primitive ext = getExtensionValue(cert, Extension.cRLDistributionPoints.getId());
                if (ext == null) 
                {
                        // Returns an immutable empty list, so callers must not add to the result.
                        return Collections.emptyList();
                }
                    
                List<CRLDistributionPoint> distributionPoints = new ArrayList< CRLDistributionPoint >();   
                // Points limited to specific reasons are collected separately so they can be
                // appended after the all-reasons points.
                List<CRLDistributionPoint> specificReasonsDistPoints = new ArrayList<CRLDistributionPoint>();
                CRLDistPoint crldp = CRLDistPoint.getInstance(ext); 
                
                DistributionPoint[] dp = crldp.getDistributionPoints();
                for (int index = 0; index < dp.length; index++) 
                {
                    CRLDistributionPoint crlDistPoint = new CRLDistributionPoint(dp[index], cert);
                    
                    // Each group keeps the certificate's own order. For points in order [A
                    // partial, B all, C partial], the result is [B, A, C].
                    if (crlDistPoint.getReasons().isAllReasons())
                    {
                    	distributionPoints.add(crlDistPoint);
                    }
                    else
                    {
                    	specificReasonsDistPoints.add(crlDistPoint);	
                    }
                }
                
                // Appending last puts every all-reasons point ahead of any reason-limited one.
                distributionPoints.addAll(specificReasonsDistPoints);
                return distributionPoints;
        }
    
        /**
         * Get OCSP Responder URIs inside an X509 Certificate
         * @param cert - X509 Certificate
         * @return a list wit OCSP responder URIs
         * */
        public static List<String> getOCSPResponderURIs(X509Certificate cert) throws IOException 
        {
                return getAuthorityInformationAccessURIs(cert, AccessDescription.id_ad_ocsp);
        }

        /**
         * Get CA issuer URIs inside an X509 Certificate
         * @param cert - X509 Certificate
         * @return a list wit CA issuer URIs
         * */
        public static List<String> getCAIssuersURIs(X509Certificate cert) throws IOException 
        {
        	return getAuthorityInformationAccessURIs(cert, AccessDescription.id_ad_caIssuers);
        }
        
        /**
         * Gets the authority information access URIs inside an X509 Certificate
         * @return a list with the URIs for the given access method
         * @param cert - X509 Certificate
         * @param oid - accessMethod
         * */
        public static List<String> getAuthorityInformationAccessURIs(X509Certificate cert, ASN1ObjectIdentifier oid) throws IOException 
        {
                // A certificate without authorityInfoAccess gets an immutable empty list, the same
                // as one whose descriptions match nothing.
                ASN1Primitive ext = getExtensionValue(cert, Extension.authorityInfoAccess.getId());
                if (ext == null) {
                        return Collections.emptyList();
                }

                List<String> authorityInformationAccessURIs = new ArrayList<String>();
                AuthorityInformationAccess authorityInfoAccess =
                                AuthorityInformationAccess.getInstance(ext);

                AccessDescription[] accessDescriptions = authorityInfoAccess.getAccessDescriptions();
                   
                for (int index = 0; index < accessDescriptions.length; index++) 
                {
                    AccessDescription accessDescription = accessDescriptions[index];
                                      
                    // Only descriptions whose access method equals the requested OID are kept, for
                    // example OCSP or CA issuers.
                    if (accessDescription.getAccessMethod().equals(oid)) 
                    {
                            GeneralName accessLocation = accessDescription.getAccessLocation();
                            // Locations that are not URIs, such as directory names, are skipped
                            // silently.
                            if (accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier) 
                            {
                                    ASN1IA5String uri = ASN1IA5String.getInstance(accessLocation.getName());
                                    
                                    // Duplicate URIs are dropped. The first occurrence fixes the
                                    // order.
                                    if (!authorityInformationAccessURIs.contains(uri.getString()))
                                    {
                                    	authorityInformationAccessURIs.add(uri.getString());
                                    }
                            }
                    }
                }
                
                return authorityInformationAccessURIs;
        }



        /**
         * Gets the {@link BigInteger} value of the cRLNumber extension of a CRL
         * @param crl - the X509CRL
         * @return the CRL number, or null if the extension is absent
         * */
        public static BigInteger getCRLNumber(X509CRL crl) throws IOException 
        {
                // null means the CRL has no cRLNumber. This is distinct from a CRL number of 0.
                ASN1Primitive ext = getExtensionValue(crl, Extension.cRLNumber.getId());
                if (ext == null) {
                        return null;
                }

                // A value that is not an ASN.1 INTEGER makes getInstance throw instead of
                // returning null.
                return ASN1Integer.getInstance(ext).getValue();
        }



        /**
         * Gets the parsed extension value as a {@link IssuingDistributionPoint}
         * @param crl - X509 CRL
         * @return - the parsed issuingDistribution of the X509 CRL extension
         * */
        public static IssuingDistributionPoint getIssuingDistributionPoint(X509CRL crl) 
                throws IOException 
        {
                // The extension bytes are unwrapped and parsed by getExtensionValue before being
                // turned into an IssuingDistributionPoint.
                return IssuingDistributionPoint.getInstance(getExtensionValue(crl, 
                        Extension.issuingDistributionPoint.getId()));
        }
        
        /**
         * Gets the ASN1 encoded invalidityDate extension value from a X509 extension
         * @param ext - X509 extension
         * @return the parsed invalidityDate
         * @throws IOException 
         * */
        public static ASN1GeneralizedTime getInvalidityDate(X509Extension ext) throws IOException
        {
                // X509Extension covers X509Certificate and X509CRLEntry alike. The invalidity date
                // is normally read from a CRL entry. Returns null when the extension is absent.
                ASN1Primitive extensionValue = getExtensionValue(ext, Extension.invalidityDate.getId());
                
                if (extensionValue == null)
                {
                	return null;
                }
                
                return ASN1GeneralizedTime.getInstance(extensionValue);
        }
        
        /**
         * Gets the ASN1 encoded invalidityDate extension value from the singleResponse
         * of an OCSP response
         * @param ext - the single response
         * @return the parsed invalidityDate
         * */
        public static ASN1GeneralizedTime getInvalidityDate(SingleResp ext)
        {
                // OCSP variant. BouncyCastle's Extension already holds the decoded value, so no
                // byte unwrapping is needed.
                ASN1Encodable extensionValue = getExtensionValue(ext, Extension.invalidityDate.getId());
                
                if (extensionValue == null)
                {
                	return null;
                }
                
                return ASN1GeneralizedTime.getInstance(extensionValue);
        }

        /**
         * Generic method to get a X509Extension extension value 
         * @param ext - the X509 extension
         * @param oid - the extension OID
         * @return the parsed extension (based on the OID) as a ASN1Primitive
         * */
        public static ASN1Primitive getExtensionValue(X509Extension ext, String oid) throws IOException 
        {
                 // The JDK returns the DER of the OCTET STRING wrapping extnValue, or null when
                 // the extension is absent.
                 byte[] bytes = ext.getExtensionValue(oid);
                 
                 if (bytes == null) 
                 {
                         return null;
                 }
                 // The outer OCTET STRING must be stripped before the inner structure can be
                 // parsed.
                 return getObject(bytes);
         }
         
    	/**
    	 * Get the Octets string from a X509 Extension with the specified OID
    	 * @param ext - the extension
    	 * @param oid - the object identifier of the extension
    	 * @return the octet string of the extension
    	 * */
        public static ASN1OctetString getExtensionOctetsString(BasicOCSPResp ext, String oid)
        {
        	// An OID string with invalid syntax makes the ASN1ObjectIdentifier constructor throw.
        	Extension extension = ext.getExtension(new ASN1ObjectIdentifier(oid));
        	
        	if (extension != null)
        	{
        		// Returns the raw octet string, still encoded, unlike getExtensionValue, which
        		// returns it decoded.
        		return extension.getExtnValue();
        	}
        	
        	return null;
        }
        
        /**
         * Gets the parsed extension of a BasicOCSPResp
         * @param ext - the extension
         * @param oid - the object identifier
         * @return the parsed extension value
         * */
        public static ASN1Encodable getExtensionValue(BasicOCSPResp ext, String oid)
        {
        	Extension extension = ext.getExtension(new ASN1ObjectIdentifier(oid));
        	
        	if (extension != null)
        	{
        		// getParsedValue decodes the contents of extnValue. Returns null when the response
        		// lacks the extension.
        		return extension.getParsedValue();
        	}
        	
        	return null;
        }
        
      
        /**
         * Gets the parsed extension of a SingleResp
         * @param ext - the extension
         * @param oid - the object identifier
         * @return the parsed extension value
         * */
        public static ASN1Encodable getExtensionValue(SingleResp ext, String oid)
        {
        	Extension extension = ext.getExtension(new ASN1ObjectIdentifier(oid));
        	
        	if (extension != null)
        	{
        		return extension.getParsedValue();
        	}
        	
        	return null;
        }
        
        /**
         * Parses the ASN1 object from a X509 Extension byte array
         * @param ext
         * @return the ASN1Primitive object as the parsed extension
         * */
        private static ASN1Primitive getObject(byte[] ext) throws IOException
        {
                // Throws IOException when the bytes are not valid DER.
                return JcaX509ExtensionUtils.parseExtensionValue(ext);
        }
}

/*
 * Downloads a CRL from an LDAP directory named by an ldap or ldaps URI. getCRL splits the URI into
 * a server URL and a base DN, URL-decodes the DN and reverses it when DNTools reports it as
 * reversed, then searchInLDAP opens an anonymous JNDI context through connectLDAP and collects the
 * raw revocation-list attribute values. One collected value is parsed as an X509CRL and, when a
 * digest algorithm OID is requested, hashed over those same raw bytes. Last-modified and content
 * length are not supported and return fixed values. Connection and read timeouts come from the
 * RuntimeNetworkParameters given at construction.
 */
package com.tordafen.cert.validator.crl.fetcher;

import com.tordafen.commons.algorithm.LP7AlgoUtils;
import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;
import com.tordafen.commons.cert.DNTools;
import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.cert.X509CRLLoader;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class CRLFetcherLDAP implements CRLFetcher {

  private static final LPLogger logger = LPLogger.getLogger(CRLFetcherLDAP.class);

  /**
   * Read only in connectLDAP, for the two JNDI timeouts.
   */
  private RuntimeNetworkParameters networkParameters;
  
  public CRLFetcherLDAP() {
    this(new RuntimeNetworkParameters());
  }
  
  public CRLFetcherLDAP(RuntimeNetworkParameters networkParameters) {
    this.networkParameters = networkParameters;
  }
  
  /**
   * Paired with getLastModified returning a constant, this tells callers not to rely on a
   * last-modified check for LDAP.
   */
  @Override
  public boolean canProcessLastModified(String uri) {
    return false;
  }

  @Override
  public boolean canProcessURI(String uri) {
    if (uri == null) {
      return false;
    }
    return uri.toLowerCase().startsWith("ldap");
  }

  @Override
  public long getLastModified(String uri) throws CRLFetcherException {
    // Always 0 whatever the URI; no directory request is made.
    return 0;
  }

  @Override
  public long getContentLength(String uri) throws CRLFetcherException {
    // Always -1, meaning the length is unknown.
    return -1;
  }

  @Override
  public CRLFetcherResult getCRL(CRLFetcherParameters params) throws CRLFetcherException {

    String uri = params.getURI();
    // A null URI fails this check too, so null is rejected here before any parsing.
    if (!canProcessURI(uri)) {
      throw new CRLFetcherException("Cannot process URI scheme: " + uri);
    }

    try {
      logger.debug("Trying to get CRL from LDAP " + uri);
      
      // Parse LDAP URI (the scheme part, ldap or ldaps, is kept for the server URL)
      String location;
      String base = null;
      String url = null;
      
      String scheme = uri.substring(0, uri.indexOf("://") + "://".length()).toLowerCase();
      location = uri.substring(scheme.length());
      if (location.indexOf('/') != -1) {
        int start = location.indexOf('/');
        if (base == null) {
          int end = location.indexOf('?', start);
          if (end == -1) {
            base = location.substring(start + 1);
          } else {
            base = location.substring(start + 1, end);
          }
        }
        url = scheme + location.substring(0, start);
      } else {
        // With no '/' after the host, base stays null and the next check fails.
        url = scheme + location;
      }

      if (base == null)  {
        // This and the other CRLExceptions thrown in this block are caught below and rewrapped
        // with the URI.
        throw new CRLException("Could not find CRL in LDAP because baseDN is not specified");
      }
      
      logger.debug("Trying to decode (with URLDecoder) the baseDN " + base);
      // Percent-escapes are decoded as UTF-8, for example "cn%3DCA" becomes "cn=CA".
      base = URLDecoder.decode(base, "UTF-8");

      logger.debug("Check if the baseDN " + base + " is reversed...");
      if (DNTools.isDNReversed(base)) {
        logger.debug("Trying to reverse the baseDN " + base + "...");
        base = DNTools.reverseDN(base);
      } else {
        logger.debug("The baseDN is not reversed");
      }

      // Search in LDAP
      Set<byte[]> results = searchInLDAP(url, base);
      // An empty set means no entry under the base carried either revocation-list attribute.
      if (results.isEmpty()) {
        throw new CRLException("CRL not found in LDAP " + url);
      }

      // Byte arrays hash by identity, so the set keeps every value, even ones with equal content,
      // and its iteration order does not follow the order of the search results.
      byte[] data = results.iterator().next(); // Get the first CRL (from the set)
      if ((data == null) || (data.length == 0)) {
        throw new CRLException("CRL getting from LDAP " + url + " is empty");
      }

      // Load CRL
      X509CRL crl = X509CRLLoader.load(data, params.getProvider());

      CRLFetcherResult result = new CRLFetcherResult(uri, crl);

      // Add digest info
      String digestAlgorithmOID = params.getDigestAlgorithmOID();
      if (digestAlgorithmOID != null) {

        // An OID with no known name makes the whole fetch fail rather than returning a result
        // without a digest.
        String digestAlgName = LP7AlgoUtils.getAlgorithmNameFromOID(digestAlgorithmOID);
        if (digestAlgName == null) {
          throw new NoSuchAlgorithmException("Digest algorithm OID \"" + digestAlgorithmOID + "\" is not supported");
        }

        LP7MessageDigestAlgorithm messageDigestAlgo = LP7MessageDigestAlgorithm.getInstance(digestAlgName);
        MessageDigest messageDigest = messageDigestAlgo.createMessageDigest(params.getProvider());

        result.setDigestAlgorithmOID(digestAlgorithmOID);
        // The digest covers the bytes exactly as read from the directory, not a re-encoding of the
        // parsed CRL.
        result.setDigestValue(messageDigest.digest(data));
      }

      logger.debug("CRL downloaded from LDAP with success:\n" + result.toString());
      return result;

    } catch (Exception exception) {
      // Every failure, including LDAP naming errors and the checks above, reaches the caller as a
      // CRLFetcherException naming the URI.
      throw new CRLFetcherException("Error when getting CRL from " + uri, exception);
    }
  }

  private Set<byte[]> searchInLDAP(String url, String base) throws NamingException {

    DirContext ctx = null;
    // Collects values from all matching entries, not just the first.
    Set<byte[]> set = new HashSet<byte[]>();
    try {
      logger.debug("Trying to connect to LDAP " + url);
      ctx = connectLDAP(url);

      SearchControls constraints = new SearchControls();
      // Subtree scope searches the base entry and everything beneath it.
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setReturningAttributes(new String[] { "authorityRevocationList;binary", "certificateRevocationList;binary" });

      logger.debug("Searching CRL in LDAP (base=" + base + ", filter=" + "(|(authorityRevocationList;binary=*)(certificateRevocationList;binary=*))");

      // The filter matches entries holding either attribute with any value.
      NamingEnumeration<SearchResult> results = ctx.search(base, "(|(authorityRevocationList;binary=*)(certificateRevocationList;binary=*))", constraints);

      while (results.hasMoreElements()) {
        SearchResult sr = results.next();
        // Only the revocation list attributes are returned, and the first of them is read. Its
        // values are cast to byte[].
        NamingEnumeration<?> enumeration = sr.getAttributes().getAll().next().getAll();
        // Every value of that attribute is added, so one entry can contribute several CRLs.
        while (enumeration.hasMore()) {
          set.add((byte[]) enumeration.next());
        }
      }
    } finally {
      // Close errors are only logged, so they never hide the search result or an exception already
      // thrown by the search.
      try {
        if (null != ctx) {
          ctx.close();
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }

    return set;
  }

  private DirContext connectLDAP(String url) throws NamingException {

    Properties props = new Properties();
    // Uses the JDK's LDAP provider with anonymous binding, and referrals returned by the server
    // are ignored.
    props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // A batch size of 0 makes the provider block until all search results have been read.
    props.setProperty(Context.BATCHSIZE, "0");
    props.setProperty(Context.PROVIDER_URL, url);
    props.setProperty(Context.URL_PKG_PREFIXES, "com.sun.jndi.url");
    props.setProperty(Context.REFERRAL, "ignore");
    props.setProperty(Context.SECURITY_AUTHENTICATION, "none");

    // The JNDI LDAP provider reads these timeouts from the environment the context is built with.
    props.setProperty("com.sun.jndi.ldap.connect.timeout", Integer.toString(networkParameters.getConnectionTimeout()));
    // The provider takes both values as milliseconds.
    props.setProperty("com.sun.jndi.ldap.read.timeout", Integer.toString(networkParameters.getReadTimeout()));

    return (new InitialDirContext(props));
  }
}

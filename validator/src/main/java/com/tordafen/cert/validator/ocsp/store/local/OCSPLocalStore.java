/*
 * Keeps OCSP responses as files named by the upper-case hex of a digest of their encoding, plus an
 * in-memory index keyed by that same identifier. getInstance yields one store per absolute base
 * directory, creating the directory if needed, and construction fills the index from the existing
 * ".ocsp" files. Adding, removing and clearing update both files and index inside synchronized
 * methods. Index entries are OCSPRespFile objects that parse their response lazily. New responses
 * are digested with SHA-1, while loaded files may also carry SHA-256 digests, told apart by
 * length.
 */
package com.tordafen.cert.validator.ocsp.store.local;

import com.tordafen.cert.validator.ocsp.store.OCSPRespInfo;
import com.tordafen.cert.validator.ocsp.store.OCSPRespSelector;
import com.tordafen.cert.validator.ocsp.store.OCSPStore;
import com.tordafen.cert.validator.ocsp.store.OCSPStoreException;
import com.tordafen.commons.algorithm.SecurityServiceFactory;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.FileUtilities;
import com.tordafen.fileutils.SpecialFolders;
import com.tordafen.fileutils.codecs.BinaryCodecs;
import com.tordafen.fileutils.directory.ListingUtilities;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPLocalStore implements OCSPStore {
  private static final LPLogger logger = LPLogger.getLogger(OCSPLocalStore.class);

  private static final String OCSP_EXTENSION = ".ocsp";

  private static final String DIGEST_ALG_NAME = "SHA-1";

  private static final String DIGEST_ALG_OID = "1.3.14.3.2.26";

  /**
   * Static map with no removal, so each store stays registered for its directory once created.
   */
  private static final Map<File, OCSPLocalStore> instances = new ConcurrentHashMap<File, OCSPLocalStore>();

  private File baseDirectory;
  /**
   * Initial 100 MiB (104857600 bytes), which the constructor always replaces.
   */
  private long maxSizePermitted = 1024L * 1024L * 100L;
  /**
   * Index from identifier to response info; its keys equal the file name stems.
   */
  private Map<String, OCSPRespInfo> ocspResponses = new ConcurrentHashMap<String, OCSPRespInfo>();

  /**
   * For an already loaded directory the existing store is returned and this call's
   * maxSizePermitted is ignored.
   */
  public static synchronized OCSPLocalStore getInstance(File baseDirectory, long maxSizePermitted)
      throws OCSPStoreException {
    File absoluteRealBaseDirectory = ensureBaseDirectoryExistsAsAbsolutePath(baseDirectory);

    logger.debug("Try to load an OCSP local store with directory \"" + absoluteRealBaseDirectory + "\"");

    OCSPLocalStore ocspStore = instances.get(absoluteRealBaseDirectory);

    if (ocspStore == null) {
      ocspStore = new OCSPLocalStore(absoluteRealBaseDirectory, maxSizePermitted);

      instances.put(absoluteRealBaseDirectory, ocspStore);

      logger.debug("The OCSP local store has been loaded with success");
    }
    else {
      logger.debug("The OCSP local store is already loaded");
    }

    return ocspStore;
  }

  private static File ensureBaseDirectoryExistsAsAbsolutePath(File baseDirectory) throws OCSPStoreException {
    File realBaseDirectory = baseDirectory;

    // A null directory falls back to an "ocsp" folder located through SpecialFolders.
    if (realBaseDirectory == null) {
      realBaseDirectory = SpecialFolders.locateUserHomeLPSubDirectory("ocsp");
    }

    File absoluteRealBaseDirectory = realBaseDirectory.getAbsoluteFile();

    // A plain file at the path is deleted and replaced by a directory; if the delete fails, the
    // check below finds no directory, mkdirs fails and an exception is thrown.
    if (absoluteRealBaseDirectory.isFile() && absoluteRealBaseDirectory.delete()) {
      if (!absoluteRealBaseDirectory.mkdirs()) {
        throw new OCSPStoreException("Cannot create the base directory \"" + absoluteRealBaseDirectory + "\"");
      }
    }

    if (!absoluteRealBaseDirectory.isDirectory()) {
      if (!absoluteRealBaseDirectory.mkdirs()) {
        throw new OCSPStoreException("Cannot create the base directory \"" + absoluteRealBaseDirectory + "\"");
      }
    }

    return absoluteRealBaseDirectory;
  }

  private OCSPLocalStore(File baseDirectory, long maxSizePermitted) {
    this.baseDirectory = baseDirectory;
    this.maxSizePermitted = maxSizePermitted;

    load();
  }

  private void load() {
    // A file that cannot become an entry, such as one with an unsupported digest length, is logged
    // and skipped; response content is not read here.
    File[] ocspFiles = ListingUtilities.listFiles(baseDirectory, OCSPFileNameFilter.INSTANCE);

    for (int i = 0; i < ocspFiles.length; ++i) {
      File ocspFile = ocspFiles[i];

      try {
        OCSPRespInfo ocspRespFile = loadOCSPRespInfo(ocspFile);

        ocspResponses.put(ocspRespFile.getIdentifier(), ocspRespFile);
      } catch (Exception exception) {
        logger.warn("Cannot load OCSP response from the file " + ocspFile.getAbsolutePath(), exception);
      }
    }
  }

  private OCSPRespInfo loadOCSPRespInfo(File file) throws NoSuchAlgorithmException {
    String filename = file.getName();
    // The name minus ".ocsp" is the hex digest: 40 hex characters give 20 bytes and SHA-1, 64 give
    // 32 bytes and SHA-256, other lengths are rejected.
    String hexDigestValue = filename.substring(0, filename.length() - OCSP_EXTENSION.length());
    byte[] digestValue = BinaryCodecs.HEX.decode(hexDigestValue);

    String digestAlgOID;

    // The digest algorithm is deduced from the digest length (SHA-1 or SHA-256)
    if (digestValue.length == 20) {
      digestAlgOID = DIGEST_ALG_OID;
    }
    else if (digestValue.length == 32) {
      digestAlgOID = "2.16.840.1.101.3.4.2.1";
    }
    else {
      throw new NoSuchAlgorithmException("Digest value with " + digestValue.length + " bytes is not supported");
    }

    return new OCSPRespFile(digestAlgOID, digestValue, file);
  }

  public File getBaseDirectory() {
    return baseDirectory;
  }

  public long getMaxSizePermitted() {
    return maxSizePermitted;
  }

  /**
   * Null is returned both for a null response and for one already stored.
   */
  public synchronized OCSPRespInfo addResponse(OCSPResp ocspResp) throws OCSPStoreException {
    if (ocspResp == null) {
      return null;
    }

    logger.debug("Trying to add a new OCSP response to the store");

    OCSPRespFile ocspRespFile;

    try {
      byte[] encodedOCSPResponse = ocspResp.getEncoded();

      MessageDigest messageDigest = SecurityServiceFactory.createMessageDigest(DIGEST_ALG_NAME);
      byte[] digestValue = messageDigest.digest(encodedOCSPResponse);

      File file = new File(baseDirectory, generateResponseIdentifier(digestValue) + OCSP_EXTENSION);

      // Duplicates are detected by file existence alone, which works because the file name derives
      // from the content digest.
      if (file.exists()) {
        logger.debug("The response seems to be already contained in the store");

        return null;
      }

      // The file is written before the index entry is added, so a write failure leaves the index
      // unchanged.
      FileUtilities.writeCompleteFile(file, encodedOCSPResponse);

      ocspRespFile = new OCSPRespFile(DIGEST_ALG_OID, digestValue, file, ocspResp);

      ocspResponses.put(ocspRespFile.getIdentifier(), ocspRespFile);
    } catch (Exception exception) {
      throw new OCSPStoreException("Cannot create the OCSP response file", exception);
    }

    logger.debug("OCSP response added successfully to the store: " + ocspRespFile.getFile().getAbsolutePath());

    return ocspRespFile;
  }

  public synchronized int clear() throws OCSPStoreException {
    // Every regular file in the base directory is deleted, not only ".ocsp" ones; the count
    // returned is the index size taken before clearing, not the number of files deleted.
    File[] files = ListingUtilities.listFiles(baseDirectory);

    int count = ocspResponses.size();

    for (int i = 0; i < files.length; i++) {
      File file = files[i];

      if (file.isDirectory()) {
        continue;
      }

      tryToDeleteOCSPResponseFile(file);
    }

    ocspResponses.clear();

    logger.debug("OCSP store cleared with success (" + count + " response(s) deleted)");

    return count;
  }

  public synchronized Collection<OCSPRespInfo> getResponses(OCSPRespSelector selector) throws OCSPStoreException {
    logger.debug("Trying to get OCSP responses from the OCSP store: " + baseDirectory.getAbsolutePath());

    Collection<OCSPRespInfo> values = ocspResponses.values();
    Collection<OCSPRespInfo> results;

    if (selector == null) {
      // Results are always a new collection, so callers may remove responses from the store while
      // holding them.
      results = new ArrayList<OCSPRespInfo>(values);
    }
    else {
      results = new LinkedList<OCSPRespInfo>();

      for (OCSPRespInfo ocspRespInfo : values) {
        if (selector.match(ocspRespInfo)) {
          results.add(ocspRespInfo);
        }
      }
    }

    logger.debug(results.size() + " OCSP response(s) found");

    return results;
  }

  public synchronized boolean removeResponse(OCSPRespInfo response) throws OCSPStoreException {
    if (response == null) {
      return false;
    }

    logger.debug("Trying to remove an OCSP response from the store");

    try {
      // The path is rebuilt from the identifier. An entry whose file is already gone is still
      // removed from the index below.
      File file = new File(baseDirectory, response.getIdentifier() + OCSP_EXTENSION);

      if (!file.exists()) {
        logger.debug("The response file is not contained in the store");
      }
      else {
        // A failed file deletion is only logged; the index entry is still removed below.
        tryToDeleteOCSPResponseFile(file);
      }
    } catch (Exception exception) {
      throw new OCSPStoreException("Cannot remove the OCSP response", exception);
    }

    // The result reflects the index alone: true whenever the identifier was indexed, even if the
    // file could not be deleted.
    OCSPRespInfo removed = ocspResponses.remove(response.getIdentifier());

    if (removed != null) {
      logger.debug("OCSP response removed from the store with success");

      return true;
    }
    else {
      logger.debug("The response is not contained in the store");

      return false;
    }
  }

  /**
   * Logs and swallows any deletion error, so clear and removeResponse continue with the remaining
   * work.
   */
  private void tryToDeleteOCSPResponseFile(File file) {
    try {
      Files.delete(file.toPath());

      logger.warn("Successfully deleted the OCSP response: " + file.getAbsolutePath());
    } catch (Exception exception) {
      logger.warn(exception.getMessage(), exception);
      logger.warn("Cannot delete the OCSP response: " + file.getAbsolutePath());
    }
  }

  public synchronized int size() throws OCSPStoreException {
    return ocspResponses.size();
  }

  /**
   * Must match OCSPRespFile's identifier form so that file names and index keys agree.
   */
  private String generateResponseIdentifier(byte[] digestValue) {
    return BinaryCodecs.HEX.encode(digestValue).toUpperCase();
  }
}

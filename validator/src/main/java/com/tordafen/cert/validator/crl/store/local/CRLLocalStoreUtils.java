/*
 * Fetches certificate revocation lists through a list of fetchers, stores each one under a random
 * file name in the store's base or archive directory, and fills or refreshes the CRLInfoType
 * record that describes it. createCRLInfo and updateCRLInfo walk the distribution point URIs and
 * pick fetchers by canProcessURI. They pass a fetched X509CRL to doCreateCRLInfo or
 * doUpdateCRLInfo, which enforce the size limit, write the file through writeCRLFile and
 * generateCRLFile, and copy the CRL's dates, number and issuing distribution point data into the
 * record. The URI that succeeded moves to the front of the list, so later updates try it first.
 */
package com.tordafen.cert.validator.crl.store.local;

import com.tordafen.cert.validator.crl.CRLUtils;
import com.tordafen.cert.validator.crl.ReasonsMask;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcher;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherException;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherParameters;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherResult;
import com.tordafen.cert.validator.crl.store.CRLStoreException;
import com.tordafen.cert.validator.crl.store.local.jaxb.CRLDistributionPointType;
import com.tordafen.cert.validator.crl.store.local.jaxb.CRLInfoType;
import com.tordafen.cert.validator.crl.store.local.jaxb.ObjectFactory;
import com.tordafen.cert.validator.utils.ASN1Utils;
import com.tordafen.cert.validator.utils.FileUtils;
import com.tordafen.commons.algorithm.LP7AlgoUtils;
import com.tordafen.commons.algorithm.SecurityServiceFactory;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.FileUtilities;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.SizeLimitExceededException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

class CRLLocalStoreUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CRLLocalStoreUtils() {
    }

    private static final LPLogger logger = LPLogger.getLogger(CRLLocalStoreUtils.class);

    /**
     * Tries each URI in order and, within a URI, each fetcher whose canProcessURI accepts it. A
     * URI that fails, including a failure while storing the file, is recorded and the next URI is
     * tried. The first success returns a new record whose URI list starts with the successful URI.
     */
    protected static CRLInfoType createCRLInfo(CRLLocalStoreParameters storeParameters, boolean isArchived, ReasonsMask reasons, List<String> uriList, List<CRLFetcher> crlFetcherList) throws CRLStoreException {

        logger.debug("Trying to create a new CRLInfo...");

        CRLStoreException lastException = null;
        for (String uri : uriList) {

            logger.debug("Trying to get CRL from URI " + uri + "...");

            try {

                CRLFetcherResult result = null;
                Exception crlFetcherException = null;

                // get CRL from CRL fetchers
                for (CRLFetcher crlFetcher : crlFetcherList) {
                    if (crlFetcher.canProcessURI(uri)) {

                        logger.debug("Trying to get CRL with " + crlFetcher.getClass().getName() + "...");

                        try {
                            // create CRL fetcher parameters
                            CRLFetcherParameters params = new CRLFetcherParameters(uri);
                            params.setDigestAlgorithmOID(storeParameters.getDigestAlgorithmOID());
                            params.setProvider("BC");
                            // A new record has no stored date, so the fetcher gets none to compare
                            // against.
                            params.setLastModified(null);

                            // get the CRL
                            result = crlFetcher.getCRL(params);
                            // The loop stops at the first fetcher that returns, even if it returns
                            // null, which then fails this URI at the null check below. A fetcher
                            // that throws lets the next matching one try, and only the last
                            // exception is kept as the cause.
                            break;

                        } catch (Exception e) {
                            logger.warn("Getting CRL from " + uri + " failed with " + crlFetcher.getClass().getName() + " fetcher", e);
                            crlFetcherException = e;
                        }
                    }
                }

                // Reached when no fetcher matched the URI, every matching fetcher threw, or the
                // fetcher returned null. The exception is caught below and the next URI is tried.
                if (result == null) {
                    throw new CRLStoreException("No CRL fetcher can get the CRL from " + uri, crlFetcherException);
                }

                // it's necessary to change the distribution point order, into the distribution point list, because the URI priority
                List<String> distributionPointURIs = CRLUtils.sortDistributionPointURIs(uriList);
                String distributionPointURI = distributionPointURIs.get(0);
                // Moves the successful URI to the front and the previous first entry to second
                // place, keeping the rest in sorted order. Sorted [A, B, C] with C succeeding
                // becomes [A, B], then [C, B], then [C, A, B].
                if (!distributionPointURI.equals(uri)) {

                    distributionPointURIs.remove(uri);
                    distributionPointURIs.set(0, uri);
                    distributionPointURIs.add(1, distributionPointURI);
                }

                // The reasons from the mask may be replaced by the CRL's own issuing distribution
                // point. A size-limit or I/O failure here is wrapped below, and the next URI is
                // tried.
                return doCreateCRLInfo(storeParameters, isArchived, reasons.getReasons(), distributionPointURIs, result.getCRL(), result.getLastModified(), result.getDigestAlgorithmOID(), result.getDigestValue());

            } catch (CRLStoreException e) {
                lastException = e;

            } catch (Exception e) {
                lastException = new CRLStoreException("Error when creating the CRL file for " + uri, e);
            }
        }

        // Every URI that fails sets lastException, including one no fetcher can process, so it
        // stays null only when uriList is empty.
        if (lastException != null) {
            throw new CRLStoreException("Getting CRL failed with all fetchers", lastException);

        } else {
            throw new CRLStoreException("No CRL fetcher can get the CRL");
        }
    }

    /**
     * Decides whether the stored CRL must be replaced, may be refreshed, or is left alone because
     * it was checked too recently, then walks the record's URIs with the first matching fetcher
     * for each. Returns false only on the check-interval early exit. Once any fetcher is tried,
     * lastChecked has changed and the result is true, whether or not a new CRL was stored. Throws
     * when no URI has a fetcher or when anything other than a CRLFetcherException fails.
     */
    protected static boolean updateCRLInfo(CRLLocalStoreParameters storeParameters, CRLInfoType crlInfo, List<CRLFetcher> crlFetcherList) throws CRLStoreException {

        logger.debug("Trying to update an existing CRLInfo...");

        boolean isUpdateRequired = false;

        // check the CRL locally
        File crlFile = new File(crlInfo.getFilePath());
        // A missing file forces a full download even if the stored dates are still valid.
        if (!crlFile.exists()) {
            logger.debug("Updating CRL is required because the local CRL file \"" + crlFile.getAbsolutePath() + "\" does not exist");
            isUpdateRequired = true;

        } else {
            long currentTime = System.currentTimeMillis();
            Date nextUpdate = crlInfo.getNextUpdate();
            // A null nextUpdate never counts as outdated here.
            if (nextUpdate != null && currentTime > nextUpdate.getTime()) {
                logger.debug("Updating CRL is required because the local CRL is outdated");
                isUpdateRequired = true;

            } else {

                // prevent to many CRL check
                Date lastChecked = crlInfo.getDistributionPoint().getLastChecked();
                // Example: with the default 60000 ms interval and a last check 30 seconds ago,
                // this returns false without contacting any URI. The interval is not applied when
                // the CRL file is missing or outdated.
                if (lastChecked != null && (currentTime - lastChecked.getTime()) < storeParameters.getCheckInterval()) {
                    logger.debug("CRL has not been updated because the check interval (" + storeParameters.getCheckInterval() / 1000 + " seconds) is not elasped");
                    return false;
                }
            }
        }

        boolean uriProcessed = false;
        boolean updated = false;

        // check the distant URI to determine if the CRL must be downloaded
        List<String> distributionPointURIs = crlInfo.getDistributionPointURIs();
        // The index is kept so the successful URI can be moved to the front below.
        for (int index = 0; index < distributionPointURIs.size(); index++) {
            String uri = distributionPointURIs.get(index);
            logger.debug("Trying to get CRL from URI: " + uri);

            // get the appropriate CRL fetcher
            CRLFetcher crlFetcher = null;
            for (CRLFetcher currentCRLFetcher : crlFetcherList) {
                // Only the first fetcher that accepts the URI is used. Unlike createCRLInfo, other
                // fetchers for the same URI are not tried.
                if (currentCRLFetcher.canProcessURI(uri)) {
                    crlFetcher = currentCRLFetcher;
                    break;
                }
            }

            if (crlFetcher != null) {
                uriProcessed = true;

                // create CRL fetcher parameters
                CRLFetcherParameters params = new CRLFetcherParameters(uri);
                params.setDigestAlgorithmOID(storeParameters.getDigestAlgorithmOID());
                params.setProvider("BC");
                // A forced update passes null; otherwise the fetcher receives the stored
                // last-modified date, the same one isUpdateRequired compares against.
                if (isUpdateRequired) {
                    // the old CRL must be replaced
                    params.setLastModified(null);

                } else {
                    // the old CRL can be updated only if the file has been changed
                    params.setLastModified(crlInfo.getDistributionPoint().getLastModified());
                }

                // change the last checked date before updating
                crlInfo.getDistributionPoint().setLastChecked(new Date());
                // Set before the fetch, so even a failed attempt records the check time, and the
                // next call within the interval returns early.
                updated = true;

                try {

                    // A forced update skips the cheaper last-modified or next-update check.
                    // Otherwise a false answer ends the walk with true, since lastChecked has
                    // already changed.
                    if (!isUpdateRequired && !isUpdateRequired(uri, crlFetcher, crlInfo)) {

                        logger.debug("CRL updating is not required");
                        return true;
                    }

                    /** download the CRL **/
                    CRLFetcherResult result = crlFetcher.getCRL(params);
                    // A null result is treated as nothing new to store.
                    if (result == null) {
                        logger.debug("CRL updating is not required");
                        return true;
                    }

                    /** parse and check the CRL ! **/
                    X509CRL newCRL = result.getCRL();

                    // we check the "this update" date of the new CRL to prevents we get an obsolete CRL
                    if (newCRL.getThisUpdate().before(crlInfo.getThisUpdate())) {
                        // A thisUpdate older than the stored one keeps the local CRL; an equal
                        // date still replaces it.
                        logger.debug("CRL updating is not required: the local CRL is most recent than the downloaded CRL");
                        return true;
                    }

                    // it's necessary to change the distribution point order, into the distribution point list, because the URI priority
                    if (index > 0) {
                        // Example at index 2 of [A, B, C]: set gives [C, B, C], removing index 2
                        // gives [C, B], and inserting A at 1 gives [C, A, B]. The order matters
                        // because remove relies on the original index.
                        String distributionPointURI = distributionPointURIs.get(0);
                        distributionPointURIs.set(0, uri);
                        distributionPointURIs.remove(index);
                        distributionPointURIs.add(1, distributionPointURI);
                    }

                    // Writes the new file, updates the record and deletes the old file. A
                    // size-limit or I/O failure is rethrown below as CRLStoreException and stops
                    // the walk.
                    doUpdateCRLInfo(storeParameters, newCRL, crlInfo, result.getLastModified(), result.getDigestAlgorithmOID(), result.getDigestValue());
                    return true;

                } catch (CRLFetcherException e) {
                    // A fetcher failure, including one from isUpdateRequired, only moves on to the
                    // next URI.
                    logger.warn("Updating CRL failed with " + crlFetcher.getClass().getName() + " fetcher", e);

                } catch (Exception e) {
                    throw new CRLStoreException("Error when updating the CRL file: " + e.getMessage(), e);
                }

            } else {
                logger.warn("No CRL fetcher found to process the URI");
            }
        }

        // no update has been done because of a bad URI
        if (!uriProcessed) {
            // Thrown only when no URI had a matching fetcher; lastChecked is then left untouched.
            throw new CRLStoreException("No fetcher can process an URI of the distribution points");
        }

        logger.debug("CRL has not been updated because it was not necessary");
        // Reached only after every tried fetcher failed with CRLFetcherException. updated is then
        // true, so the caller sees a changed lastChecked while the old CRL stays in place.
        return updated;
    }

    /**
     * Builds a new record: enforces the size limit, writes the file, copies issuer, CRL number,
     * dates and encoded size from the CRL, and creates a distribution point. The distribution
     * point gets the given URIs, the given last-modified date and the current time as lastChecked.
     */
    protected static CRLInfoType doCreateCRLInfo(CRLLocalStoreParameters storeParameters, boolean isArchived, int reasons, List<String> uriList, X509CRL crl, Date lastModified, String digestAlgOID, byte[] digestValue) throws SizeLimitExceededException, IOException, GeneralSecurityException {

        // create the CRL file directory, if not exists
        storeParameters.getBaseDirectory().mkdirs();

        // check the size limit
        byte[] encodedCRL = crl.getEncoded();
        long maxSizePermitted = storeParameters.getMaxSizePermitted();
        // A limit of 0 or less disables the check. Example: a 52428800 limit, a 52000000-byte
        // directory and a 500000-byte CRL sum to 52500000, which exceeds the limit and throws
        // before anything is written.
        if (maxSizePermitted > 0) {
            long directorySize = FileUtils.sizeOfDirectory(storeParameters.getBaseDirectory());
            if (directorySize + encodedCRL.length > maxSizePermitted) {
                logger.error("Cannot add CRL: Size limit of the CRL store exceeded");
                throw new SizeLimitExceededException("Size limit of the CRL store exceeded");
            }
        }

        // write the CRL into its file
        CRLInfoType crlInfo = new ObjectFactory().createCRLInfoType();
        // Also sets the record's file path and digest fields.
        writeCRLFile(storeParameters, crlInfo, isArchived, encodedCRL, digestAlgOID, digestValue);
        logger.debug("CRL file wrote with success to " + crlInfo.getFilePath());

        // set the crl info
        crlInfo.setIssuer(crl.getIssuerX500Principal().getName());
        crlInfo.setNumber(ASN1Utils.getCRLNumber(crl));
        crlInfo.setThisUpdate(crl.getThisUpdate());
        crlInfo.setNextUpdate(crl.getNextUpdate());
        crlInfo.setSize((long) encodedCRL.length);
        crlInfo.setArchived(isArchived);

        // create the distribution point
        CRLDistributionPointType distPoint = new ObjectFactory().createCRLDistributionPointType();
        distPoint.setURIs(uriList);
        distPoint.setLastModified(lastModified);
        distPoint.setLastChecked(new Date());

        // set the reasons
        int realReasons = reasons;
        IssuingDistributionPoint idp = ASN1Utils.getIssuingDistributionPoint(crl);
        // The CRL's issuing distribution point overrides the caller's mask: no onlySomeReasons
        // means all reasons, otherwise its bits are used. Without the extension, the caller's mask
        // is kept.
        if (idp != null) {
            if (idp.getOnlySomeReasons() == null) {
                realReasons = ReasonsMask.allReasons.getReasons();

            } else {
                realReasons = idp.getOnlySomeReasons().intValue();
            }
        }
        distPoint.setReasons(realReasons);
        crlInfo.setDistributionPoint(distPoint);

        return crlInfo;
    }

    /**
     * Replaces the stored CRL in an existing record. The new encoding goes to a fresh random file,
     * and the record takes the new CRL, number, dates, size, last-modified date and a new
     * lastChecked. URIs named in the CRL are merged in, and the old file is deleted last, so a
     * failure before that leaves it on disk.
     */
    protected static void doUpdateCRLInfo(CRLLocalStoreParameters storeParameters, X509CRL newCRL, CRLInfoType crlInfo, Date lastModified, String digestAlgOID, byte[] digestValue) throws GeneralSecurityException, SizeLimitExceededException, IOException {

        // create the CRL file directory, if not exists
        storeParameters.getBaseDirectory().mkdirs();

        byte[] encodedCRL = newCRL.getEncoded();
        // Captured before writeCRLFile replaces the record's file path, because it names the file
        // to delete at the end.
        File crlFile = new File(crlInfo.getFilePath());

        // check the size limit
        long maxSizePermitted = storeParameters.getMaxSizePermitted();
        if (maxSizePermitted > 0) {
            long oldCRLSize = 0;
            // The old file's size is subtracted only when it sits directly in the base directory,
            // not when it is archived. Example: directory 52000000, old 400000 and new 500000 give
            // 52100000, within the default 52428800 limit.
            if (storeParameters.getBaseDirectory().equals(crlFile.getParentFile())) {
                oldCRLSize = crlFile.length();
            }
            long newCRLSize = encodedCRL.length;
            long directorySize = FileUtils.sizeOfDirectory(storeParameters.getBaseDirectory());
            if (directorySize + newCRLSize - oldCRLSize > maxSizePermitted) {
                logger.error("Cannot update CRL: Size limit of the CRL store exceeded");
                throw new SizeLimitExceededException("Size limit of the CRL store exceeded");
            }
        }

        // write the CRL into its file
        writeCRLFile(storeParameters, crlInfo, crlInfo.isArchived(), encodedCRL, digestAlgOID, digestValue);
        logger.debug("CRL file wrote with success to " + crlInfo.getFilePath());

        crlInfo.setCRL(newCRL);
        crlInfo.setNumber(ASN1Utils.getCRLNumber(newCRL));
        crlInfo.setThisUpdate(newCRL.getThisUpdate());
        crlInfo.setNextUpdate(newCRL.getNextUpdate());
        crlInfo.setSize((long) encodedCRL.length);

        crlInfo.getDistributionPoint().setLastModified(lastModified);
        crlInfo.getDistributionPoint().setLastChecked(new Date());

        // add new uri, if needed
        IssuingDistributionPoint idp = ASN1Utils.getIssuingDistributionPoint(newCRL);
        if (idp != null) {
            DistributionPointName dpName = idp.getDistributionPoint();
            if (dpName != null && dpName.getType() == DistributionPointName.FULL_NAME) {

                ASN1Encodable name = dpName.getName();
                if (name != null) {
                    GeneralName[] genNames = GeneralNames.getInstance(name).getNames();
                    List<String> uriList = new ArrayList<>();
                    for (int index = 0; index < genNames.length; index++) {
                        GeneralName genName = genNames[index];
                        if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String uri = ASN1IA5String.getInstance(genName.getName()).getString();
                            uriList.add(uri);

                        } else if (genName.getTagNo() == GeneralName.dNSName) {
                            String dnsName = ASN1IA5String.getInstance(genName.getName()).getString();
                            String uri = "ldap://" + dnsName;
                            uriList.add(uri);
                        }
                    }

                    // add URI into CRLInfo
                    addURItoCRLInfo(crlInfo, uriList);
                }
            }
        }

        // delete the old CRL file
        tryToDeleteCRLFile(crlFile);
    }

    /**
     * Deletion failures are logged, not thrown, so an update still succeeds with the old file left
     * on disk. Files.delete also throws when the file is already gone, as after an update forced
     * by a missing file, which then only logs a warning.
     */
    private static void tryToDeleteCRLFile(File crlFile) {
        try {
            Files.delete(crlFile.toPath());

            logger.debug("Old CRL file deleted with success: " + crlFile.getAbsolutePath());

        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            logger.warn("Failed to delete the old CRL file: " + crlFile.getAbsolutePath());
        }
    }

    /**
     * With last-modified support, returns false only when the remote date is strictly older than
     * the stored one; a missing stored date counts as 0. Example: stored 1000 and remote 1000 give
     * true. Without that support, returns false only while a stored nextUpdate lies in the future.
     */
    protected static boolean isUpdateRequired(String uri, CRLFetcher crlFetcher, CRLInfoType crlInfo) throws CRLFetcherException {

        if (crlFetcher.canProcessLastModified(uri)) {

            // we check the last modification date of the local CRL file
            long lastModified = 0;
            Date lastModifiedDate = crlInfo.getDistributionPoint().getLastModified();
            if (lastModifiedDate != null) {
                lastModified = lastModifiedDate.getTime();
            }

            long newLastModified = crlFetcher.getLastModified(uri);
            if (newLastModified < lastModified) {
                return false;
            }

        } else {
            // we check the "next update" date of the local CRL file
            Date nextUpdate = crlInfo.getNextUpdate();
            if (nextUpdate != null && nextUpdate.getTime() > System.currentTimeMillis()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a new empty file first, then computes a digest only when an OID is given and no
     * digest was supplied. It then writes the bytes and records OID, digest and absolute path.
     * With a null OID and no digest, both recorded values are null.
     */
    protected static File writeCRLFile(CRLLocalStoreParameters storeParameters, CRLInfoType crlInfo, boolean isArchived, byte[] encodedCRL, String digestAlgOID, byte[] digestValue)
            throws IOException, GeneralSecurityException {

        // generate the crl file
        File crlFile = generateCRLFile(storeParameters, isArchived);

        // compute the digest value...
        byte[] realDigestValue = digestValue;
        if (digestAlgOID != null && realDigestValue == null) {

            logger.debug("Digest the CRL with \"" + digestAlgOID + "\" algorithm");

            // get the algorithm name
            String digestAlgName = LP7AlgoUtils.getAlgorithmNameFromOID(digestAlgOID);
            // An OID that LP7AlgoUtils cannot map fails with NoSuchAlgorithmException.
            if (digestAlgName == null) {
                throw new NoSuchAlgorithmException("Digest algorithm OID " + digestAlgOID + " not supported");
            }
            MessageDigest messageDigest = SecurityServiceFactory.createMessageDigest(digestAlgName);
            realDigestValue = messageDigest.digest(encodedCRL);
        }

        // write the CRL to the file
        FileUtilities.writeCompleteFile(crlFile, encodedCRL);

        crlInfo.setDigestAlgorithmOID(digestAlgOID);
        crlInfo.setDigestValue(realDigestValue);
        crlInfo.setFilePath(crlFile.getAbsolutePath());

        return crlFile;
    }

    /**
     * Picks the archive or base directory and loops until createNewFile succeeds, which happens
     * only for a free name, so an existing CRL file is never reused. The name is 8 random bytes
     * encoded with BinaryCodecs.HEX, upper-cased, plus .crl.
     */
    protected static File generateCRLFile(CRLLocalStoreParameters storeParameters, boolean isArchived) throws IOException {

        final File baseDirectory;
        if (isArchived) {
            baseDirectory = storeParameters.getArchiveDirectory();

        } else {
            baseDirectory = storeParameters.getBaseDirectory();
        }

        baseDirectory.mkdirs();

        // generate a new file, but we must ensure this file does not exist...
        byte[] buffer = new byte[8];
        SecureRandom random = new SecureRandom();
        File crlFile;
        do {
            random.nextBytes(buffer);
            String fileName = BinaryCodecs.HEX.encode(buffer).toUpperCase() + ".crl";
            crlFile = new File(baseDirectory, fileName);

        } while (!crlFile.createNewFile());

        return crlFile;
    }

    /**
     * Appends each non-null URI not yet in the record's list and logs the added ones one per line.
     * Only when something was added does it store the sorted merged list as the distribution
     * point's URIs. Example: existing [A, B] and input [B, C, null] add C and return true; a URI
     * repeated in the input is added once.
     */
    protected static boolean addURItoCRLInfo(CRLInfoType crlInfo, List<String> uriList) {

        List<String> mergedList = crlInfo.getDistributionPointURIs();
        StringBuilder sb = new StringBuilder();

        boolean updated = false;
        for (String uri : uriList) {
            if (uri != null && !mergedList.contains(uri)) {
                mergedList.add(uri);
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(uri);
                updated = true;
            }
        }

        if (updated) {
            logger.debug("Add new distribution point URI(s) to the CRLInfo:\n" + sb.toString());
            crlInfo.getDistributionPoint().setURIs(CRLUtils.sortDistributionPointURIs(mergedList));
        }
        return updated;
    }
}

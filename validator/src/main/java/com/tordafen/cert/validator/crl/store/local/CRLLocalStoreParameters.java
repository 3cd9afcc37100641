package com.tordafen.cert.validator.crl.store.local;

import com.tordafen.commons.algorithm.LP7MessageDigestAlgorithm;
import com.tordafen.fileutils.SpecialFolders;

import java.io.File;

/**
 * Holds the settings of the local CRL store. The directory getters resolve a default on their
 * first call and keep it, so a setter called afterwards replaces that default.
 */
public class CRLLocalStoreParameters {

    /**
     * Set the base directory of the local repository used to cache CRL.
     * <p>
     * If not set, the "crls" subdirectory of the user home directory is used by default.
     * </p>
     */
    private File baseDirectory;

    /**
     * Set the base directory of the local repository used to archive expired CRL.
     * <p>
     * If not set, the "archives" subdirectory of the directory given by the "setBaseDirectory" method is used by default.
     * </p>
     */
    private File archiveDirectory;
    
    /**
     * Set the maximum size permitted, in bytes, of the local repository used to cache CRL.
     * <p>
     * 0 or negative value means that there is no size limit.
     * </p>
     * <p>
     * Default: 50 MiB (52 428 800 bytes).
     * </p>
     */
    private long maxSizePermitted = (long) 50 * 1024 * 1024;

    /**
     * Set the CRL check interval delay, in milliseconds.
     * <p>
     * Default: 1 minute (60 000 ms).
     * </p>
     */
    private int checkInterval = 1000 * 60;

    /**
     * Set the Object Identifier of the digest algorithm (optionnal).
     * <p>
     * Default: SHA-1.
     * </p>
     */
    private String digestAlgorithmOID = LP7MessageDigestAlgorithm.SHA1.getAlgorithmOID();

    /**
     * Gets the base directory of the local repository used to cache CRL.
     *
     * @return the base directory
     */
    public File getBaseDirectory() {

        // The default is resolved and created only once. Later calls return the same File and do
        // not recreate the directory.
        if (baseDirectory == null) {

            baseDirectory = SpecialFolders.locateUserHomeLPSubDirectory("crls");
            // The result of mkdirs is not checked, so the path is returned even when the directory
            // could not be created.
            baseDirectory.mkdirs();
        }

        return baseDirectory;
    }

    /**
     * Set the base directory of the local repository used to cache CRL.
     * <p>
     * If not set, the "crls" subdirectory of the user home directory is used by default.
     * </p>
     *
     * @param cacheDirectory the base directory
     */
    public void setBaseDirectory(File cacheDirectory) {
        // Passing null makes the next getBaseDirectory call fall back to the default "crls"
        // directory.
        baseDirectory = cacheDirectory;
    }

    /**
     * Gets the base directory of the local repository used to archive expired CRL.
     *
     * @return the archive directory
     */
    public File getArchiveDirectory() {

        if (archiveDirectory == null) {

            // The default is derived from the base directory at the first call only. Changing the
            // base directory afterwards does not move an archive directory that was already
            // resolved.
            archiveDirectory = new File(getBaseDirectory(), "archives");
            archiveDirectory.mkdirs();
        }

        return archiveDirectory;
    }

    /**
     * Set the base directory of the local repository used to archive expired CRL.
     * <p>
     * If not set, the "archives" subdirectory of the directory given by the "setBaseDirectory" method is used by default.
     * </p>
     *
     * @param archiveDirectory the archive directory
     */
    public void setArchiveDirectory(File archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }
    
    /**
     * Gets the maximum size permitted, in bytes, of the local repository used to cache CRL.
     * <p>
     * 0 or negative value means that there is no size limit.
     * </p>
     *
     * @return the maximum size permitted, in bytes
     */
    public long getMaxSizePermitted() {
        return maxSizePermitted;
    }
    
    /**
     * Set the maximum size permitted, in bytes, of the local repository used to cache CRL.
     * <p>
     * 0 or negative value means that there is no size limit.
     * </p>
     * <p>
     * Default: 50 MiB (52 428 800 bytes).
     * </p>
     *
     * @param maxSizePermitted the maximum size permitted, in bytes
     */
    public void setMaxSizePermitted(long maxSizePermitted) {
        // A value of 0 or less skips the size check in doCreateCRLInfo and doUpdateCRLInfo.
        this.maxSizePermitted = maxSizePermitted;
    }

    /**
     * Gets the CRL check interval delay, in milliseconds.
     *
     * @return the check interval
     */
    public int getCheckInterval() {
        return checkInterval;
    }

    /**
     * Set the CRL check interval delay, in milliseconds.
     * <p>
     * Default: 1 minute (60 000 ms).
     * </p>
     *
     * @param checkInterval the check interval to set
     */
    public void setCheckInterval(int checkInterval) {
        // The elapsed time since the last check is compared against this value. A value of 0 or
        // less means an existing, current CRL is checked again on every call.
        this.checkInterval = checkInterval;
    }

    /**
     * Gets the Object Identifier of the digest algorithm (optionnal).
     *
     * @return the OID of the digest algorithm, or null if no digest required
     */
    public String getDigestAlgorithmOID() {
        return digestAlgorithmOID;
    }

    /**
     * Set the Object Identifier of the digest algorithm (optionnal).
     * <p>
     * Default: SHA-1.
     * </p>
     *
     * @param digestAlgorithmOID the OID of the digest algorithm to set, or null if no digest required
     */
    public void setDigestAlgorithmOID(String digestAlgorithmOID) {
        // With null, writeCRLFile computes no digest of its own.
        this.digestAlgorithmOID = digestAlgorithmOID;
    }
}

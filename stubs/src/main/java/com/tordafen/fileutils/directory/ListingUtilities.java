/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils.directory;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Directory listing helpers that never return null.
 */
public final class ListingUtilities {

    private ListingUtilities() {
    }

    /**
     * @param directory the directory
     * @return the files of the directory, empty if it cannot be listed
     */
    public static File[] listFiles(File directory) {
        File[] files = directory.listFiles();
        return (files == null) ? new File[0] : files;
    }

    /**
     * @param directory the directory
     * @param filter the filter of the file names
     * @return the accepted files of the directory, empty if it cannot be listed
     */
    public static File[] listFiles(File directory, FilenameFilter filter) {
        File[] files = directory.listFiles(filter);
        return (files == null) ? new File[0] : files;
    }
}

/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils;

import java.io.File;

/**
 * Locations of the library's folders.
 */
public final class SpecialFolders {

    /** Folder of the library under the user home. */
    private static final String USER_HOME_FOLDER = ".tordafen";

    private SpecialFolders() {
    }

    /**
     * Locates a sub-directory of the library's folder in the user home
     * (${user.home}/.tordafen/name), creating it if missing.
     *
     * @param name the name of the sub-directory
     * @return the sub-directory
     */
    public static File locateUserHomeLPSubDirectory(String name) {
        File directory = new File(new File(System.getProperty("user.home"), USER_HOME_FOLDER), name);
        directory.mkdirs();
        return directory;
    }
}

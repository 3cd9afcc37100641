/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * Deletes a file or an empty directory; a missing file is not an error.
     *
     * @param file the file
     * @throws IOException if the file exists and cannot be deleted
     */
    public static void delete(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    /**
     * @param file the file
     * @return the whole content of the file
     * @throws IOException if the file cannot be read
     */
    public static byte[] readCompleteFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Writes the data as the whole content of the file, which is created or truncated.
     *
     * @param file the file
     * @param data the content
     * @throws IOException if the file cannot be written
     */
    public static void writeCompleteFile(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }
}

/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils.directory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Directory helpers.
 */
public final class DirectoriesUtilities {

    private DirectoriesUtilities() {
    }

    /**
     * Computes the size of a directory.
     *
     * @param directory the directory
     * @return the number of bytes of all the regular files below the directory
     * @throws IOException if the directory cannot be walked
     */
    public static long length(File directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory.toPath())) {
            long total = 0;
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    total += Files.size(path);
                }
            }
            return total;
        }
    }
}

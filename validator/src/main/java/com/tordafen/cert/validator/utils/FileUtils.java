/*
 * Reports the size of a directory through DirectoriesUtilities. Any exception from that call is
 * wrapped in an IOException that keeps the original message and cause.
 */
package com.tordafen.cert.validator.utils;

import com.tordafen.fileutils.directory.DirectoriesUtilities;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	private FileUtils() {
	}

	public static long sizeOfDirectory(File directory) throws IOException {

		try {
			return DirectoriesUtilities.length(directory);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}

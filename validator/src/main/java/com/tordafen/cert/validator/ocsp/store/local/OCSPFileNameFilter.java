/*
 * Accepts file names ending in ".ocsp", case-sensitively; the filter holds no state, so the shared
 * INSTANCE can serve every listing.
 */
package com.tordafen.cert.validator.ocsp.store.local;

import java.io.File;
import java.io.FilenameFilter;

class OCSPFileNameFilter implements FilenameFilter {
  public static final FilenameFilter INSTANCE = new OCSPFileNameFilter();

  public OCSPFileNameFilter() {
  }

  public boolean accept(File directory, String name) {
    return name.endsWith(".ocsp");
  }
}

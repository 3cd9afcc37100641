package com.tordafen.cert.retriever;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The Class BundleHelper.
 */
public final class BundleHelper {

    /** The Constant BUNDLE_FILE_NAME. */
    private static final String BUNDLE_FILE_NAME = ".Internationalization";

    /**
     * Instantiates a new bundle helper.
     */
    private BundleHelper() {
    }

    /**
     * Gets the bundle.
     *
     * @param classObject
     *            the class object
     * @return the bundle
     */
    public static ResourceBundle getBundle(final Class<?> classObject) {
        return ResourceBundle.getBundle(classObject.getPackage().getName() + BUNDLE_FILE_NAME, Locale.getDefault(),
                classObject.getClassLoader());
    }

}

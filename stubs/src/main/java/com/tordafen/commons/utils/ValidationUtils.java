/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.utils;

import java.util.Collection;

/**
 * Validation helpers.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * @param collection the collection
     * @return true if the collection is null or empty
     */
    public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @param collection the collection
     * @return true if the collection is neither null nor empty
     */
    public static boolean isCollectionNotNullAndNotEmpty(Collection<?> collection) {
        return !isCollectionNullOrEmpty(collection);
    }
}

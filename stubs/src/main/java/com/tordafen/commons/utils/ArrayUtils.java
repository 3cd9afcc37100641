/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Collection and array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Joins the string forms of the elements of a collection.
     *
     * @param collection the elements
     * @param separator the text put between two elements
     * @return the joined text
     */
    public static String implode(Collection<?> collection, String separator) {
        return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}

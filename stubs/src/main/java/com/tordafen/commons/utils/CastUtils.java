/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checked casts: only the objects that are instances of the given class are kept.
 */
public final class CastUtils {

    private CastUtils() {
    }

    /**
     * @param object the object
     * @param clazz the wanted class
     * @return the object if it is an instance of the class, otherwise null
     */
    public static Object dynamicCast(Object object, Class<?> clazz) {
        return clazz.isInstance(object) ? object : null;
    }

    /**
     * @param collection the elements, may be null
     * @param clazz the wanted class
     * @return a new list of the elements that are instances of the class, in their order
     */
    public static <T> List<T> dynamicCastToList(Collection<?> collection, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (collection != null) {
            for (Object element : collection) {
                if (clazz.isInstance(element)) {
                    result.add(clazz.cast(element));
                }
            }
        }
        return result;
    }

    /**
     * @param collection the elements, may be null
     * @param clazz the wanted class
     * @return a new set of the elements that are instances of the class, in their order
     */
    public static <T> Set<T> dynamicCastToSet(Collection<?> collection, Class<T> clazz) {
        return new LinkedHashSet<>(dynamicCastToList(collection, clazz));
    }
}

/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.utils;

/**
 * Conversion helpers.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Converts a constant name to the enum constant.
     *
     * @param enumClass the enum class
     * @param name the constant name, may be null
     * @param defaultValue the value for a null or unknown name
     * @return the constant, or the default value
     */
    public static <E extends Enum<E>> E convertEnum(Class<E> enumClass, String name, E defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}

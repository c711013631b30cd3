/*
 * Null-tolerant string checks, plus thin wrappers over Apache Commons Lang StringUtils.
 */
package kd.bos.dataentity.utils;

/**
 * String helpers; the blank checks take any object and test its text.
 */
public class StringUtils {
    private StringUtils() {
    }

    /**
     * Works on any object: null is blank, and so is an object whose toString is empty or only
     * whitespace. The Integer 0 is not blank, because its text is "0".
     */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /**
     * Unlike isBlank, whitespace counts as content: " " is not empty, but it is blank.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Null-safe: two nulls are equal, and null never equals a string.
     */
    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }

    public static String replaceEach(String text, String[] searchList, String[] replacementList) {
        return org.apache.commons.lang3.StringUtils.replaceEach(text, searchList, replacementList);
    }

    public static boolean contains(String text, String search) {
        return org.apache.commons.lang3.StringUtils.contains(text, search);
    }
}

/*
 * Joins strings with a separator through TextUtils: {"a","b"} with ", " gives "a, b", and an empty
 * array gives an empty string.
 */
package util;

import android.text.TextUtils;

/**
 * String helpers.
 */
public class Strings {
    /**
     * Joins the parts with the separator between them.
     */
    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}

/*
 * Cuts text to at most length chars, e.g. "abcdef" with 3 gives "abc".
 */
package com.altero.pugpig.util;

public class StringUtils {

    public static String prefix(String text, int length) {
        return text.length() > length ? text.substring(0, length) : text;
    }
}

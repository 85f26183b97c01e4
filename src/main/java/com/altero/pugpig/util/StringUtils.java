package com.altero.pugpig.util;

public class StringUtils {

    /**
     * The first length characters of the text, or the whole text when it is shorter.
     */
    public static String prefix(String text, int length) {
        return text.length() > length ? text.substring(0, length) : text;
    }
}

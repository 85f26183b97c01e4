/*
 * Formats with String.format and writes to the Android log under the tag PugpigBolt, which tests
 * read back; e.g. d("a %s", 1) logs "a 1".
 */
package com.altero.pugpigbolt.util;

import android.util.Log;

public class Logger {

    public static final String TAG = "PugpigBolt";

    public void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}

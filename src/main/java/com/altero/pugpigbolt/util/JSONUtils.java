/*
 * Lenient JSON helpers that return an empty object or a default instead of throwing.
 */
package com.altero.pugpigbolt.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONObject parse(String json) {
        try {
            // Null or malformed text gives an empty object, so readers see every key as absent.
            return json != null ? new JSONObject(json) : new JSONObject();
        }
        catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String string(JSONObject object, String key) {
        return string(object, key, null);
    }

    public static String string(JSONObject object, String key, String defaultValue) {
        // isNull is true both for an absent key and for JSON null, and both give the default;
        // other values come back as strings, e.g. 5 becomes "5".
        return object != null && !object.isNull(key) ? object.optString(key) : defaultValue;
    }
}

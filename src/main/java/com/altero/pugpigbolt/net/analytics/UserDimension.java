package com.altero.pugpigbolt.net.analytics;

import java.util.Map;

/**
 * User dimensions are schema keys such as http://schema.pugpig.com/user/id.
 */
public class UserDimension {

    public static String stringValue(String key, Map<String, String> userInfo) {
        return userInfo.get(key);
    }

    public static String shortDimensionFor(String key) {
        return key.substring(key.lastIndexOf('/') + 1);
    }
}

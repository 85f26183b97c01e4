/*
 * Lets a provider take the user's info by dimension key, plus named lists.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsUserInfo {

    void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userLists);
}

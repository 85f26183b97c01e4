package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

/**
 * A provider that is told who the user is: values by schema key, such as http://schema.pugpig.com/user/id.
 */
public interface AnalyticsUserInfo {

    void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userLists);
}

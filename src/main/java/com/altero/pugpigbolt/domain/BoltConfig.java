/*
 * Reads config.json once into public fields: missing booleans become false, and missing or
 * JSON-null strings become null through JSONUtils.string.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, from the bundle's config.json. A provider's section is null when it is absent.
 */
public class BoltConfig {

    public static class EmptyConfig { }

    public static class OneSignalConfig {
        public final String appId;

        public OneSignalConfig(JSONObject json) {
            appId = JSONUtils.string(json, "appId");
        }
    }

    /**
     * Paths inside the bundle, which onboarding shows in this order.
     */
    public final List<String> helpScreens = new ArrayList<>();
    public boolean requireLogin;
    public boolean analyticsConsent;
    public String loginUrl;
    public String authRedirectUrl;
    public String contentUrl;
    public OneSignalConfig oneSignal;
    public EmptyConfig googleUMP;

    public BoltConfig(JSONObject json) {
        JSONArray screens = json.optJSONArray("helpScreens");
        // An absent array leaves the list empty; a non-string entry is added as its string form,
        // e.g. 3 becomes "3".
        for (int i = 0; screens != null && i < screens.length(); i++) {
            helpScreens.add(screens.optString(i));
        }
        requireLogin = json.optBoolean("requireLogin");
        analyticsConsent = json.optBoolean("analyticsConsent");
        loginUrl = JSONUtils.string(json, "loginUrl");
        authRedirectUrl = JSONUtils.string(json, "authRedirectUrl");
        contentUrl = JSONUtils.string(json, "contentUrl");
        // A value that isn't an object passes null to OneSignalConfig, whose appId then stays
        // null.
        oneSignal = json.has("oneSignal") ? new OneSignalConfig(json.optJSONObject("oneSignal")) : null;
        // Only the key's presence counts; the section's contents are never read.
        googleUMP = json.has("googleUMP") ? new EmptyConfig() : null;
    }
}

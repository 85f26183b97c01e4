/*
 * Keeps the web sign-in state: a token stored in the app's shared preferences marks the user as
 * authorised, and listeners kept under int keys hear when one arrives. isRedirectUrl tests a URL
 * against the configured prefix, and consumedWebAuthRedirectUrl stores the URL's token parameter
 * and then calls each listener with true.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * Web sign-in: login opens the config's login page in the browser, and the sign-in service answers
 * with the config's redirect URL, whose token parameter authorises the user for good.
 */
public class PugpigAuthorisation {

    public enum AuthSessionType { requiredAuth }

    /**
     * Preference key; only whether it is present is checked, never the token's value.
     */
    private static final String TOKEN = "com.altero.pugpig.auth.token";

    private final BoltConfig config;
    private final Map<Integer, IRunnableWith<Boolean>> authChangedListeners = new HashMap<>();

    public PugpigAuthorisation(BoltConfig config) {
        this.config = config;
    }

    public boolean requiresLogin() {
        // Login is needed only when the config demands it and no token is stored yet.
        return config.requireLogin && !isAuthorised();
    }

    public boolean isAuthorised() {
        return App.getSharedPreferences().contains(TOKEN);
    }

    public boolean isRedirectUrl(Uri url) {
        // A plain prefix test on the whole URL string; a null URL or an unset redirect setting
        // never matches.
        return url != null && config.authRedirectUrl != null && url.toString().startsWith(config.authRedirectUrl);
    }

    public boolean consumedWebAuthRedirectUrl(Activity activity, Uri url) {
        String token = url.getQueryParameter("token");
        // A missing or empty token leaves the stored state and the listeners untouched and returns
        // false.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        App.getSharedPreferences().edit().putString(TOKEN, token).apply();
        authChangedListeners.values().forEach(listener -> listener.run(true));
        return true;
    }

    public boolean launchLoginActivity(Activity activity, AuthSessionType type) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.loginUrl)));
        return true;
    }

    public void addOnAuthChanged(int key, IRunnableWith<Boolean> listener) {
        // A second listener under the same key replaces the first.
        authChangedListeners.put(key, listener);
    }

    public void removeOnAuthChanged(int key) {
        authChangedListeners.remove(key);
    }
}

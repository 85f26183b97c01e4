/*
 * Base for an analytics service: it holds its config section, typed Object so each subclass casts
 * its own kind, and an enabled flag set at creation that setEnabled can change later, as the
 * consent screen does.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

public abstract class AnalyticsProvider {

    protected final Object config;
    protected boolean enabled;

    public AnalyticsProvider(Object config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }

    public abstract void setScreen(Activity activity, String screenId, Map<String, String> params);

    public abstract void sendEvent(String category, String action, String label, Map<String, String> params);

    public abstract void setEnabled(boolean enabled);
}

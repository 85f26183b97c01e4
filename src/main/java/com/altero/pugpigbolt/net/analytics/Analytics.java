/*
 * Fans analytics events out to a list of providers that App fills at startup, the push provider
 * joining only once App's posted task runs.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    public final List<AnalyticsProvider> providers = new ArrayList<>();

    private final BoltConfig config;

    public Analytics(BoltConfig config) {
        this.config = config;
    }

    public boolean isConsentEnabled() {
        // Reports only the config flag, not whether the user has answered.
        return config.analyticsConsent;
    }

    public void trackNotificationOpen(String campaign) {
        App.getLog().i("Analytics: notification opened, campaign %s", campaign);
        for (AnalyticsProvider provider : providers) {
            // The enabled flag isn't checked here; each provider gets category "Notification",
            // action "Open" and the campaign as its label.
            provider.sendEvent("Notification", "Open", campaign, null);
        }
    }
}

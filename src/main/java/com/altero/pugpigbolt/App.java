package com.altero.pugpigbolt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsOneSignal;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.consent.GoogleUMP;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The app, started by BoltApplication when Android creates the process. It loads the active bundle's config and theme and makes the auth, the analytics
 * and the consent provider at once; the push SDK is set up once the app has started, and then the app
 * is ready and tells waiting launchers with AppIsReady.
 */
public class App {

    public static App INSTANCE;
    public ConsentProvider consentProvider;

    private static final Logger log = new Logger();
    private final Application application;
    private boolean ready;
    private BoltConfig config;
    private BoltTheme theme;
    private PugpigAuthorisation auth;
    private Analytics analytics;
    private final List<Activity> activities = new ArrayList<>();
    private Activity foregroundActivity;

    /**
     * Where a deep link came from, for the log.
     */
    public static class DeepLinkSource {
        public final String name;

        public DeepLinkSource(String name) {
            this.name = name;
        }
    }

    public static void start(Application application) {
        INSTANCE = new App(application);
        INSTANCE.setUp();
    }

    private App(Application application) {
        this.application = application;
    }

    private void setUp() {
        application.registerActivityLifecycleCallbacks(new ActivityTracker());

        BoltBundle.activeBundle = new BoltBundle(application.getAssets(), "bundle/");
        config = new BoltConfig(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("config.json")));
        theme = new BoltTheme(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("theme.json")));
        auth = new PugpigAuthorisation(config);
        analytics = new Analytics(config);
        if (config.googleUMP != null) {
            consentProvider = new GoogleUMP(config.googleUMP);
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.oneSignal != null) {
                // Enabled unless the analytics consent was answered no.
                analytics.providers.add(new AnalyticsOneSignal(config.oneSignal, getSharedPreferences().getBoolean(AnalyticsConsentActivity.ALLOWED, true)));
            }
            ready = true;
            AppBroadcastReceiver.send(application, AppBroadcastReceiver.Action.AppIsReady);
        });
    }

    public static Context getContext() {
        return INSTANCE.application;
    }

    public static Logger getLog() {
        return log;
    }

    public static Analytics getAnalytics() {
        return INSTANCE.analytics;
    }

    public static PugpigAuthorisation getAuth() {
        return INSTANCE.auth;
    }

    public static BoltTheme getTheme() {
        return INSTANCE.theme;
    }

    public static BoltConfig getConfig() {
        return INSTANCE.config;
    }

    public static SharedPreferences getSharedPreferences() {
        return INSTANCE.application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static boolean isReady() {
        return INSTANCE.ready;
    }

    /**
     * The newest activity still alive, or null.
     */
    public static Activity topmostActivity() {
        List<Activity> activities = INSTANCE.activities;
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * The resumed activity, or null while the app is in the background.
     */
    public static Activity foregroundActivity() {
        return INSTANCE.foregroundActivity;
    }

    public static boolean handleDeepLink(Context context, Uri uri, boolean fromLaunch) {
        return handleDeepLink(context, uri, new DeepLinkSource(context.getClass().getSimpleName()), fromLaunch);
    }

    /**
     * Offers the link to the consent provider and then to the analytics providers. True when one of
     * them opened it.
     */
    public static boolean handleDeepLink(Context context, Uri uri, DeepLinkSource source, boolean fromLaunch) {
        log.d("App: deep link %s from %s (launch: %s)", uri, source.name, fromLaunch);
        List<Object> handlers = new ArrayList<>();
        handlers.add(INSTANCE.consentProvider);
        handlers.addAll(INSTANCE.analytics.providers);
        for (Object handler : handlers) {
            if (handler instanceof DeeplinkHandler && ((DeeplinkHandler) handler).openUri(context, uri)) {
                return true;
            }
        }
        return false;
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
        @Override public void onActivityResumed(Activity activity) { foregroundActivity = activity; }
        @Override public void onActivityPaused(Activity activity) { if (foregroundActivity == activity) foregroundActivity = null; }
        @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }
}

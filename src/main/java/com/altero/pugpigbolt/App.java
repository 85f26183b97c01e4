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
 * The app, started by BoltApplication. It loads the active bundle's config and theme and makes the
 * auth, the analytics and the consent provider at once; the push SDK is set up once the app has
 * started, and then the app is ready and tells waiting launchers with AppIsReady.
 */
public class App {

    public static App INSTANCE;
    public ConsentProvider consentProvider;

    private static final Logger log = new Logger();
    private final Application application;
    private final List<Activity> activities = new ArrayList<>();
    private Activity foregroundActivity;
    private boolean ready;
    private BoltConfig config;
    private BoltTheme theme;
    private PugpigAuthorisation auth;
    private Analytics analytics;

    public static class DeepLinkSource {
        public final String name;

        public DeepLinkSource(String name) {
            this.name = name;
        }
    }

    private App(Application application) {
        this.application = application;
    }

    public static void start(Application application) {
        App app = INSTANCE = new App(application);
        application.registerActivityLifecycleCallbacks(app.new ActivityTracker());

        BoltBundle.activeBundle = new BoltBundle(application.getAssets(), "bundle/");
        app.config = new BoltConfig(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("config.json")));
        app.theme = new BoltTheme(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("theme.json")));
        app.auth = new PugpigAuthorisation(app.config);
        app.analytics = new Analytics(app.config);
        if (app.config.googleUMP != null) {
            app.consentProvider = new GoogleUMP(app.config.googleUMP);
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (app.config.oneSignal != null) {
                // Enabled unless the analytics consent was answered no.
                app.analytics.providers.add(new AnalyticsOneSignal(app.config.oneSignal, getSharedPreferences().getBoolean(AnalyticsConsentActivity.ALLOWED, true)));
            }
            app.ready = true;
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

    public static Activity topmostActivity() {
        List<Activity> activities = INSTANCE.activities;
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static Activity foregroundActivity() {
        return INSTANCE.foregroundActivity;
    }

    public static boolean handleDeepLink(Context context, Uri uri, boolean fromLaunch) {
        return handleDeepLink(context, uri, new DeepLinkSource(context.getClass().getSimpleName()), fromLaunch);
    }

    public static boolean handleDeepLink(Context context, Uri uri, DeepLinkSource source, boolean fromLaunch) {
        log.d("App: deep link %s from %s (launch: %s)", uri, source.name, fromLaunch);
        List<Object> handlers = new ArrayList<>(INSTANCE.analytics.providers);
        handlers.add(0, INSTANCE.consentProvider);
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

/*
 * Builds the app-wide state in statics when the process starts and hands it out through static
 * getters. start reads config.json and theme.json from the asset bundle, creates auth and
 * analytics from the config, and adds a consent provider only when the config has that section. A
 * lifecycle tracker keeps the live activities and the resumed one. Deep links are offered to the
 * consent provider first, then to each analytics provider in order, until one takes the link.
 */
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
 * The app. The push SDK is set up after the rest, and then the app is ready and sends AppIsReady.
 */
public class App {

    /**
     * Set by start; its consentProvider stays null unless the config has a googleUMP section.
     */
    public static App INSTANCE;
    public ConsentProvider consentProvider;

    private static final Logger log = new Logger();
    /**
     * Activities in creation order, each removed when destroyed; the last entry is the topmost.
     */
    private static final List<Activity> activities = new ArrayList<>();
    private static Activity foregroundActivity;
    private static Application application;
    private static boolean ready;
    private static BoltConfig config;
    private static BoltTheme theme;
    private static PugpigAuthorisation auth;
    private static Analytics analytics;

    public static class DeepLinkSource {
        public final String name;

        public DeepLinkSource(String name) {
            this.name = name;
        }
    }

    public static void start(Application app) {
        INSTANCE = new App();
        application = app;
        ready = false;
        // Resets state from any earlier start, so isReady reads false until the posted task below
        // has run.
        activities.clear();
        app.registerActivityLifecycleCallbacks(new ActivityTracker());

        // Later reads, such as onboarding images, go through this shared bundle rooted at the
        // assets folder "bundle/".
        BoltBundle.activeBundle = new BoltBundle(app.getAssets(), "bundle/");
        // A missing or malformed file parses to an empty JSON object, so every setting falls back
        // to its default.
        config = new BoltConfig(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("config.json")));
        theme = new BoltTheme(JSONUtils.parse(BoltBundle.activeBundle.getFileAsString("theme.json")));
        auth = new PugpigAuthorisation(config);
        analytics = new Analytics(config);
        if (config.googleUMP != null) {
            INSTANCE.consentProvider = new GoogleUMP(config.googleUMP);
        }

        // Runs on a later turn of the main looper, after start has returned; until then the
        // provider list has no push provider.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.oneSignal != null) {
                // Enabled unless the analytics consent was answered no.
                analytics.providers.add(new AnalyticsOneSignal(config.oneSignal, getSharedPreferences().getBoolean(AnalyticsConsentActivity.ALLOWED, true)));
            }
            ready = true;
            AppBroadcastReceiver.send(app, AppBroadcastReceiver.Action.AppIsReady);
        });
    }

    public static Context getContext() {
        return application;
    }

    public static Logger getLog() {
        return log;
    }

    public static Analytics getAnalytics() {
        return analytics;
    }

    public static PugpigAuthorisation getAuth() {
        return auth;
    }

    public static BoltTheme getTheme() {
        return theme;
    }

    public static BoltConfig getConfig() {
        return config;
    }

    public static SharedPreferences getSharedPreferences() {
        // Needs start to have run, as application is null before it; every call opens the same
        // private file "app".
        return application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static boolean isReady() {
        return ready;
    }

    public static Activity topmostActivity() {
        // Returns the most recently created activity still alive, or null when none is; that need
        // not be the one on screen.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static Activity foregroundActivity() {
        return foregroundActivity;
    }

    public static boolean handleDeepLink(Context context, Uri uri, boolean fromLaunch) {
        // Names the source after the context's class, e.g. a call from TabContainerActivity gives
        // the source "TabContainerActivity".
        return handleDeepLink(context, uri, new DeepLinkSource(context.getClass().getSimpleName()), fromLaunch);
    }

    public static boolean handleDeepLink(Context context, Uri uri, DeepLinkSource source, boolean fromLaunch) {
        log.d("App: deep link %s from %s (launch: %s)", uri, source.name, fromLaunch);
        // The list holds Object because a provider need not implement DeeplinkHandler; a null
        // consent provider fails the instanceof test below and is skipped.
        List<Object> handlers = new ArrayList<>(analytics.providers);
        handlers.add(0, INSTANCE.consentProvider);
        for (Object handler : handlers) {
            // The first handler whose openUri returns true ends the search; the interface's
            // default openUri returns false.
            if (handler instanceof DeeplinkHandler && ((DeeplinkHandler) handler).openUri(context, uri)) {
                return true;
            }
        }
        return false;
    }

    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
        @Override public void onActivityResumed(Activity activity) { foregroundActivity = activity; }
        /**
         * Cleared only when the paused activity is the current one, so a pause of some other
         * activity can't wipe a newer resume.
         */
        @Override public void onActivityPaused(Activity activity) { if (foregroundActivity == activity) foregroundActivity = null; }
        @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }
}

package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * An analytics provider that the tests add to the app: it records what reaches it, and opens links
 * to the host "handled".
 */
public class Recorder extends AnalyticsProvider implements DeeplinkHandler {

    public final List<String> events = new ArrayList<>();
    public final List<Uri> links = new ArrayList<>();

    public Recorder() {
        super(null, true);
        App.getAnalytics().providers.add(this);
    }

    @Override public void setScreen(Activity activity, String screenId, Map<String, String> params) { }
    @Override public void sendEvent(String category, String action, String label, Map<String, String> params) { events.add(action + " " + label); }
    @Override public void setEnabled(boolean enabled) { events.add("enabled " + enabled); }

    @Override
    public boolean openUri(Context context, Uri uri) {
        links.add(uri);
        return "handled".equals(uri.getHost());
    }

    /**
     * Runs the main looper until the condition holds, for work that the SDKs do on their own threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}

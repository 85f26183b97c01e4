/*
 * Passes Firebase messaging callbacks to every analytics provider that implements Push and offers
 * two static helpers. One finds a deep link in a launch notification's extras. The other queues
 * content downloads with the system DownloadManager.
 */
package com.altero.pugpigbolt.net.firebase;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        for (AnalyticsProvider provider : App.getAnalytics().providers) {
            // Each Push provider gets the token in list order; providers that don't implement Push
            // are skipped.
            if (provider instanceof Push) ((Push) provider).onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        for (AnalyticsProvider provider : App.getAnalytics().providers) {
            if (provider instanceof Push) ((Push) provider).onMessageReceived(message);
        }
    }

    public static Uri processLaunchNotification(Bundle extras) {
        for (AnalyticsProvider provider : App.getAnalytics().providers) {
            // Null extras give no link for any provider; the first non-null link returned wins.
            Uri link = extras != null && provider instanceof Push ? ((Push) provider).getDeeplinkfromBundle(extras) : null;
            if (link != null) {
                return link;
            }
        }
        return null;
    }

    public static void download(String ids) {
        // Null or empty input queues nothing.
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        DownloadManager downloads = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        for (String id : ids.split(",")) {
            // Ids are comma-separated and trimmed, each appended as a path segment, e.g. "a1, b2"
            // queues contentUrl/a1 and then contentUrl/b2.
            downloads.enqueue(new DownloadManager.Request(Uri.parse(App.getConfig().contentUrl).buildUpon().appendPath(id.trim()).build()));
        }
    }
}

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

import java.util.ArrayList;
import java.util.List;

/**
 * Hands FCM's tokens and messages to the push providers, and reads launch notifications.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        for (Push push : pushProviders()) {
            push.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        for (Push push : pushProviders()) {
            push.onMessageReceived(message);
        }
    }

    /**
     * The first link that a push provider finds in a launch notification's extras, else null.
     */
    public static Uri processLaunchNotification(Bundle extras) {
        if (extras != null) {
            for (Push push : pushProviders()) {
                Uri link = push.getDeeplinkfromBundle(extras);
                if (link != null) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Downloads each of the comma-separated content ids from the config's content URL.
     */
    public static void download(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        DownloadManager downloads = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        for (String id : ids.split(",")) {
            App.getLog().d("Downloading content %s", id.trim());
            downloads.enqueue(new DownloadManager.Request(Uri.parse(App.getConfig().contentUrl).buildUpon().appendPath(id.trim()).build()));
        }
    }

    private static List<Push> pushProviders() {
        List<Push> pushProviders = new ArrayList<>();
        for (AnalyticsProvider provider : App.getAnalytics().providers) {
            if (provider instanceof Push) {
                pushProviders.add((Push) provider);
            }
        }
        return pushProviders;
    }
}

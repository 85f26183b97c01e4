/*
 * Runs when OneSignal receives a notification. It logs the raw payload and passes the
 * "download_ids" value from the notification's additional data to
 * AppFirebaseMessagingService.download.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.util.JSONUtils;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

public class OneSignalNotificationServiceExtension implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        IDisplayableMutableNotification notification = event.getNotification();

        App.getLog().i("OneSignal message received: %s", notification.getRawPayload());

        AppFirebaseMessagingService.download(JSONUtils.string(notification.getAdditionalData(), "download_ids"));
    }
}

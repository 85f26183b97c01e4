/*
 * Push calls that AppFirebaseMessagingService forwards to each provider implementing them; as a
 * DeeplinkHandler, a provider may also turn launch extras into a link.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.ui.BaseActivity;
import com.google.firebase.messaging.RemoteMessage;

public interface Push extends DeeplinkHandler {

    void onNewToken(String token);

    void onMessageReceived(RemoteMessage message);

    String getPushIdentifier();

    void requestPermission(BaseActivity activity);

    String retrieveValueFromPayload(RemoteMessage message, String key);
}

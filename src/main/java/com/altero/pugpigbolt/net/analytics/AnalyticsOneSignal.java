/*
 * Connects the app to OneSignal push: the constructor sets the SDK log level, initialises
 * OneSignal with the configured app id, and registers a click listener that sends notification
 * launch URLs into the app's deep link handling. The analytics screen, event and enable calls do
 * nothing, and the Firebase push callbacks only log. The remaining Push methods read the OneSignal
 * subscription id and pull values out of the nested "custom" payload. setUserInfo mirrors user
 * info as OneSignal tags and login state. It keeps the last tag map it sent in a field, so each
 * call can delete tags that are no longer present.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsOneSignal extends AnalyticsProvider implements Push, AnalyticsUserInfo {

    public AnalyticsOneSignal(BoltConfig.OneSignalConfig config, boolean enabled) {
        super(config, enabled);

        OneSignal.getDebug().setLogLevel(AppUtils.isDebugMode() ? LogLevel.VERBOSE : LogLevel.WARN);
        OneSignal.initWithContext(App.getContext(), config.appId);

        OneSignal.getNotifications().addClickListener(event -> {
            String deepLink = event.getNotification().getLaunchURL();
            // Clicks without a launch URL are ignored entirely, including the open tracking below.
            if (!TextUtils.isEmpty(deepLink)) {
                JSONObject jsonObject = event.getNotification().getAdditionalData();
                App.getAnalytics().trackNotificationOpen(jsonObject != null ? JSONUtils.string(jsonObject, "PPCampaign", null) : null);
                App.getLog().d("AnalyticsOneSignal: handling push deep link %s", deepLink);
                Activity context = App.topmostActivity();
                Uri uri = Uri.parse(deepLink);
                if (context != null) {
                    App.handleDeepLink(context, uri, new App.DeepLinkSource("OneSignalMessage"), false);
                } else {
                    App.getLog().w("AnalyticsOneSignal - no activity to process deeplink; setting '%s' as future deeplink", uri.toString());
                    // With no activity to handle it, the link is parked in
                    // LauncherActivity.futureDeepLink. LauncherActivity uses it when no deep link
                    // came with its own intent.
                    LauncherActivity.futureDeepLink = uri;
                }
            }
        });

        App.getLog().d("AnalyticsOneSignal: Set up complete");
    }

    @Override
    public void setScreen(Activity activity, String screenId, Map<String, String> params) {}

    @Override
    public void sendEvent(String category, String action, String label, Map<String, String> params) {}

    @Override
    public void setEnabled(boolean enabled) {}

    //region Push

    @Override
    public void onNewToken(String token) {
        App.getLog().i("AnalyticsOneSignal: new token %s", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        App.getLog().i("AnalyticsOneSignal: message received: %s", (message != null) ? message.getData().toString() : "(null)");
    }

    @Override
    public String getPushIdentifier() {
        return OneSignal.getUser().getPushSubscription().getId();
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage message, String key) {
        // The data field "custom" holds JSON whose "a" member is itself a JSON string, so both
        // levels are parsed; optString then yields an empty string when the key is absent.
        JSONObject custom = JSONUtils.parse(JSONUtils.parse(message.getData().get("custom")).optString("a"));
        return custom.optString(key);
    }

    //endregion

    //region - AnalyticsUserInfo

    private Map<String, String> knownUserDimensions = new HashMap<>();

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> _unused) {
        // Actively remove values that might have previously been set but are no longer valid.
        Map<String, String> removedDimensions = new HashMap<>(knownUserDimensions);
        // Tags to send this time; authToken is always included, with an empty value.
        Map<String, String> newDimensions = new HashMap<>();

        newDimensions.put("authToken", "");
        boolean updatedId = false;
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            // Handled separately.
            if ("http://schema.pugpig.com/user/id".equals(entry.getKey())) {
                // The user id logs the OneSignal user in instead of becoming a tag; when no id is
                // present, the user is logged out after the loop.
                OneSignal.login(entry.getValue());
                updatedId = true;
            } else {
                String value = UserDimension.stringValue(entry.getKey(), userInfo);

                // A null value skips the key, so a tag it set earlier stays in removedDimensions
                // and is deleted. Values are capped at 250 with StringUtils.prefix.
                if (value != null) {
                    newDimensions.put(UserDimension.shortDimensionFor(entry.getKey()), StringUtils.prefix(value, 250));
                    removedDimensions.remove(UserDimension.shortDimensionFor(entry.getKey()));
                }
            }
        }

        if (!updatedId) {
            OneSignal.logout();
        }

        // Removal runs before adding. Example: the last call sent authToken, X and Y, and this
        // call yields only X. removeTags gets authToken and Y, then addTags sends authToken and X,
        // and that map becomes knownUserDimensions.
        OneSignal.getUser().removeTags(removedDimensions.keySet());
        OneSignal.getUser().addTags(newDimensions);
        knownUserDimensions = newDimensions;
    }

    //endregion - AnalyticsUserInfo

    //region - DeeplinkHandler

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }

    //endregion - DeeplinkHandler

}

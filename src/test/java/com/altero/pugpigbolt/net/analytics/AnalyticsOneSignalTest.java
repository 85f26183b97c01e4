/*
 * Robolectric tests of the push analytics provider in an app started from its own bundle.
 * Notifications are fed straight into the SDK's lifecycle service: taps on a thread of their own,
 * arrivals inline. The tests check where a tapped link ends up, together with its campaign event.
 * They also check the tags made from user info, forwarding from the Firebase service, and the
 * downloads queued from a notification's download ids.
 */
package com.altero.pugpigbolt.net.analytics;

import static org.junit.Assert.*;
import static com.altero.pugpigbolt.ui.LauncherActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.LauncherActivityTest.Recorder;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OneSignal;
import com.onesignal.core.internal.time.ITime;
import com.onesignal.notifications.internal.Notification;
import com.onesignal.notifications.internal.NotificationReceivedEvent;
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOneSignalTest {

    private AnalyticsOneSignal oneSignal;
    private Recorder recorder;
    private INotificationLifecycleService notifications;

    @Before
    public void setUp() {
        // Runs App.start's posted task, which adds the push provider; it is the only provider
        // App.start adds, hence index 0.
        shadowOf(Looper.getMainLooper()).idle();
        oneSignal = (AnalyticsOneSignal) App.getAnalytics().providers.get(0);
        recorder = new Recorder();
        // The SDK's notification lifecycle service, used to feed notifications in as if the system
        // had delivered them.
        notifications = OneSignal.INSTANCE.getServices().getService(INotificationLifecycleService.class);
    }

    /** A payload as OneSignal receives it, its data in the custom JSON string. */
    private static JSONObject payload(String launchUrl, String key, String value) throws Exception {
        // nanoTime gives each payload its own id; with a null value JSONObject.put drops the key
        // and leaves "a" as an empty object.
        return new JSONObject().put("custom", new JSONObject().put("i", "id-" + System.nanoTime())
                .put("u", launchUrl).put("a", new JSONObject().put(key, value)).toString());
    }

    /** A tap, handled by the SDK on a thread of its own. */
    private void click(Activity activity, JSONObject payload) {
        // notificationOpened is a suspend function, so it runs under runBlocking on this thread
        // while the test thread polls with waitFor.
        new Thread(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                        notifications.notificationOpened(activity, new JSONArray().put(payload), continuation));
            }
            catch (InterruptedException ignored) { }
        }).start();
    }

    @Test
    public void clickedNotificationLinkGoesToTheTopmostActivityOrIsParked() throws Exception {
        // With a live activity the tap is expected to be handled at once: the recorder should log
        // "Open spring" and receive the link.
        ActivityController<TabContainerActivity> top = Robolectric.buildActivity(TabContainerActivity.class).setup();
        click(top.get(), payload("pugpigbolt://handled/1", "PPCampaign", "spring"));
        waitFor(() -> recorder.events.contains("Open spring"));
        assertEquals(Uri.parse("pugpigbolt://handled/1"), recorder.links.get(0));

        // Destroying the activity empties App's activity list; futureDeepLink is cleared first so
        // the wait below sees only this tap's link.
        top.pause().stop().destroy();
        LauncherActivity.futureDeepLink = null;
        click(top.get(), payload("pugpigbolt://story/7", "PPCampaign", null));
        waitFor(() -> LauncherActivity.futureDeepLink != null);
        assertEquals(Uri.parse("pugpigbolt://story/7"), LauncherActivity.futureDeepLink);
    }

    @Test
    public void userInfoBecomesLoginAndShortTags() {
        // Keys become tags named by their last path segment, e.g. ".../user/plan" gives "plan".
        // The 300-char value is expected cut to 250, the id becomes the external id, and authToken
        // is expected as an empty tag.
        oneSignal.setUserInfo(Map.of("http://schema.pugpig.com/user/id", "reader-1", "http://schema.pugpig.com/user/plan", "x".repeat(300)), null);
        assertEquals("reader-1", OneSignal.getUser().getExternalId());
        assertEquals(250, OneSignal.getUser().getTags().get("plan").length());
        assertEquals("", OneSignal.getUser().getTags().get("authToken"));

        // A second call without an id expects the external id cleared and earlier tags such as
        // plan gone.
        oneSignal.setUserInfo(Map.of("http://schema.pugpig.com/user/region", "EU"), null);
        assertEquals("", OneSignal.getUser().getExternalId());
        assertEquals("EU", OneSignal.getUser().getTags().get("region"));
        assertNull(OneSignal.getUser().getTags().get("plan"));
    }

    @Test
    public void pushCallsReachTheProvider() {
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        // The custom string nests the data under "a", which is where retrieveValueFromPayload is
        // expected to find "issue".
        RemoteMessage message = new RemoteMessage.Builder("app@fcm").addData("custom", "{\"a\":{\"issue\":\"42\"}}").build();
        service.onNewToken("token-1");
        service.onMessageReceived(message);
        String log = ShadowLog.getLogsForTag("PugpigBolt").toString();
        assertTrue(log.contains("new token token-1") && log.contains("message received: {custom="));

        assertEquals("42", oneSignal.retrieveValueFromPayload(message, "issue"));
        // A message with no data is expected to give the empty string rather than null.
        assertEquals("", oneSignal.retrieveValueFromPayload(new RemoteMessage.Builder("app@fcm").build(), "issue"));
        // No push identifier is expected in this test setting, so it reads empty.
        assertEquals("", oneSignal.getPushIdentifier());
        TabContainerActivity activity = Robolectric.setupActivity(TabContainerActivity.class);
        oneSignal.requestPermission(activity);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void receivedNotificationDownloadsItsContent() throws Exception {
        Context context = App.getContext();
        ITime time = OneSignal.INSTANCE.getServices().getService(ITime.class);
        // Only the first notification carries download_ids; "a1, b2" should queue two requests,
        // the second for contentUrl plus "/b2" once the id is trimmed.
        notifications.externalRemoteNotificationReceived(new NotificationReceivedEvent(context, new Notification(payload(null, "download_ids", "a1, b2"), time)));
        notifications.externalRemoteNotificationReceived(new NotificationReceivedEvent(context, new Notification(payload(null, "other", "x"), time)));

        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(App.getConfig().contentUrl + "/b2"), shadowOf(shadowOf(downloads).getRequest(1)).getUri());
    }
}

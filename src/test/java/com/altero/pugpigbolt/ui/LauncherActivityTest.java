/*
 * Robolectric tests for LauncherActivity's launch paths: the spinner, the one-time Lottie splash,
 * required login, onboarding, the consent wall, analytics consent, deep links and notification
 * opens. Each test starts the launcher, idles the main looper so posted work runs, and checks with
 * opened() which screen or link it started next. When the launcher starts a gate screen, gate()
 * builds that screen from the started intent, lets a callback act as the user, and hands RESULT_OK
 * back to the launcher. A Recorder added to the app's analytics providers captures events and
 * every link given to openUri. The consent tests run against the UMP stubs, whose status and TCF
 * values persist in shared preferences between launches.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.net.consent.ConsentProvider.Status;
import com.altero.pugpigbolt.net.consent.GoogleUMP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Records what reaches an analytics provider, and opens links to the host "handled". */
    public static class Recorder extends AnalyticsProvider implements DeeplinkHandler {
        /**
         * Holds "action label" for each sendEvent and "enabled true/false" for each setEnabled, in
         * order; tests compare its toString.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Holds every URI given to openUri in arrival order, handled or not.
         */
        public final List<Uri> links = new ArrayList<>();

        public Recorder() {
            super(null, true);
            // Adding itself to the app's providers is what makes the launcher's analytics and link
            // handling reach this recorder.
            App.getAnalytics().providers.add(this);
        }

        @Override public void setScreen(Activity activity, String screenId, Map<String, String> params) { }
        @Override public void sendEvent(String category, String action, String label, Map<String, String> params) { events.add(action + " " + label); }
        @Override public void setEnabled(boolean enabled) { events.add("enabled " + enabled); }
        @Override public boolean openUri(Context context, Uri uri) { links.add(uri); return "handled".equals(uri.getHost()); }
    }

    /** Runs the main looper until the condition holds, for the SDKs' own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms real sleep and 100 ms of looper time, about 5 s of wall
        // time. It returns quietly on timeout, so the caller's next assertion reports the failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The leading dot is how getShortClassName gives a class inside the app's own package.
     */
    private static final String MAIN = ".ui.TabContainerActivity";
    private Recorder recorder;
    /**
     * Booleans passed to the consent-update callback, one per report.
     */
    private final List<Boolean> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // The launcher's flags live for the process, which Robolectric shares between tests.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasSeenLaunchAnimation", true);
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasRequestedConsent", true);
        // Clears a link parked by an earlier test's launch over a running app.
        LauncherActivity.futureDeepLink = null;
        recorder = new Recorder();
        App.getConfig().helpScreens.clear();
        App.getConfig().analyticsConsent = false;
    }

    private static LauncherActivity launch(String link, boolean taskRoot) {
        // With no link the launcher gets a plain MAIN intent; otherwise it gets a VIEW intent
        // carrying the link as data.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Set before setup so the launcher's create sees it; false stands for a launch on top of
        // an app that is already running.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        controller.setup();
        // Runs posted work, so whatever the launcher starts after creation is recorded before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String opened() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity consumes one intent per call. Explicit intents give their short
        // class name; implicit ones, such as the login page, give their data string; null means
        // nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
    }

    private static View content(Activity activity, int child) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A negative child returns the content root itself, which the splash test uses to find the
        // Lottie view.
        return child < 0 ? root : ((ViewGroup) root).getChildAt(child);
    }

    /** Opens the gate that the launcher started, lets the user act, and hands the result back. */
    private static void gate(LauncherActivity launcher, Class<? extends Activity> type, Runnable user) {
        // Consuming the gate's intent here leaves the following start for opened() to read.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Activity gate = Robolectric.buildActivity(type, intent).setup().get();
        user.run();
        // The user callback must have finished the gate before its result is delivered.
        assertTrue(gate.isFinishing());
        // Delivers the gate's result to the launcher, which goes on to its next step.
        shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** A launch whose consent wall runs the consent provider, as the first in a process does. */
    private static GoogleUMP throughConsentWall() {
        // Reopens the wall that setUp marked as already requested.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasRequestedConsent", false);
        // The callback does nothing, so the wall must finish by itself, with the stub answering
        // any required form.
        gate(launch(null, true), ConsentWallActivity.class, () -> { });
        assertEquals(MAIN, opened());
        return (GoogleUMP) App.INSTANCE.consentProvider;
    }

    private static void goOffline() {
        // A null active network makes the stub's update request fail with its "No internet
        // connection." error.
        shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void spinnerWaitsForTheAppThenOpensTheMainScreen() {
        assertFalse(App.isReady());
        // create() alone, without idling, so the test can check that nothing is opened before the
        // app is ready.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertEquals(Color.BLACK, ((ProgressBar) content(launcher, 0)).getIndeterminateTintList().getDefaultColor());
        assertNull(opened());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MAIN, opened());

        // With this timeline background colour set, the spinner's tint is expected to turn white
        // instead of black.
        ReflectionHelpers.setField(App.getTheme(), "timeline_backgroundColour", 0xFF1A237E);
        assertEquals(Color.WHITE, ((ProgressBar) content(launch(null, true), 0)).getIndeterminateTintList().getDefaultColor());
    }

    @Test
    public void lottieSplashPlaysOncePerProcessThenGoesOn() throws InterruptedException {
        // Cleared so this launch shows the splash animation.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasSeenLaunchAnimation", false);
        LauncherActivity launcher = launch(null, true);
        assertTrue(content(launcher, -1) instanceof LottieAnimationView);
        // The animation runs on Lottie's own threads, so only the looper polling in waitFor sees
        // the launcher finish.
        waitFor(launcher::isFinishing);
        assertEquals(MAIN, opened());
        // A second launch in the same process skips the splash and shows the spinner.
        assertTrue(content(launch(null, true), 0) instanceof ProgressBar);
    }

    @Test
    public void requiredLoginOpensTheLoginPageAndOnlyARedirectWithATokenAuthorises() {
        // With login not required, an error redirect is still passed to the providers but does not
        // authorise, and the main screen opens.
        launch("pugpigbolt://auth?error=denied", true);
        assertFalse(App.getAuth().isAuthorised());
        assertEquals("[pugpigbolt://auth?error=denied]", recorder.links.toString());
        assertEquals(MAIN, opened());

        App.getConfig().requireLogin = true;
        LauncherActivity launcher = launch(null, true);
        assertEquals(App.getConfig().loginUrl, opened());
        // The redirect arrives as a new launch on top of the waiting launcher, so it is not the
        // task root.
        launch("pugpigbolt://auth?token=abc", false);
        assertTrue(App.getAuth().isAuthorised());
        assertEquals(MAIN, opened());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void onboardingShowsEachHelpScreenOnce() {
        App.getConfig().helpScreens.add("help1.png");
        App.getConfig().helpScreens.add("help2.png");
        // Two help screens: the first click advances without finishing, and the second click
        // finishes onboarding.
        gate(launch(null, true), OnboardingActivity.class, () -> {
            Activity onboarding = App.topmostActivity();
            assertNotNull(((ImageView) content(onboarding, 0)).getDrawable());
            content(onboarding, 1).performClick();
            assertFalse(onboarding.isFinishing());
            content(onboarding, 1).performClick();
        });
        assertEquals(MAIN, opened());
        // A second launch skips onboarding because each screen has been shown.
        launch(null, true);
        assertEquals(MAIN, opened());
    }

    @Test
    public void consentWallKeepsTheStatusAndDataThatALaterLaunchReportsAtOnceAndResetClears() {
        GoogleUMP ump = throughConsentWall();
        assertEquals(Status.obtained, ump.getConsentStatus());
        launch(null, true);
        assertEquals(MAIN, opened());
        // The stub stores gdprApplies as an int, yet it reads back as the string "1".
        assertEquals("1", ump.getConsentData("IABTCF_gdprApplies"));
        assertNotEquals("", ump.getConsentData("IABTCF_TCString"));
        // The stub writes no purpose consents, so an absent key reads as empty.
        assertEquals("", ump.getConsentData("IABTCF_PurposeConsents"));

        goOffline();
        // A fresh GoogleUMP still sees the stored obtained status, and an update that fails
        // offline is expected to report true, once.
        new GoogleUMP(App.getConfig().googleUMP).requestConsentInfoUpdate(App.topmostActivity(), reports::add);
        assertEquals(List.of(true), reports);
        ump.reset();
        assertEquals("", ump.getConsentData("IABTCF_TCString"));
    }

    @Test
    public void failedConsentUpdateReportsFalseOnceAndPrivacyOptionsKeepTheNewStatus() {
        goOffline();
        GoogleUMP ump = throughConsentWall();
        // The offline wall left the status unknown, so this failed update reports false.
        ump.requestConsentInfoUpdate(App.topmostActivity(), reports::add);
        assertEquals(List.of(false), reports);
        assertEquals(Status.unknown, ump.getConsentStatus());

        assertTrue(App.handleDeepLink(Robolectric.setupActivity(TabContainerActivity.class), Uri.parse("consent://options"), false));
        assertEquals(Status.obtained, new GoogleUMP(App.getConfig().googleUMP).getConsentStatus());
    }

    @Test
    public void analyticsConsentMustBeAnsweredAndTheAnswerReachesTheProviders() {
        App.getConfig().analyticsConsent = true;
        gate(launch(null, true), AnalyticsConsentActivity.class, () -> {
            Activity consent = App.topmostActivity();
            // Back is ignored, so the user has to answer.
            consent.onBackPressed();
            assertFalse(consent.isFinishing());
            // Child 2 is the answer that disables analytics, as the recorded "enabled false"
            // shows.
            content(consent, 2).performClick();
        });
        assertEquals("[enabled false]", recorder.events.toString());
        assertTrue(AnalyticsConsentActivity.hasShown());
        assertEquals(MAIN, opened());
    }

    @Test
    public void launchLinkGoesToTheAppOrIsParkedOnTopOfARunningAppWhileLoginIsRequired() {
        // A link that a provider handles finishes the launcher without starting any screen.
        assertTrue(launch("pugpigbolt://handled/1", true).isFinishing());
        assertNull(opened());
        launch("pugpigbolt://story/2", true);
        assertEquals(MAIN, opened());
        assertEquals("[pugpigbolt://handled/1, pugpigbolt://story/2]", recorder.links.toString());

        // A plain launch over a running app simply finishes.
        assertTrue(launch(null, false).isFinishing());
        App.getConfig().requireLogin = true;
        // While login is required, a link launched over a running app is kept in futureDeepLink
        // rather than opened.
        assertTrue(launch("pugpigbolt://story/3", false).isFinishing());
        assertEquals(Uri.parse("pugpigbolt://story/3"), LauncherActivity.futureDeepLink);
        assertNull(opened());
    }

    @Test
    public void notificationOpenTracksItsCampaign() {
        Robolectric.buildActivity(LauncherActivity.class, new Intent().putExtra(LauncherActivity.FROM_NOTIFICATION, true)
                .putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, "spring")).setup();
        // The notification campaign is sent as an "Open" event labelled with the campaign.
        assertEquals("[Open spring]", recorder.events.toString());
    }
}

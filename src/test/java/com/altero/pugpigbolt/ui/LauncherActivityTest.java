package com.altero.pugpigbolt.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Recorder recorder;

    @Before
    public void setUp() {
        // The launcher's flags live for the process, which Robolectric shares between tests.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasSeenLaunchAnimation", true);
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasRequestedConsent", false);
        LauncherActivity.futureDeepLink = null;
        recorder = new Recorder();
    }

    private static void gatesOff() {
        App.getConfig().helpScreens.clear();
        App.INSTANCE.consentProvider = null;
        App.getConfig().analyticsConsent = false;
    }

    private static LauncherActivity launch(Intent intent, boolean taskRoot) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent);
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static LauncherActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN), true);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void waitsUntilTheAppIsReadyThenOpensTheMainScreen() {
        App.start(RuntimeEnvironment.getApplication());
        gatesOff();
        assertFalse(App.isReady());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertNull(opened(launcher));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".ui.TabContainerActivity", opened(launcher));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void spinnerContrastsWithTheTimelineBackground() {
        gatesOff();
        ProgressBar spinner = (ProgressBar) ((FrameLayout) content(launch())).getChildAt(0);
        assertEquals(Color.BLACK, spinner.getIndeterminateTintList().getDefaultColor());

        ReflectionHelpers.setField(App.getTheme(), "timeline_backgroundColour", 0xFF1A237E);
        spinner = (ProgressBar) ((FrameLayout) content(launch())).getChildAt(0);
        assertEquals(Color.WHITE, spinner.getIndeterminateTintList().getDefaultColor());
    }

    @Test
    public void lottieSplashPlaysOncePerProcessThenGoesOn() throws InterruptedException {
        ReflectionHelpers.setStaticField(LauncherActivity.class, "hasSeenLaunchAnimation", false);
        gatesOff();
        LauncherActivity launcher = launch();
        assertTrue(content(launcher) instanceof LottieAnimationView);

        Recorder.waitFor(() -> launcher.isFinishing());
        assertEquals(".ui.TabContainerActivity", opened(launcher));
        assertTrue(content(launch()) instanceof FrameLayout);
    }

    @Test
    public void requiredLoginOpensTheLoginPageAndARedirectWithATokenStartsTheApp() {
        gatesOff();
        App.getConfig().requireLogin = true;
        LauncherActivity launcher = launch();
        assertEquals(App.getConfig().loginUrl, opened(launcher));
        assertFalse(launcher.isFinishing());

        LauncherActivity redirect = launch(link("pugpigbolt://auth?token=abc"), false);
        assertTrue(App.getAuth().isAuthorised());
        assertFalse(redirect.isFinishing());
        assertEquals(".ui.TabContainerActivity", opened(launcher));
    }

    @Test
    public void redirectWithoutATokenIsNotConsumed() {
        gatesOff();
        LauncherActivity launcher = launch(link("pugpigbolt://auth?error=denied"), true);
        assertFalse(App.getAuth().isAuthorised());
        assertEquals(Uri.parse("pugpigbolt://auth?error=denied"), recorder.links.get(0));
        assertEquals(".ui.TabContainerActivity", opened(launcher));
    }

    @Test
    public void onboardingShowsEachHelpScreenOnce() {
        gatesOff();
        App.getConfig().helpScreens.add("help1.png");
        App.getConfig().helpScreens.add("help2.png");
        LauncherActivity launcher = launch();
        Intent help = shadowOf(launcher).getNextStartedActivity();
        assertEquals(".ui.OnboardingActivity", help.getComponent().getShortClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, help).setup().get();
        ViewGroup screen = (ViewGroup) content(onboarding);
        assertNotNull(((android.widget.ImageView) screen.getChildAt(0)).getDrawable());
        screen.getChildAt(1).performClick();
        assertFalse(onboarding.isFinishing());
        screen.getChildAt(1).performClick();
        assertTrue(onboarding.isFinishing());

        shadowOf(launcher).receiveResult(help, Activity.RESULT_OK, null);
        assertEquals(".ui.TabContainerActivity", opened(launcher));
        assertEquals(".ui.TabContainerActivity", opened(launch()));
    }

    @Test
    public void consentWallRunsTheConsentProviderOncePerProcess() {
        App.getConfig().helpScreens.clear();
        App.getConfig().analyticsConsent = false;
        LauncherActivity launcher = launch();
        Intent wall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(".ui.ConsentWallActivity", wall.getComponent().getShortClassName());

        assertTrue(Robolectric.buildActivity(ConsentWallActivity.class, wall).setup().get().isFinishing());
        assertEquals("obtained", App.INSTANCE.consentProvider.getConsentStatus().name());
        shadowOf(launcher).receiveResult(wall, Activity.RESULT_OK, null);
        assertEquals(".ui.TabContainerActivity", opened(launcher));
        assertEquals(".ui.TabContainerActivity", opened(launch()));
    }

    @Test
    public void analyticsConsentMustBeAnsweredAndTheAnswerReachesTheProviders() {
        App.getConfig().helpScreens.clear();
        App.INSTANCE.consentProvider = null;
        LauncherActivity launcher = launch();
        Intent ask = shadowOf(launcher).getNextStartedActivity();
        assertEquals(".ui.AnalyticsConsentActivity", ask.getComponent().getShortClassName());

        AnalyticsConsentActivity consent = Robolectric.buildActivity(AnalyticsConsentActivity.class, ask).setup().get();
        consent.onBackPressed();
        assertFalse(consent.isFinishing());
        ((ViewGroup) content(consent)).getChildAt(2).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(false, recorder.enabledAs);
        assertTrue(AnalyticsConsentActivity.hasShown());

        shadowOf(launcher).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(".ui.TabContainerActivity", opened(launcher));
    }

    @Test
    public void launchLinkGoesToTheAppAndTheMainScreenOpensOnlyWhenNoHandlerOpensIt() {
        gatesOff();
        LauncherActivity launcher = launch(link("pugpigbolt://handled/story"), true);
        assertEquals(Uri.parse("pugpigbolt://handled/story"), recorder.links.get(0));
        assertNull(opened(launcher));
        assertTrue(launcher.isFinishing());

        assertEquals(".ui.TabContainerActivity", opened(launch(link("pugpigbolt://story/2"), true)));
        assertEquals(Uri.parse("pugpigbolt://story/2"), recorder.links.get(1));
    }

    @Test
    public void onTopOfARunningAppTheLinkIsParkedWhileLoginIsRequired() {
        gatesOff();
        assertTrue(launch(new Intent(Intent.ACTION_MAIN), false).isFinishing());

        App.getConfig().requireLogin = true;
        LauncherActivity onTop = launch(link("pugpigbolt://story/3"), false);
        assertTrue(onTop.isFinishing());
        assertEquals(Uri.parse("pugpigbolt://story/3"), LauncherActivity.futureDeepLink);
        assertTrue(recorder.links.isEmpty());
    }

    @Test
    public void notificationOpenTracksItsCampaign() {
        gatesOff();
        launch(new Intent(Intent.ACTION_MAIN).putExtra(LauncherActivity.FROM_NOTIFICATION, true)
                .putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, "spring"), true);
        assertEquals("Open spring", recorder.events.get(0));
    }
}

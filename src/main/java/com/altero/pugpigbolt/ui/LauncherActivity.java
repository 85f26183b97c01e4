package com.altero.pugpigbolt.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * This is responsible for showing a splash screen while starting the main Bolt app. Once the app is
 * ready, it launches TabContainerActivity and finishes to bring it into the foreground.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * Static flags and links are shared across launcher instances for the life of the process.
     */
    public static boolean isLaunching = false;
    public static String FROM_NOTIFICATION = "com.altero.pugpigbolt.ui.LauncherActivity.FROM_NOTIFICATION";
    public static String NOTIFICATION_CAMPAIGN = "com.altero.pugpigbolt.ui.LauncherActivity.NOTIFICATION_CAMPAIGN"; //For analytics

    /**
     * All three results lead back to startApp, which re-checks each gate in order.
     */
    private static final int REQUEST_HELP_SCREENS = 4352;
    private static final int REQUEST_ANALYTICS_CONSENT = 4353;
    private static final int REQUEST_CONSENT_WALL = 4354;

    /**
     * Set once, so the Lottie splash plays at most once per process.
     */
    private static boolean hasSeenLaunchAnimation = false;
    /**
     * Set before the wall is opened, so the consent wall is offered once per process even if it is
     * dismissed.
     */
    private static boolean hasRequestedConsent = false;

    private Uri pendingDeepLink = null;
    /**
     * Set from outside, for example by the OneSignal click handler. Consumed and cleared in
     * processDeepLink.
     */
    public static Uri futureDeepLink = null;

    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Guards against registering the auth listener more than once.
     */
    private boolean listeningForAuthChanges = false;
    private boolean expectingLoginResponse = false;

    //#region - Lifecycle

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLaunching = true;

        // Set deep link if it came with the launch intent
        if (getIntent() != null) {
            Bundle data = getIntent().getExtras();
            if (data != null && data.getBoolean(FROM_NOTIFICATION)) {
                App.getAnalytics().trackNotificationOpen(data.getString(NOTIFICATION_CAMPAIGN));
            }
            Uri intentDeepLink = getIntent().getData();

            // A consumed auth redirect ends onCreate here with no splash and no startApp. When
            // this activity is task root, the auth listener starts the app after login.
            if (handleAuthRedirect(intentDeepLink)) {
                return;
            }

            // Take the deep link from the notification payload, or the launch intent,
            // this order allows notification payload to override deep link that came on the
            // app launch.
            pendingDeepLink = AppFirebaseMessagingService.processLaunchNotification(data);
            // Falls back to the intent's data only when the notification yields no link.
            if (pendingDeepLink == null) {
                pendingDeepLink = intentDeepLink;
            }
        }

        // Launched on top of an existing task, for example from a link while the app is running.
        if (!isTaskRoot()) {
            // Hmm! Did we just open a deep link but app is foregrounded & needs auth?
            if (App.getAuth().requiresLogin()) {
                // The link is parked until login completes on the existing task, and this launcher
                // closes.
                futureDeepLink = pendingDeepLink;
                finish();
                return;
            }

            // If we have a deep link, carry on and process it,
            // else return to prev view.
            if (!hasDeepLink()) {
                finish();

                return;
            }
        }

        // Full screen, hiding the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Only when the theme asks for a Lottie interstitial. Otherwise a plain spinner is shown.
        if (!hasSeenLaunchAnimation && App.getTheme().get_interstitial_ad_type() == BoltTheme.InterstitialAdTypes.lottie) {
            hasSeenLaunchAnimation = true;

            final LottieAnimationView animationView = new LottieAnimationView(this);

            // Disable clipping
            animationView.setClipToCompositionBounds(false);

            // This avoids scaling the lottie animations when they hit the edges of the screen
            animationView.setScaleType(ImageView.ScaleType.CENTER);

            animationView.setBackgroundColor(App.getTheme().getInterstitial_ad_background_colour());
            animationView.setAnimationFromJson(BoltBundle.activeBundle.getFileAsString(App.getTheme().getInterstitial_ad_animation_url()), "interstitial_ad");
            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Continue on the UI thread
                    LauncherActivity.this.runOnUiThread(() -> {
                        // The composition is only played once per process, so its cache is cleared
                        // before moving on.
                        LottieCompositionCache.getInstance().clear();

                        startAppWhenReady();
                    });
                }

                @Override
                    public void onAnimationCancel(Animator animation) { }
                @Override
                    public void onAnimationRepeat(Animator animation) { }
                @Override
                    public void onAnimationStart(Animator animation) { }
                }
            );

            setContentView(animationView);
            animationView.playAnimation();
        }
        else {
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());

            ProgressBar pb = new ProgressBar(this);
            // The spinner colour contrasts with the background: luminance above 0.5 gets a black
            // spinner. For example, white (1.0) gives black and navy (about 0.02) gives white.
            pb.setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.calculateLuminance(App.getTheme().getTimeline_backgroundColour()) > .5 ? Color.BLACK : Color.WHITE));
            pb.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            root.addView(pb);

            setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            startAppWhenReady();
        }

    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        // Replaces any pending link. A null intent or one without data clears it, and notification
        // extras are not read here.
        pendingDeepLink = intent != null ? intent.getData() : null;
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        // Removes by hashCode, the same key used by addOnAuthChanged.
        App.getAuth().removeOnAuthChanged(hashCode());

        isLaunching = false;

        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_HELP_SCREENS: startApp(); break;
            case REQUEST_ANALYTICS_CONSENT: startApp(); break;
            case REQUEST_CONSENT_WALL: startApp(); break;
        }
    }

    //#endregion - Lifecycle

    //#region - Launch process

    private void startAppWhenReady() {
        // When not ready, startApp waits for the AppIsReady broadcast. The receiver is
        // unregistered in onDestroy.
        if (App.isReady()) {
            startApp();
        }
        else {
            Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> map = new HashMap<>();
            map.put(AppBroadcastReceiver.Action.AppIsReady, data -> startApp());
            localBroadcastReceiver = AppBroadcastReceiver.register(this, map);
        }
    }

    //#endregion - Launch process

    //#region - Redirect urls from in-app web auth flow

    /**
     * Start listening for expected login result if we encounter auth redirect
     */
    private void startListeningForAuthChanges() {
        // Re-armed on every call, while the listener itself is registered only once.
        expectingLoginResponse = true;

        if (!listeningForAuthChanges) {
            listeningForAuthChanges = true;
            App.getAuth().addOnAuthChanged(hashCode(), isAuthorised -> {
                // Only the first authorised change after arming starts the app. Clearing the flag
                // prevents a second startApp.
                if (App.getAuth().isAuthorised() && expectingLoginResponse) {
                    expectingLoginResponse = false;
                    startApp();
                }
            });
        }
    }

    private boolean handleAuthRedirect(Uri url) {
        if (App.getAuth().isRedirectUrl(url)) {
            // We only want to start listening for auth changes if launcher is the first,
            // root activity - otherwise other parts of the app will handle redirect.

            if (isTaskRoot()) {
                startListeningForAuthChanges();
            }

            // True when auth consumed the URL, which makes onCreate stop.
            return App.getAuth().consumedWebAuthRedirectUrl(this, url);
        }

        return false;
    }

    //#endregion - Redirect urls from in-app web auth flow

    //#region - post launch start app / deeplink

    private boolean handleRequiredAuth() {
        if (App.getAuth().requiresLogin()) {
            startListeningForAuthChanges();
            // A false result lets startApp carry on to the next step.
            return App.getAuth().launchLoginActivity(this, PugpigAuthorisation.AuthSessionType.requiredAuth);
        }

        return false;
    }

    private void startApp() {
        if (handleRequiredAuth()) {
            return;
        }

        // Gates run in order: login, onboarding, consent wall, analytics consent, then the deep
        // link or the main screen. Each gate returns here through onActivityResult.
        if (!App.getConfig().helpScreens.isEmpty() && !OnboardingActivity.hasShownOnboarding()) {
            Intent helpScreens = new Intent(this, OnboardingActivity.class);
            startActivityForResult(helpScreens, REQUEST_HELP_SCREENS);
        }
        else if (App.INSTANCE.consentProvider != null && !hasRequestedConsent) {
            hasRequestedConsent = true;

            Intent consentWall = new Intent(this, ConsentWallActivity.class);
            startActivityForResult(consentWall, REQUEST_CONSENT_WALL);
        }
        else if (App.getAnalytics().isConsentEnabled() && !AnalyticsConsentActivity.hasShown()) {
            Intent termsScreen = new Intent(this, AnalyticsConsentActivity.class);
            // The consent screen must be answered before the launch can continue.
            termsScreen.putExtra("REQUIRE_RESPONSE", true);
            startActivityForResult(termsScreen, REQUEST_ANALYTICS_CONSENT);
        }
        else {
            if (processDeepLink()) {
                // Have processed deep link, exit launcher
                finish();
            } else {
                Intent intent = new Intent(this, TabContainerActivity.class);
                startActivity(intent);
                // No transition animation, so the splash gives way directly to the tab container.
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    private boolean hasDeepLink() {
        return pendingDeepLink != null || futureDeepLink != null;
    }

    private boolean processDeepLink() {
        if (hasDeepLink()) {
            // The link from this launch wins over a parked one. Both are cleared first so neither
            // is handled twice.
            Uri deepLinkUri = pendingDeepLink != null ? pendingDeepLink : futureDeepLink;
            pendingDeepLink = null;
            futureDeepLink = null;
            // True means the link opened its own screen, so TabContainerActivity is not started.
            return App.handleDeepLink(this, deepLinkUri, true);
        }
        else {
            return false;
        }
    }

    //#endregion - post launch start app deeplink
}

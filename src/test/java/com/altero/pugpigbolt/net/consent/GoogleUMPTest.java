package com.altero.pugpigbolt.net.consent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleUMPTest {

    private final TabContainerActivity activity = Robolectric.setupActivity(TabContainerActivity.class);
    private final List<Boolean> reports = new ArrayList<>();

    private static GoogleUMP ump() {
        return (GoogleUMP) App.INSTANCE.consentProvider;
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? connectivity.getActiveNetworkInfo() : null);
    }

    @Test
    public void firstUpdateShowsTheFormAndKeepsTheStatusThenALaterLaunchReportsItAtOnce() {
        assertEquals(ConsentProvider.Status.unknown, ump().getConsentStatus());
        ump().requestConsentInfoUpdate(activity, reports::add);
        assertEquals(List.of(true), reports);
        assertEquals(ConsentProvider.Status.obtained, ump().getConsentStatus());

        // A new provider, as on the next launch, reports the kept status before UMP answers.
        setNetwork(false);
        GoogleUMP later = new GoogleUMP(App.getConfig().googleUMP);
        later.requestConsentInfoUpdate(activity, reports::add);
        assertEquals(List.of(true, true), reports);
    }

    @Test
    public void failedUpdateReportsFalseOnce() {
        setNetwork(false);
        ump().requestConsentInfoUpdate(activity, reports::add);
        assertEquals(List.of(false), reports);
        assertEquals(ConsentProvider.Status.unknown, ump().getConsentStatus());
    }

    @Test
    public void consentDataIsReadAsStringsOrInts() {
        ump().requestConsentInfoUpdate(activity, reports::add);
        assertTrue(ump().getConsentData("IABTCF_TCString").length() > 0);
        assertEquals("1", ump().getConsentData("IABTCF_gdprApplies"));
        assertEquals("", ump().getConsentData("IABTCF_PurposeConsents"));
    }

    @Test
    public void privacyOptionsLinkOpensTheFormOnTheForegroundActivityAndKeepsTheNewStatus() {
        setNetwork(false);
        ump().requestConsentInfoUpdate(activity, reports::add);
        assertTrue(App.handleDeepLink(activity, Uri.parse("consent://options"), false));
        assertEquals(ConsentProvider.Status.obtained, ump().getConsentStatus());
        assertEquals(ConsentProvider.Status.obtained, new GoogleUMP(App.getConfig().googleUMP).getConsentStatus());
        assertFalse(App.handleDeepLink(activity, Uri.parse("consent://other"), false));
    }

    @Test
    public void resetClearsTheConsent() {
        ump().requestConsentInfoUpdate(activity, reports::add);
        ump().reset();
        assertEquals("", ump().getConsentData("IABTCF_TCString"));
    }
}

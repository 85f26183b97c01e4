package com.altero.pugpigbolt.net.consent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.consent.ConsentProvider.Status;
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
    private final GoogleUMP ump = (GoogleUMP) App.INSTANCE.consentProvider;
    private final List<Boolean> reports = new ArrayList<>();

    private static void goOffline() {
        shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void updateShowsTheFormKeepsTheStatusAndALaterLaunchReportsItAtOnce() {
        ump.requestConsentInfoUpdate(activity, reports::add);
        assertEquals(Status.obtained, ump.getConsentStatus());
        // A new provider, as on the next launch, reports the kept status before UMP answers.
        goOffline();
        new GoogleUMP(App.getConfig().googleUMP).requestConsentInfoUpdate(activity, reports::add);
        assertEquals(List.of(true, true), reports);
    }

    @Test
    public void failedUpdateReportsFalseOnceAndPrivacyOptionsKeepTheNewStatus() {
        goOffline();
        ump.requestConsentInfoUpdate(activity, reports::add);
        assertEquals(List.of(false), reports);
        assertEquals(Status.unknown, ump.getConsentStatus());

        assertTrue(App.handleDeepLink(activity, Uri.parse("consent://options"), false));
        assertEquals(Status.obtained, new GoogleUMP(App.getConfig().googleUMP).getConsentStatus());
        assertFalse(App.handleDeepLink(activity, Uri.parse("consent://other"), false));
    }

    @Test
    public void consentDataIsReadAsStringsOrIntsAndResetClearsIt() {
        ump.requestConsentInfoUpdate(activity, reports::add);
        assertEquals("1", ump.getConsentData("IABTCF_gdprApplies"));
        assertEquals("", ump.getConsentData("IABTCF_PurposeConsents"));
        assertNotEquals("", ump.getConsentData("IABTCF_TCString"));
        ump.reset();
        assertEquals("", ump.getConsentData("IABTCF_TCString"));
    }
}

/*
 * Stand-in for Google's User Messaging Platform, which no registry here serves. It shows no form: a
 * required form is answered with consent, which writes the TCF values into the default shared
 * preferences as UMP does. Status: unknown, then required after an update, then obtained.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            giveConsent(activity);
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        giveConsent(activity);
        listener.onConsentFormDismissed(null);
    }

    private static void giveConsent(Context context) {
        getConsentInformation(context).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        // Not a real TC string: it records only when consent was given.
        tcf(context).edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "stand-in." + System.currentTimeMillis()).apply();
    }

    static SharedPreferences tcf(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

/*
 * Stand-in for Google's User Messaging Platform, which no registry here serves: only what the app
 * calls. It shows no form: a required form is answered with consent at once, which writes the TCF
 * values into the default shared preferences as UMP does. The status is unknown until an update, then
 * required until consent is given, then obtained. An update fails when the device has no network.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    failure.onConsentInfoUpdateFailure(new FormError(2, "No internet connection."));
                    return;
                }
                if (getConsentStatus() != ConsentStatus.OBTAINED) {
                    status(context).edit().putInt("status", ConsentStatus.REQUIRED).apply();
                }
                success.onConsentInfoUpdateSuccess();
            }

            @Override
            public int getConsentStatus() {
                return status(context).getInt("status", ConsentStatus.UNKNOWN);
            }

            @Override
            public void reset() {
                status(context).edit().clear().apply();
                tcf(context).edit().remove("IABTCF_gdprApplies").remove("IABTCF_TCString").apply();
            }
        };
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
        status(context).edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).apply();
        // Not a real TC string: it records only when consent was given.
        tcf(context).edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "stand-in." + System.currentTimeMillis()).apply();
    }

    private static SharedPreferences status(Context context) {
        return context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    private static SharedPreferences tcf(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

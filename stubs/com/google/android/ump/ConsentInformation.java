/* Stand-in: see UserMessagingPlatform. Its status is kept in shared preferences, as UMP keeps it. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;

public class ConsentInformation {

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Offline, this stub fails at once with error code 2. Online it sends no request and turns
        // any status but obtained into required, whereas UMP fetches the status from Google's
        // servers.
        if (network == null || !network.isConnected()) {
            failure.onConsentInfoUpdateFailure(new FormError(2, "No internet connection."));
            return;
        }
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            setConsentStatus(ConsentStatus.REQUIRED);
        }
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return status().getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        status().edit().putInt("status", status).apply();
    }

    public void reset() {
        status().edit().clear().apply();
        UserMessagingPlatform.tcf(context).edit().remove("IABTCF_gdprApplies").remove("IABTCF_TCString").apply();
    }

    private SharedPreferences status() {
        return context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }
}

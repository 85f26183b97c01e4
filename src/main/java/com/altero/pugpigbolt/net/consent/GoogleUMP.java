package com.altero.pugpigbolt.net.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.List;

public class GoogleUMP implements ConsentProvider, DeeplinkHandler {

    private static final String CONSENT_STATUS = "com.altero.bolt.googleump.consentstatus";

    /**
     * Apart from the constructor, this is written only through setConsentStatus, which also
     * persists it.
     */
    private Status status;
    private ConsentInformation consentInformation;

    //#region - Constructor and init

    public GoogleUMP(BoltConfig.EmptyConfig config) {
        String consentStatus = App.getSharedPreferences().getString(CONSENT_STATUS, "");
        try {
            // An empty (never stored) or unrecognised name makes valueOf throw, and the status
            // falls back to unknown.
            status = Status.valueOf(consentStatus);
        }
        catch (IllegalArgumentException e) {
            status = Status.unknown;
        }
    }

    //#endregion - Constructor and init

    //#region - ConsentProvider

    @Override
    public void requestConsentInfoUpdate(Activity activity, IRunnableWith<Boolean> completion) {
        // Only obtained and not_required count as settled; with required or unknown, the caller
        // waits for the network result. The completion runs at most once: after an early call, the
        // success path passes null and the error path skips it.
        boolean didCallCompletion = (status == Status.obtained || status == Status.not_required);
        if (didCallCompletion) {
            // If there's already a consent status in place in the shared prefs, report it straight away.
            App.getLog().d("UMP cached consent consent status %s", status);
            completion.run(true);
        }

        // Or wait for an update:
        consentInformation = UserMessagingPlatform.getConsentInformation(App.getContext());
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // On success, load consent form if required.
                    showConsentFormIfRequired(activity, didCallCompletion ? null : completion);

                },
                formError ->
                    // On error, log a warning and callback with failure value if we didn't do it already.
                    {
                        App.getLog().w("Failed to get UMP consent: %s / %s", formError.getErrorCode(), formError.getMessage());
                        if (!didCallCompletion) {
                            completion.run( false);
                        }
                    }
        );
    }

    @Override
    public Status getConsentStatus() {
        return status;
    }

    @Override
    public String getConsentData(String key) {
        // UMP stores the consent data in the default shared preferences.
        // The values may be Integers or Strings, so a ClassCastException tells us which.

        String defaultValue = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        try {
            return prefs.getString(key, defaultValue);
        }
        catch (ClassCastException e) {
            try {
                // The sentinel default marks a missing int key, which is reported as the empty
                // string. A key holding some other type falls through to the inner catch.
                int intValue = prefs.getInt(key, -80085);
                return intValue == -80085 ? defaultValue : Integer.toString(intValue);
            }
            catch (ClassCastException e2) {
                return defaultValue;
            }
        }
    }

    @Override
    public void reset() {
        // This is null until requestConsentInfoUpdate has run, and then there is nothing to reset.
        if (consentInformation != null) {
            consentInformation.reset();
        }
    }

    @Override
    public boolean openUri(Context context, Uri uri) {
        //eg consent://options

        if ("consent".equalsIgnoreCase(uri.getScheme())) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.isEmpty() && "options".equals(uri.getHost()) &&
                    App.foregroundActivity() instanceof AppCompatActivity) {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        App.foregroundActivity(),
                    formError -> {
                        if (formError == null) {
                            // We must rely on the status returned by UMP here, it's possible that user settings in the form affect the new status
                            setConsentStatus(getUMPConsentStatus());
                        }
                        else {
                            App.getLog().w("Failed to show UMP privacy options: %s / %s", formError.getErrorCode(), formError.getMessage());
                        }
                    });

                // True is returned as soon as the form is requested, before the user closes it.
                return true;
            }
        }

        return false;
    }

    //#endregion - ConsentProvider

    //#region - Utilities

    private void setConsentStatus(Status status) {
        this.status = status;
        App.getSharedPreferences().edit().putString(CONSENT_STATUS, status.name()).apply();
    }

    private Status getUMPConsentStatus() {
        if (consentInformation != null) {
            // Any other UMP status falls through to unknown.
            switch (consentInformation.getConsentStatus()) {
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    return Status.not_required;
                case ConsentInformation.ConsentStatus.REQUIRED:
                    return Status.required;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    return Status.obtained;
            }
        }

        return Status.unknown;
    }

    private void showConsentFormIfRequired(Activity activity, IRunnableWith<Boolean> completion) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            formError -> {
                if (formError != null) {
                    // Error loading or presenting form.
                    App.getLog().w("Failed to gather UMP consent: %s / %s", formError.getErrorCode(), formError.getMessage());
                }
                else {
                    // User consent initialization complete.
                    setConsentStatus(getUMPConsentStatus());

                    App.getLog().d("UMP consent requested, consent status %s", status);
                }

                if (completion != null) {
                    // The completion reports true only when the form step finished without error,
                    // including when no form was needed.
                    completion.run(formError == null);
                }
            }
        );
    }

    //#endregion - Utilities
}

/* Stand-in for UMP's ConsentForm, its listener only: see UserMessagingPlatform. */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}

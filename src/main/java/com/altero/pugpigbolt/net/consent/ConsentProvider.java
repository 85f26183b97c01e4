package com.altero.pugpigbolt.net.consent;

import android.app.Activity;

import com.altero.pugpigbolt.util.IRunnableWith;

public interface ConsentProvider {

    enum Status { unknown, required, not_required, obtained }

    /**
     * Brings the consent up to date, asking the user where needed; completion runs once, with
     * whether it succeeded.
     */
    void requestConsentInfoUpdate(Activity activity, IRunnableWith<Boolean> completion);

    Status getConsentStatus();

    String getConsentData(String key);

    void reset();
}

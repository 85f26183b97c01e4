/*
 * A consent service whose update reports completion through a Boolean callback;
 * ConsentWallActivity finishes once that callback runs.
 */
package com.altero.pugpigbolt.net.consent;

import android.app.Activity;

import com.altero.pugpigbolt.util.IRunnableWith;

public interface ConsentProvider {

    enum Status { unknown, required, not_required, obtained }

    void requestConsentInfoUpdate(Activity activity, IRunnableWith<Boolean> completion);

    Status getConsentStatus();

    String getConsentData(String key);

    void reset();
}

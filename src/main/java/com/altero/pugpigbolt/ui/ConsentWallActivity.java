/*
 * Asks the consent provider for an update and closes when it reports, whatever the result; needs
 * App's consentProvider to be set.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import com.altero.pugpigbolt.App;

public class ConsentWallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.INSTANCE.consentProvider.requestConsentInfoUpdate(this, success -> finish());
    }
}

/*
 * Builds its screen in code from a question and two buttons. Either button stores the answer under
 * ALLOWED, sets each analytics provider's enabled flag to match, and finishes with RESULT_OK. App
 * reads the same key on a later start when it creates the push provider.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;

/**
 * Asks whether analytics may run. The answer is kept, and turns the analytics providers on or off.
 * With REQUIRE_RESPONSE it can't be left without an answer.
 */
public class AnalyticsConsentActivity extends BaseActivity {

    public static final String ALLOWED = "com.altero.pugpigbolt.analytics.allowed";

    public static boolean hasShown() {
        // True once either answer has been stored, since only the key's presence is checked.
        return App.getSharedPreferences().contains(ALLOWED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(this);
        question.setText(R.string.analytics_consent_question);
        root.addView(question);
        root.addView(answerButton(R.string.analytics_consent_allow, true));
        root.addView(answerButton(R.string.analytics_consent_deny, false));
        setContentView(root);
    }

    private Button answerButton(int text, boolean allowed) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            // Stored so that a later App.start creates the push provider with the same setting.
            App.getSharedPreferences().edit().putBoolean(ALLOWED, allowed).apply();
            for (AnalyticsProvider provider : App.getAnalytics().providers) {
                provider.setEnabled(allowed);
            }
            setResult(RESULT_OK);
            finish();
        });
        return button;
    }

    @Override
    public void onBackPressed() {
        // Skipping super swallows the back press when the extra is true; the extra defaults to
        // false, so back works normally otherwise.
        if (!getIntent().getBooleanExtra("REQUIRE_RESPONSE", false)) {
            super.onBackPressed();
        }
    }
}

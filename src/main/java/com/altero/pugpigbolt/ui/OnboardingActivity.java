/*
 * Shows the config's help screens one at a time as bundle images, moving on with Next. After the
 * last screen it stores SHOWN, so hasShownOnboarding turns true, then finishes with RESULT_OK.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;

public class OnboardingActivity extends BaseActivity {

    private static final String SHOWN = "com.altero.pugpigbolt.onboarding.shown";

    private ImageView helpScreen;
    /**
     * Position in helpScreens; the list must be non-empty, since onCreate shows entry 0 straight
     * away.
     */
    private int index = 0;

    public static boolean hasShownOnboarding() {
        return App.getSharedPreferences().getBoolean(SHOWN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        helpScreen = new ImageView(this);
        root.addView(helpScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button next = new Button(this);
        next.setText(R.string.next);
        next.setOnClickListener(v -> next());
        root.addView(next);
        setContentView(root);
        show();
    }

    private void show() {
        // Each path is opened from the active bundle and decoded into a bitmap.
        helpScreen.setImageBitmap(BitmapFactory.decodeStream(BoltBundle.activeBundle.getFile(App.getConfig().helpScreens.get(index))));
    }

    private void next() {
        // With three screens, taps move index to 1 and then 2; the third tap makes it 3, no longer
        // below 3, so the activity finishes.
        if (++index < App.getConfig().helpScreens.size()) {
            show();
        }
        else {
            App.getSharedPreferences().edit().putBoolean(SHOWN, true).apply();
            setResult(RESULT_OK);
            finish();
        }
    }
}

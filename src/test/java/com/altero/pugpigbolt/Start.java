package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app under Robolectric as Android does: the manifest's Application, then LauncherActivity,
 * with -Dlink=URL as the intent's data if given. Prints the screen that the launcher opens and the
 * app's log. Not a test: mvn -q test -Dtest=Start [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            System.out.println("log: " + item.msg);
        }
        System.out.println("The launcher opened: " + (opened == null ? "nothing"
                : opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getData()));
    }
}

package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.LauncherActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app as Android does, with -Dlink as the launch intent's data if given, and
 * prints the app's log and the screen that the launcher opens. mvn -q test -Dtest=Start [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        String link = System.getProperty("link");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        LauncherActivityTest.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        ShadowLog.getLogsForTag("PugpigBolt").forEach(item -> System.out.println("log: " + item.msg));
        System.out.println("The launcher opened: " + shadowOf(launcher).getNextStartedActivity());
    }
}

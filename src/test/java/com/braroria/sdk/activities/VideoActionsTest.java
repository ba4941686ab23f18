/*
 * Checks the action buttons shown after a video ends, and how completions are reported per video
 * URL. The first screen gets a launchable installed app, the second repeats that URL, and the
 * third uses a new URL with a dial action. At the end the server must hold two completion reports,
 * plus one download-click report for each tapped action.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {

    @Test
    public void actionsLaunchInstalledAppOrCallAndCompletionIsReportedOncePerVideo() throws Exception {
        AdServer server = Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"921\", \"identifier\": \"com.example.eddy\", \"actions\": ["
                + "{\"type\": 1, \"link_type\": 1, \"title\": \"Install\", \"url\": \"market://details?id=com.example.eddy\", \"launch\": true},"
                + "{\"type\": 3, \"link_type\": 3, \"title\": \"Call us\", \"url\": \"tel:0212345678\"}]}]}");
        // Registering com.example.eddy with a MAIN/LAUNCHER activity makes the package look
        // installed and launchable, which turns the Install action marked launch into a "Launch
        // app" button.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName eddy = new ComponentName("com.example.eddy", "com.example.eddy.Main");
        packages.addActivityIfNotPresent(eddy);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(eddy, launcher);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Jobs.startGame();

        VideoScreen first = new VideoScreen("921", "http://video.example/eddy.mp4", 0);
        first.complete();
        Jobs.await(() -> Jobs.text(first.activity, "Thank you for watching.") != null);
        // The button starts the app's own package rather than the market URL, and sets RESULT_OK.
        Jobs.text(first.activity, "Launch app").performClick();
        assertEquals("com.example.eddy", app.getNextStartedActivity().getComponent().getPackageName());
        assertEquals(Activity.RESULT_OK, shadowOf(first.activity).getResultCode());

        // Same campaign and URL again: completion finishes at once with RESULT_OK, with no dialog
        // and no second completion report.
        VideoScreen again = new VideoScreen("921", "http://video.example/eddy.mp4", 0);
        again.complete();
        assertTrue(again.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again.activity).getResultCode());

        VideoScreen other = new VideoScreen("921", "http://video.example/other.mp4", 0);
        other.complete();
        Jobs.await(() -> Jobs.text(other.activity, "Call us") != null);
        // A tel: action opens the dialer with ACTION_DIAL rather than calling directly.
        Jobs.text(other.activity, "Call us").performClick();
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        Jobs.await(() -> server.calls("/api/did_click_download_from_video").size() == 2);
        assertEquals(2, server.calls("/api/did_complete_video").size());
        // click_type carries each action's link_type, 1 for the launch and 3 for the call.
        assertEquals("1", server.calls("/api/did_click_download_from_video").get(0).params.get("click_type"));
        assertEquals("3", server.calls("/api/did_click_download_from_video").get(1).params.get("click_type"));
    }
}

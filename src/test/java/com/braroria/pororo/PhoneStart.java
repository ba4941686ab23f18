/*
 * Starts the game under Robolectric the way a device would: a local AdServer serving a JSON data
 * file, then MainActivity, then the SDK setup calls the Unity scripts make at start. It then lets
 * the main looper and real time run until the recorded Unity messages and the offer icon stop
 * changing, and prints both. Values come from system properties with fixed defaults, and the API
 * URL must be set before the activity and wrapper calls so that they use it.
 */
package com.braroria.pororo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as a phone does, under Robolectric (not part of the default test run):
 * the ad-server stand-in, MainActivity, then what the game's Unity scripts do at start.
 * mvn -B test -Dtest=PhoneStart [-Dpororo.appId=.. -Dpororo.secretKey=.. -Dpororo.userId=..
 * -Dpororo.data=stubs/adserver/sample.json -Dbraroria.api.url=..]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        // Sends Robolectric log output to the console so the SDK's log lines show during the run.
        ShadowLog.stream = System.out;
        AdServer server = new AdServer(new File(System.getProperty("pororo.data", "stubs/adserver/sample.json")), 0).start();
        // The braroria.api.url property overrides the local server's URL.
        Constants.BRARORIA_API_URL = System.getProperty("braroria.api.url", server.getUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same order as the game: callback handler name, user id, app id with secret key, then the
        // offer icon request.
        BraroriaWrapper.setCallbackHander("BraroriaManager");
        BraroriaWrapper.setUserID(System.getProperty("pororo.userId", "player1"));
        BraroriaWrapper.initAppID(System.getProperty("pororo.appId", "pororo"), System.getProperty("pororo.secretKey", "pororo-secret"));
        BraroriaWrapper.showOfferCon(10, 10, Braroria.OFFER_ICON_NORMAL);

        // settled: nothing new for three seconds, thirty at the most
        String state = "";
        long changed = System.currentTimeMillis();
        long end = changed + 30000;
        // Ends when the state has not changed for three seconds or thirty seconds have passed;
        // with changes at 1 s and 2.5 s, the loop stops at about 5.5 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - changed < 3000) {
            // idleFor advances the main looper clock by 100 ms and runs tasks due by then, while
            // the sleep gives work outside the main looper real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Combines the message count and the icon description, so a new message or an icon
            // appearing, moving or resizing counts as a change.
            String now = UnityPlayer.messages.size() + ":" + describeIcon(activity);
            if (!now.equals(state)) {
                state = now;
                changed = System.currentTimeMillis();
            }
        }

        System.out.println("== Unity messages sent:");
        for (String message : UnityPlayer.messages) {
            System.out.println("  " + message);
        }
        String icon = describeIcon(activity);
        System.out.println("== Offer icon over MainActivity: " + (icon != null ? "yes, " + icon : "no"));
        server.stop();
    }

    private static String describeIcon(MainActivity activity) {
        View icon = Jobs.icon(activity);
        // Null when Jobs.icon returns no view; otherwise the view's left and top offsets and its
        // width and height in pixels.
        return icon == null ? null : "at " + icon.getLeft() + "," + icon.getTop() + " size " + icon.getWidth() + "x" + icon.getHeight();
    }
}

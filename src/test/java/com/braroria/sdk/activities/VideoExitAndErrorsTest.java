/*
 * Drives VideoViewActivity through early exits and failures, each on a new VideoScreen with a
 * 60-second video, against a server that lists only campaign 911. Leaving a rewarded video or
 * hitting a player error ends with RESULT_CANCELED after OK. Leaving while the reward is being
 * requested ends with RESULT_OK. A failed reward request, whether for an unlisted campaign or a
 * stopped server, also cancels, and the failed URL is played and reported again once a server is
 * back.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoExitAndErrorsTest {

    /**
     * Confirms the open dialog with OK and expects the screen to finish canceled.
     */
    private static void assertCanceled(VideoScreen video) {
        Jobs.text(video.activity, "OK").performClick();
        assertTrue(video.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video.activity).getResultCode());
    }

    @Test
    public void closingEarlyAsksFirstAndErrorsEndCanceled() throws Exception {
        String data = "{\"offers\": [{\"ad_campaign_id\": \"911\"}]}";
        AdServer server = Jobs.server(data);
        Jobs.startGame();

        VideoScreen paid = new VideoScreen("911", "http://video.example/paid.mp4", 10);
        // At position 0 of a 60000 ms video the remaining label reads -1:00.
        Jobs.await(() -> Jobs.text(paid.activity, "-1:00") != null);
        paid.activity.onBackPressed();
        // With amount 10 the back prompt names the lost reward and the 60 seconds left.
        assertNotNull(Jobs.text(paid.activity, "If you close now, you will not earn 10 Gold. 60 seconds left."));
        assertCanceled(paid);

        VideoScreen free = new VideoScreen("911", "http://video.example/free.mp4", 0);
        Jobs.await(() -> Jobs.text(free.activity, "-1:00") != null);
        Jobs.find(free.activity.getWindow().getDecorView(), v -> v.getId() == 1002).performClick();
        Jobs.text(free.activity, "Cancel").performClick();
        assertFalse(free.activity.isFinishing());
        free.activity.onBackPressed();
        // With amount 0 the prompt speaks of the remaining time, not a reward.
        assertNotNull(Jobs.text(free.activity, "The video ends in 60 seconds. Close anyway?"));

        VideoScreen broken = new VideoScreen("911", "http://video.example/broken.mp4", 10);
        broken.player.getOnErrorListener().onError(null, 1, 0);
        assertNotNull(Jobs.text(broken.activity, "This video cannot be played."));
        assertCanceled(broken);

        VideoScreen requesting = new VideoScreen("911", "http://video.example/requesting.mp4", 10);
        requesting.complete();
        requesting.activity.onBackPressed();
        assertNotNull(Jobs.text(requesting.activity, "Your reward is being requested. Close anyway?"));
        Jobs.text(requesting.activity, "OK").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(requesting.activity).getResultCode());

        // Campaign 999 is not in the server data, and its reward request fails.
        VideoScreen refused = new VideoScreen("999", "http://video.example/refused.mp4", 10);
        refused.complete();
        Jobs.await(() -> Jobs.text(refused.activity, "The reward could not be requested. Please try again later.") != null);
        assertCanceled(refused);

        VideoScreen lost = new VideoScreen("911", "http://video.example/lost.mp4", 10);
        server.stop();
        lost.complete();
        Jobs.await(() -> Jobs.text(lost.activity, "The reward could not be requested. Please try again later.") != null);
        assertCanceled(lost);
        // Unlike a reported URL, the lost one does not finish at once on completion, and its
        // completion reaches the new server.
        AdServer again = Jobs.server(data);
        VideoScreen replay = new VideoScreen("911", "http://video.example/lost.mp4", 10);
        replay.complete();
        assertFalse(replay.activity.isFinishing());
        Jobs.await(() -> again.calls("/api/did_complete_video").size() == 1);
    }
}

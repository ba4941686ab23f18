/*
 * Follows a rewarded video from the offer page to its end. click_video starts VideoViewActivity
 * for campaign 901, and the test prepares the player as a 90-second video. It then seeks, checks
 * the time labels, the progress bar and the control-bar toggling, and completes the video. After
 * that it checks the completion report, the reward message to Unity and the styled reward text.
 * Tapping the link_type 4 action finishes the screen with RESULT_OK; handed back to the offer
 * page, that result finishes it and makes 902 current.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.resource.DataCenter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    @Test
    public void watchedVideoRewardsAndItsDialogActs() throws Exception {
        AdServer server = Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"901\", \"type\": \"video\", \"name\": \"Eddy's Lab\","
                + " \"identifier\": \"com.example.eddy\", \"reward_id\": \"gold\", \"reward_amount\": 10, \"reward_currency\": \"Gold\","
                + " \"actions\": [{\"type\": 1, \"link_type\": 1, \"title\": \"Install\", \"url\": \"market://details?id=com.example.eddy\"},"
                + " {\"type\": 2, \"link_type\": 4, \"title\": \"Facebook\", \"url\": \"http://facebook.example/eddy\"}]},"
                + " {\"ad_campaign_id\": \"902\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        OfferPage page = OfferPage.open(game);
        page.load();

        page.follow("click_video");
        Jobs.await(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        VideoViewActivity video = Jobs.show(VideoViewActivity.class, intent);
        VideoView player = (VideoView) Jobs.find(video.getWindow().getDecorView(), v -> v instanceof VideoView);
        ShadowVideoView shadowPlayer = shadowOf(player);
        // The player is pointed at the server's video for campaign 901.
        assertEquals(server.getUrl() + "/video/901.mp4", shadowPlayer.getVideoURIString());

        shadowPlayer.setDuration(90000);
        // Duration is set before onPrepared fires, and preparing starts playback.
        shadowPlayer.getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
        // At 75500 of 90000 ms the labels read 1:15 elapsed and -0:14 remaining (14500 ms), both
        // cut to whole seconds.
        player.seekTo(75500);
        Jobs.await(() -> Jobs.text(video, "1:15") != null && Jobs.text(video, "-0:14") != null);
        ProgressBar progress = (ProgressBar) Jobs.find(video.getWindow().getDecorView(), v -> v instanceof ProgressBar);
        // The progress bar counts milliseconds of playback.
        assertEquals(75500, progress.getProgress());
        View bar = (View) progress.getParent();
        long now = SystemClock.uptimeMillis();
        // One tap hides the control bar that holds the progress bar, only after a wait, and a
        // second tap shows it again at once.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Jobs.await(() -> bar.getVisibility() == View.INVISIBLE);
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());

        shadowPlayer.getOnCompletionListener().onCompletion(null);
        Jobs.stopSpinner(video);
        Jobs.await(() -> Jobs.text(video, "Video complete") != null && !UnityPlayer.messages.isEmpty());
        assertEquals("901", server.calls("/api/did_complete_video").get(0).params.get("ad_campaign_id"));
        // The transaction id starts with the campaign id and a dash.
        assertTrue(UnityPlayer.messages.get(0).startsWith("Ads.RequestsToGiveRewardToUnity(reward_trans_id:901-"));
        // The reward text is the offer's amount and currency, then a blank line and the offer
        // name.
        TextView message = Jobs.text(video, "You earned 10 Gold.\n\nEddy's Lab");
        ForegroundColorSpan[] spans = ((Spanned) message.getText()).getSpans(0, message.getText().length(), ForegroundColorSpan.class);
        // Only the name is colored blue: its span starts at the name and runs to the end of the
        // text.
        assertEquals(Color.BLUE, spans[0].getForegroundColor());
        assertEquals("Eddy's Lab", message.getText().subSequence(((Spanned) message.getText()).getSpanStart(spans[0]), message.getText().length()).toString());
        assertNotNull(Jobs.text(video, "Install"));

        // The link_type 4 action opens its URL, reports click_type 4 and ends the video screen
        // with RESULT_OK.
        Jobs.text(video, "Facebook").performClick();
        assertEquals("http://facebook.example/eddy", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Jobs.await(() -> server.calls("/api/did_click_download_from_video").size() == 1);
        assertEquals("4", server.calls("/api/did_click_download_from_video").get(0).params.get("click_type"));
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertTrue(video.isFinishing());

        // Handing the video result back to the offer page closes it and moves on to offer 902.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(page.activity.isFinishing());
        Jobs.await(() -> "902".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));
    }
}

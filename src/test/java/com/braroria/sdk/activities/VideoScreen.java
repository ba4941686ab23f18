/*
 * Starts VideoViewActivity from a ClickResponse carrying the given video URL and reward amount in
 * Gold, plus the campaign id. It then prepares the player as a 60000 ms video, and complete()
 * later fires the player's completion. An amount of 0 gives the free-video prompts the tests
 * check.
 */
package com.braroria.sdk.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.braroria.sdk.Constants;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.response.ClickResponse;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** Test helper: the video screen for a click_video answer, its minute-long video prepared. */
final class VideoScreen {
    final VideoViewActivity activity;
    final ShadowVideoView player;

    VideoScreen(String campaignId, String videoUrl, int amount) {
        ClickResponse answer = new Gson().fromJson("{\"video_url\": \"" + videoUrl + "\", \"reward_amount\": " + amount
                + ", \"reward_currency\": \"Gold\"}", ClickResponse.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra(Constants.EXTRA_VIDEO, answer).putExtra(Constants.EXTRA_AD_CAMPAIGN_ID, campaignId);
        activity = Jobs.show(VideoViewActivity.class, intent);
        player = shadowOf((VideoView) Jobs.find(activity.getWindow().getDecorView(), v -> v instanceof VideoView));
        // Duration is set before onPrepared fires, so the screen starts from a 60000 ms video.
        player.setDuration(60000);
        player.getOnPreparedListener().onPrepared(null);
    }

    void complete() {
        player.getOnCompletionListener().onCompletion(null);
        Jobs.stopSpinner(activity);
    }
}

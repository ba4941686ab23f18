/*
 * Checks the stored list of given reward transaction ids across a start. Before initAppID the list
 * holds kept and gone, and the server's pending rewards for u1 are kept and new. kept is reported
 * with did_give_reward instead of reaching Unity again, gone is dropped without a report, and only
 * new goes to Unity. didGiveReward then stores new until its report is sent, and ignores an empty
 * id.
 */
package com.braroria.sdk.mocogaunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.preference.Preference;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BraroriaWrapperRewardTest {

    @Test
    public void givenRewardsAreReportedOnceAndForgotten() throws Exception {
        AdServer server = Jobs.server("{\"offers\": [], \"rewards\": ["
                + "{\"reward_trans_id\": \"kept\", \"reward_amount\": 1, \"user_id\": \"u1\"},"
                + "{\"reward_trans_id\": \"new\", \"reward_amount\": 2, \"user_id\": \"u1\"}]}");
        Context context = RuntimeEnvironment.getApplication();
        // given before the last start, and not yet confirmed by the server
        Preference.addRewardTransId(context, "kept");
        Preference.addRewardTransId(context, "gone");
        Robolectric.buildActivity(MainActivity.class).setup();
        BraroriaWrapper.setCallbackHander("Ads");
        BraroriaWrapper.setUserID("u1");

        BraroriaWrapper.initAppID("app1", "secret1");
        // The list empties once kept is reported and gone is dropped.
        Jobs.await(() -> Preference.getRewardTransIds(context).isEmpty());
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).contains("reward_trans_id:new|"));
        assertEquals("kept", server.calls("/api/did_give_reward").get(0).params.get("reward_trans_id"));

        BraroriaWrapper.didGiveReward("new");
        // The id is stored right away, before its report reaches the server.
        assertEquals(Arrays.asList("new"), Preference.getRewardTransIds(context));
        Jobs.await(() -> Preference.getRewardTransIds(context).isEmpty());
        assertEquals("new", server.calls("/api/did_give_reward").get(1).params.get("reward_trans_id"));

        BraroriaWrapper.didGiveReward("");
        assertTrue(Preference.getRewardTransIds(context).isEmpty());
    }
}

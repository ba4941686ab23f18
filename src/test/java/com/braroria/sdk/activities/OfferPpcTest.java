/*
 * Checks a pay-per-click offer. Following click_ppc on the offer page reports the click for
 * campaign 701 and finishes the page. It also sends Unity one reward message, opens the offer's
 * web_url and finally drops the offer. The answer's update_point_time of 1 schedules a currency
 * update, which the test reaches by idling the main looper past one second.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.resource.DataCenter;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferPpcTest {

    @Test
    public void payPerClickRewardsOpensTheWebAndRemovesTheOffer() throws Exception {
        AdServer server = Jobs.server("{\"update_point_time\": 1, \"offers\": [{\"ad_campaign_id\": \"701\", \"type\": \"ppc\","
                + " \"web_url\": \"http://loopy.example/\", \"reward_id\": \"gold\", \"reward_amount\": 5, \"reward_currency\": \"Gold\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        OfferPage page = OfferPage.open(game);
        page.load();

        page.follow("click_ppc");
        Jobs.await(() -> page.activity.isFinishing() && !UnityPlayer.messages.isEmpty());

        assertEquals("701", server.calls("/api/click_ppc").get(0).params.get("ad_campaign_id"));
        // The message lists the reward fields as name:value pairs joined by |, with the reward id,
        // amount and currency name taken from the offer.
        assertEquals("Ads.RequestsToGiveRewardToUnity(reward_trans_id:701-2|reward_amount:5|reward_id:gold|reward_name:Gold|user_id:u1)",
                UnityPlayer.messages.get(0));
        assertEquals("http://loopy.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // 1100 ms of fake time passes the 1-second update point, so the currency update is the
        // second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Ads.UpdateCurrencyToUnity()", UnityPlayer.messages.get(1));
        Jobs.await(() -> !DataCenter.getInstance().hasOffers());
    }
}

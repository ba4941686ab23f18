/*
 * Checks the startup path of initAppID. It sends a connect request with the app id, SDK version,
 * request time and a check code. It then hands the current user's pending rewards to Unity through
 * the "Ads" handler. Last comes a currency update, once update_point_time (here 2 seconds) has
 * passed on the main looper.
 */
package com.braroria.sdk.mocogaunityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BraroriaWrapperStartTest {

    @Test
    public void initAppIdConnectsAndHandsPendingRewardsToUnity() throws Exception {
        AdServer server = Jobs.server("{\"update_point_time\": 2, \"offers\": [], \"rewards\": ["
                + "{\"reward_trans_id\": \"t1\", \"reward_amount\": 100, \"reward_id\": \"gold\", \"reward_name\": \"Gold\", \"user_id\": \"u1\"},"
                + "{\"reward_trans_id\": \"t2\", \"reward_amount\": 5, \"reward_id\": \"gem\", \"reward_name\": \"Gem\", \"user_id\": \"u2\"}]}");
        Robolectric.buildActivity(MainActivity.class).setup();

        BraroriaWrapper.setCallbackHander("Ads");
        BraroriaWrapper.setUserID("u1");
        BraroriaWrapper.initAppID("app1", "secret1");
        Jobs.await(() -> !UnityPlayer.messages.isEmpty());

        Map<String, String> connect = server.calls("/api/connect").get(0).params;
        assertEquals("app1", connect.get("app_id"));
        assertEquals("1.0.6", connect.get("sdk_ver"));
        // check_code is the MD5 of app id, secret and req_time joined, as 32 lowercase hex digits;
        // %032x restores leading zeros that BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("app1secret1" + connect.get("req_time")).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), connect.get("check_code"));
        // Only t1 is sent, since t2 belongs to user u2.
        assertEquals("Ads.RequestsToGiveRewardToUnity(reward_trans_id:t1|reward_amount:100|reward_id:gold|reward_name:Gold|user_id:u1)",
                UnityPlayer.messages.get(0));

        // At 1900 ms of fake time no update has fired; 200 ms more passes the 2000 ms mark and it
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(1, UnityPlayer.messages.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Ads.UpdateCurrencyToUnity()", UnityPlayer.messages.get(1));
    }
}

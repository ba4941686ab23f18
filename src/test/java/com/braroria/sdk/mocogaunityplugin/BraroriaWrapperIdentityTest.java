/*
 * Checks where the user, app and device ids come from. ANDROID_ID is set in secure settings before
 * the game starts, and setUserID runs before initAppID. So connect and did_give_reward both carry
 * u1, and connect sends the device id as oudid.
 */
package com.braroria.sdk.mocogaunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BraroriaWrapperIdentityTest {

    @Test
    public void userAppAndDeviceIdentity() throws Exception {
        AdServer server = Jobs.server("{\"offers\": []}");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Right after the game starts the device id is still null, though ANDROID_ID is already
        // set.
        assertNull(BraroriaWrapper.getDeviceId());

        BraroriaWrapper.setUserID("u1");
        BraroriaWrapper.initAppID("app1", "secret1");
        BraroriaWrapper.didGiveReward("t9");
        // Both requests finish asynchronously, so the test waits until one of each has arrived.
        Jobs.await(() -> server.calls("/api/did_give_reward").size() == 1 && server.calls("/api/connect").size() == 1);

        assertEquals("u1", server.calls("/api/connect").get(0).params.get("user_id"));
        assertEquals("u1", server.calls("/api/did_give_reward").get(0).params.get("user_id"));
        assertEquals("dev42", server.calls("/api/connect").get(0).params.get("oudid"));
        assertEquals("u1", BraroriaWrapper.getUserID());
        assertEquals("dev42", BraroriaWrapper.getDeviceId());
        assertEquals("app1", BraroriaWrapper.getAppID());
        assertEquals("secret1", BraroriaWrapper.getSecretKey());
    }
}

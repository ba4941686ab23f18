/*
 * Checks that initAppID with an empty app id logs an error under the Braroria tag and sends no
 * connect request.
 */
package com.braroria.sdk.mocogaunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BraroriaWrapperEmptyAppIdTest {

    @Test
    public void emptyAppIdLogsAndDoesNotConnect() throws Exception {
        AdServer server = Jobs.server("{\"offers\": []}");
        Robolectric.buildActivity(MainActivity.class).setup();

        BraroriaWrapper.initAppID("", "secret1");
        // The absence of a call cannot be awaited, so the test lets half a second of wall time
        // pass before checking.
        long end = System.currentTimeMillis() + 500;
        Jobs.await(() -> System.currentTimeMillis() > end);

        assertTrue(server.calls("/api/connect").isEmpty());
        assertEquals("Invalid application. Check the app id and the secret key.", ShadowLog.getLogsForTag("Braroria").get(0).msg);
    }
}

/*
 * Checks what happens when the app goes to the background and comes back. Going to the background
 * closes the offer page, removes the icon and drops the offers. A showing that could not be sent
 * stays in the old icon log until a send succeeds. Coming back sends that log and connects again.
 * The test switches the app's importance by faking the process list.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.util.DateUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Makes ActivityManager report this app's single process at the given importance.
     */
    private static void setImportance(Context context, int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = importance;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setProcesses(Collections.singletonList(process));
    }

    @Test
    public void backgroundClosesTheSdkAndTheIconLogWaitsForASuccessfulSend() throws Exception {
        String data = "{\"offers\": [{\"ad_campaign_id\": \"a1\"}]}";
        AdServer server = Jobs.server(data);
        Context context = RuntimeEnvironment.getApplication();
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        Jobs.await(() -> Jobs.icon(game) != null);
        Jobs.icon(game).performClick();
        OfferViewActivity page = Jobs.show(OfferViewActivity.class, shadowOf(game).getNextStartedActivity());
        // A zero-hour hide, which the last assertion expects to have ended after the return to the
        // foreground.
        AdControl.getInstance().hideCampaign("zero", 0);

        // The server is stopped before the app goes to the background, so the icon log cannot be
        // sent and stays in the old log.
        server.stop();
        setImportance(context, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        Jobs.await(() -> page.isFinishing() && Jobs.icon(game) == null);
        assertFalse(DataCenter.getInstance().hasOffers());
        // The log key is today's GMT date and the campaign id; the one showing of "a1" counts 1.
        String log = "{\"" + DateUtil.getCurrentGMTDateString() + ":a1\":1}";
        assertEquals(log, Preference.getOfferConOldLog(context));
        assertEquals("{}", Preference.getOfferConLog(context));

        // A new server on the same data; the old log is still waiting to be sent.
        AdServer again = Jobs.server(data);
        setImportance(context, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The old log turns null only once the bulk send has gone through.
        Jobs.await(() -> Preference.getOfferConOldLog(context) == null);
        // The log is sent in the dp_log parameter as a list holding the stored map.
        assertEquals("[" + log + "]", again.calls("/api/log_bulk").get(0).params.get("dp_log"));
        // Coming back to the foreground makes exactly one connect call.
        assertEquals(1, again.calls("/api/connect").size());
        assertFalse(AdControl.getInstance().isExistInHiddenList("zero"));
    }
}

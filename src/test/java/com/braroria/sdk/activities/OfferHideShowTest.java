/*
 * Tests the special links on the offer page. A hide link hides the campaign and stores it, and a
 * show link brings it back. A mailto link starts a send-to activity, and a link carrying
 * __open_browser opens outside the app and closes the page. A hide link with no duration closes
 * the page without hiding anything. Stopping the page that opened the browser while the app is in
 * the background leaves the current offer as it was.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.braroria.pororo.MainActivity;
import com.braroria.sdk.AdControl;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OfferHideShowTest {

    @Test
    public void pageLinksHideShowMailAndBrowse() throws Exception {
        Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"801\"}, {\"ad_campaign_id\": \"802\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        OfferPage page = OfferPage.open(game);
        page.load();

        // The hide link from the page's HTML hides 801 in memory and in the stored hidden list.
        page.follow("hide_offer");
        assertTrue(AdControl.getInstance().isExistInHiddenList("801"));
        assertTrue(Preference.getHiddenAdList(game).contains("\"801\""));
        page.go("mcgapp:///hide_offer?ad_campaign_id=801&duration=forever");
        page.follow("show_offer");
        // After the show link, 801 is no longer hidden.
        assertFalse(AdControl.getInstance().isExistInHiddenList("801"));

        // The percent-encoded address and subject are decoded into an ACTION_SENDTO intent, and
        // the page stays open.
        page.go("mailto:pipi%40pororo.example?subject=Hi%20Pororo");
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:pipi@pororo.example?subject=Hi Pororo", mail.getDataString());
        assertFalse(page.activity.isFinishing());
        // __open_browser=1 hands the exact URL to another activity and finishes the page.
        page.go("http://pororo.example/event?__open_browser=1");
        assertEquals("http://pororo.example/event?__open_browser=1", app.getNextStartedActivity().getDataString());
        assertTrue(page.activity.isFinishing());

        // The next tap on the icon comes more than a second after the last one.
        Thread.sleep(1100);
        OfferPage next = OfferPage.open(game);
        next.load();
        // Without a duration the page closes, but 802 is not added to the hidden list.
        next.go("mcgapp:///hide_offer?ad_campaign_id=802");
        assertTrue(next.activity.isFinishing());
        assertFalse(AdControl.getInstance().isExistInHiddenList("802"));

        // the page that opened the browser stops once the app is in the background
        assertEquals("801", DataCenter.getInstance().getCurrentOfferCampaignId());
        // An empty process list stands for the app being in the background when the page that
        // opened the browser stops.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        page.activity.onStop();
        assertEquals("801", DataCenter.getInstance().getCurrentOfferCampaignId());
    }
}

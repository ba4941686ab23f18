/*
 * Runs the offer icon and offer page through one game session, with a server answer holding offers
 * 401 and 402 and a three-button close popup. It checks the page's URL, its viewport script and
 * its close handling. The steps must stay in this order. Closing the first page moves the current
 * offer from 401 to 402, so the second page's "Hide for a day" hides 402 and the current offer
 * falls back to 401.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.braroria.pororo.MainActivity;
import com.braroria.sdk.AdControl;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferPageTest {

    @Test
    public void iconTapOpensThePageAndTheClosePopupDecides() throws Exception {
        // The German default locale writes decimals with a comma, so the viewport pattern below
        // proves the scale is written with a dot even under a comma locale.
        Locale.setDefault(Locale.GERMANY);
        Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"401\", \"name\": \"Pipi\"}, {\"ad_campaign_id\": \"402\"}],"
                + " \"close_popup\": {\"message\": \"Leave this offer?\", \"buttons\": [{\"title\": \"Close\", \"action\": \"close_offerview\"},"
                + " {\"title\": \"Stay\", \"action\": \"close_popup\"}, {\"title\": \"Hide for a day\", \"action\": \"hide_offer\", \"duration\": 24}]}}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        Jobs.await(() -> Jobs.icon(game) != null);

        // Two quick taps must start only one activity, which the null check on the next started
        // activity confirms.
        Jobs.icon(game).performClick();
        Jobs.icon(game).performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(intent.getBooleanExtra(Constants.EXTRA_FULLSCREEN, false));
        OfferPage page = OfferPage.of(intent);
        page.load();
        // The page asks get_offer_view for the first offer, 401.
        assertTrue(page.url.contains("/api/get_offer_view?") && page.url.contains("ad_campaign_id=401"));
        assertEquals(View.VISIBLE, page.view.getVisibility());
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().matches("javascript:setViewportContent\\('width=device-width, initial-scale=\\d\\.\\d{3}, .*"));

        ((ImageButton) Jobs.find(page.view, v -> v instanceof ImageButton)).performClick();
        // Stay only dismisses the popup: its message is gone and the page keeps running.
        Jobs.text(page.activity, "Stay").performClick();
        assertNull(Jobs.text(page.activity, "Leave this offer?"));
        // Back raises the same popup, and Close finishes the page and moves on to offer 402.
        page.activity.onBackPressed();
        Jobs.text(page.activity, "Close").performClick();
        assertTrue(page.activity.isFinishing());
        assertEquals("402", DataCenter.getInstance().getCurrentOfferCampaignId());

        Thread.sleep(1100);
        OfferPage next = OfferPage.open(game);
        next.load();
        next.activity.onBackPressed();
        // Hiding stores the button's duration of 24 with the hidden offer, so 402 is skipped and
        // 401 becomes current again.
        Jobs.text(next.activity, "Hide for a day").performClick();
        assertTrue(next.activity.isFinishing());
        assertTrue(AdControl.getInstance().isExistInHiddenList("402"));
        assertTrue(Preference.getHiddenAdList(game).contains("\"duration\":24"));
        Jobs.await(() -> DataCenter.getInstance().getCurrentOfferCampaignId().equals("401"));
    }
}

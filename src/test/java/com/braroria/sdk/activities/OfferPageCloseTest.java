/*
 * Tests closing and retrying the offer page. A failed load hides the offer view and asks to retry;
 * OK loads the page again and shows it. The close button finishes the page at once and moves the
 * current offer on to the next campaign. For a direct-to-ad-web campaign a failed load shows its
 * own prompt, and Cancel closes the page and moves back to the first campaign.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.resource.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferPageCloseTest {

    @Test
    public void loadErrorOffersRetryOrCancelAndClosingWithoutPopupIsAtOnce() throws Exception {
        Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"501\"}, {\"ad_campaign_id\": \"502\", \"direct_to_ad_web\": true}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);

        OfferPage page = OfferPage.open(game);
        page.fail();
        // While the load error is showing, the offer view is invisible.
        assertEquals(View.INVISIBLE, page.view.getVisibility());
        // OK retries the load, which then succeeds and shows the view.
        Jobs.text(page.activity, "OK").performClick();
        page.load();
        assertEquals(View.VISIBLE, page.view.getVisibility());
        assertFalse(page.activity.isFinishing());
        ((ImageButton) Jobs.find(page.view, v -> v instanceof ImageButton)).performClick();
        assertTrue(page.activity.isFinishing());
        // Closing moves the current offer from 501 to 502.
        assertEquals("502", DataCenter.getInstance().getCurrentOfferCampaignId());

        // The next tap on the icon comes more than a second after the last one.
        Thread.sleep(1100);
        OfferPage direct = OfferPage.open(game);
        // 502 is a direct_to_ad_web campaign, and its failed load shows the "could not be loaded"
        // prompt.
        direct.fail();
        assertNotNull(Jobs.text(direct.activity, "The offer page could not be loaded. Try again?"));
        Jobs.text(direct.activity, "Cancel").performClick();
        assertTrue(direct.activity.isFinishing());
        // Cancelling finishes the page and moves the current offer back to 501.
        Jobs.await(() -> DataCenter.getInstance().getCurrentOfferCampaignId().equals("501"));
    }
}

/*
 * Checks how install-click errors are shown. When the server rejects a forged click code, its own
 * message appears on the page. When the request itself fails, the generic message appears and the
 * earlier one stays on screen.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertNotNull;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferClickErrorsTest {

    @Test
    public void serverErrorShowsItsMessageAndFailedRequestTheGenericOne() throws Exception {
        AdServer server = Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"611\"}, {\"ad_campaign_id\": \"612\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        OfferPage page = OfferPage.open(game);
        page.load();

        // A click code the page never gave out; the server answers with the "Invalid click code"
        // message shown below.
        page.go("mcgapp:///click_install?ad_campaign_id=611&code=forged");
        Jobs.await(() -> Jobs.text(page.activity, "Invalid click code") != null);

        // With the server stopped the request fails, so the page shows its generic message
        // instead.
        server.stop();
        page.follow("click_install");
        Jobs.await(() -> Jobs.text(page.activity, "The request failed. Please try again later.") != null);
        assertNotNull(Jobs.text(page.activity, "Invalid click code"));
    }
}

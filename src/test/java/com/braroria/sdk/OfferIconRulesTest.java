/*
 * Tests the server's rules for when the offer icon may show. The first play is under
 * show_over_count, so no icon appears and its image is never fetched. After that, page tags turn
 * the icon on or off: an enabled page or an empty tag shows it, while a disabled or unknown page
 * removes it at once.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.resource.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferIconRulesTest {

    @Test
    public void playCountAndPageSwitchKeepTheIconOff() throws Exception {
        // show_over_count is 2; the "lobby" page is enabled with probability 100, and the "result"
        // page is disabled.
        AdServer server = Jobs.server("{\"show_over_count\": 2, \"offers\": [{\"ad_campaign_id\": \"301\"}], \"pages\": ["
                + "{\"tag\": \"lobby\", \"enabled\": true, \"probability\": 100}, {\"tag\": \"result\", \"enabled\": false}]}");
        MainActivity game = Jobs.startGame();

        // the first play is under the show-over count of 2
        BraroriaWrapper.showOfferCon(0, 0, Braroria.OFFER_ICON_SMALL);
        Jobs.await(() -> DataCenter.getInstance().hasOffers());
        // Waits half a second after the offers arrive, giving the icon time to appear if it were
        // going to.
        long end = System.currentTimeMillis() + 500;
        Jobs.await(() -> System.currentTimeMillis() > end);
        assertNull(Jobs.icon(game));
        // The icon image was never requested, so the icon was never built.
        assertTrue(server.calls("/image/icon.png").isEmpty());

        // This is the second showing, which is no longer under the count, and "lobby" is enabled.
        Braroria.getInstance().showOfferCon(game, "lobby", 0, 0, Braroria.OFFER_ICON_SMALL);
        Jobs.await(() -> Jobs.icon(game) != null);
        // A disabled page takes the icon off right away, with no wait.
        Braroria.getInstance().showOfferCon(game, "result", 0, 0, Braroria.OFFER_ICON_SMALL);
        assertNull(Jobs.icon(game));
        Braroria.getInstance().showOfferCon(game, "unknown", 0, 0, Braroria.OFFER_ICON_SMALL);
        assertNull(Jobs.icon(game));
        // An empty tag is checked against no page, and the icon comes back.
        Braroria.getInstance().showOfferCon(game, "", 0, 0, Braroria.OFFER_ICON_SMALL);
        Jobs.await(() -> Jobs.icon(game) != null);
    }
}

/*
 * Tests the install link on the offer page. The click is sent to the server with the campaign id,
 * the store opens on the campaign's package, and the campaign is kept for install tracking. The
 * offers are then dropped and the icon is removed.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferInstallTest {

    @Test
    public void installLinkOpensTheStoreAndTracksTheCampaign() throws Exception {
        AdServer server = Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"601\", \"identifier\": \"com.example.six\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        OfferPage page = OfferPage.open(game);
        page.load();

        // Following the install link finishes the page once the click call returns.
        page.follow("click_install");
        Jobs.await(() -> page.activity.isFinishing());

        assertEquals("601", server.calls("/api/click_install").get(0).params.get("ad_campaign_id"));
        // The market URL is built from the campaign's identifier.
        assertEquals("market://details?id=com.example.six", shadowOf(page.activity).getNextStartedActivity().getDataString());
        // The campaign and its package are kept, so a later install of com.example.six can be
        // reported.
        CampaignInfo tracked = Preference.getCampaignList(game).get(0);
        assertEquals("601", tracked.getCampaignId());
        assertEquals("com.example.six", tracked.getPackageName());
        // After the click, the offers are gone and the icon leaves the game screen.
        Jobs.await(() -> !DataCenter.getInstance().hasOffers() && Jobs.icon(game) == null);
    }
}

/*
 * Tests DataCenter's offer list against a local ad server. Each test builds the server from a JSON
 * answer, has DataCenter request its offers and waits for the result before asserting. The
 * assertions cover rotation, removal by campaign, expiry, campaigns skipped after a click, pages
 * and icon URLs. DataCenter and AdControl are shared singletons, so every test starts from a reset
 * instance.
 */
package com.braroria.sdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.AdControl;
import com.braroria.sdk.Jobs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance across all tests, which is why startClean resets it rather than relying
     * on a fresh object.
     */
    private final DataCenter offers = DataCenter.getInstance();

    @Before
    public void startClean() {
        // AdControl also holds the last-clicked campaigns that decide which offers are skipped, as
        // continuousOfferComesBackOnceAvailable shows.
        AdControl.getInstance().init(context);
        offers.reset();
    }

    private AdServer load(String offersJson) throws Exception {
        // Wraps the given comma-separated offer objects in the "offers" array of an answer.
        return loadData("{\"offers\": [" + offersJson + "]}");
    }

    private AdServer loadData(String json) throws Exception {
        AdServer server = Jobs.server(json);
        // Clears offers left from an earlier load, so the wait below cannot pass on the old list
        // before the new answer arrives.
        offers.removeAllAD();
        offers.reqOffers(context);
        // Blocks until a current offer exists. An answer that yields no current offer would keep
        // this waiting, so answerWithoutOffersKeyIsAnEmptyList uses an observer instead.
        Jobs.await(() -> offers.getCurrentOffer() != null);
        return server;
    }

    private static String offer(String id) {
        return "{\"ad_campaign_id\": \"" + id + "\"}";
    }

    @Test
    public void listOlderThanThirtyMinutesIsDropped() throws Exception {
        load(offer("a") + "," + offer("b"));
        assertTrue(offers.hasOffers());
        Field lastUpdate = DataCenter.class.getDeclaredField("lastUpdateTime");
        lastUpdate.setAccessible(true);
        // Moves the last update 31 minutes into the past: 31 * 60 * 1000 = 1,860,000 ms, one
        // minute beyond the thirty-minute limit the test name states.
        lastUpdate.setLong(offers, System.currentTimeMillis() - 31 * 60 * 1000);

        assertFalse(offers.hasOffers());
        assertNull(offers.getCurrentOffer());
    }

    @Test
    public void continuousOfferComesBackOnceAvailable() throws Exception {
        // Campaign c is saved as last clicked and listed with cooltime 30 and continuous_exposure.
        // The test expects it to be passed over: a is current, and moving on wraps back to a.
        AdControl.getInstance().saveLastClickAd("c");
        load("{\"ad_campaign_id\": \"c\", \"cooltime\": 30, \"continuous_exposure\": true}," + offer("a"));
        assertEquals("a", offers.getCurrentOfferCampaignId());
        offers.moveToNextOffer();
        assertEquals("a", offers.getCurrentOfferCampaignId());

        // Once the click record is gone, c counts as available again and the next move reaches it.
        AdControl.getInstance().removeLastClick("c");
        assertTrue(offers.hasOffers());
        offers.moveToNextOffer();
        assertEquals("c", offers.getCurrentOfferCampaignId());
    }

    @Test
    public void removeCurrentOfferRemovesEveryEntryOfItsCampaign() throws Exception {
        // The list is x, y, x. Removing the current x drops both x entries and leaves only y, so
        // moving on stays on y.
        load(offer("x") + "," + offer("y") + "," + offer("x"));
        offers.removeCurrentOffer();
        assertEquals("y", offers.getCurrentOfferCampaignId());
        offers.moveToNextOffer();
        assertEquals("y", offers.getCurrentOfferCampaignId());
    }

    @Test
    public void removingAnOfferPassesOffersWithoutCampaignId() throws Exception {
        // The list is x, an offer with no campaign id, then x. Removing x leaves the id-less offer
        // current; its id reads null, yet the list still has offers.
        load(offer("x") + ", {}, " + offer("x"));
        offers.removeCurrentOffer();
        assertNull(offers.getCurrentOfferCampaignId());
        assertTrue(offers.hasOffers());
    }

    @Test
    public void answerWithoutOffersKeyIsAnEmptyList() throws Exception {
        // With no "offers" key in the data, the server's answer omits the key as well, so no
        // current offer ever appears. The test waits for the received callback instead of using
        // loadData.
        Jobs.server("{}");
        List<Integer> received = new ArrayList<Integer>();
        offers.addObserver(new DataCenter.DataCenterObserver() {
            public void onADInfoReceived(int type) {
                received.add(type);
            }

            public void onADInfoFailure(int type) {
            }
        });
        offers.reqOffers(context);
        Jobs.await(() -> !received.isEmpty());
        assertFalse(offers.hasOffers());
    }

    @Test
    public void moveToNextOfferWraps() throws Exception {
        // With a then b, one move gives b and a second wraps round to a.
        load(offer("a") + "," + offer("b"));
        offers.moveToNextOffer();
        assertEquals("b", offers.getCurrentOfferCampaignId());
        offers.moveToNextOffer();
        assertEquals("a", offers.getCurrentOfferCampaignId());
    }

    @Test
    public void pagesSwitchTheIconOnAndOff() throws Exception {
        load(offer("a"));
        // Without a "pages" key in the answer, any tag counts as enabled.
        assertTrue(offers.isPageEnabled("any"));

        // Once pages are listed, each tag follows its enabled flag and a tag not in the list is
        // off.
        loadData("{\"offers\": [" + offer("a") + "], \"pages\": [{\"tag\": \"on\", \"enabled\": true, \"probability\": 100},"
                + " {\"tag\": \"off\", \"enabled\": false, \"probability\": 100}]}");
        assertTrue(offers.isPageEnabled("on"));
        assertFalse(offers.isPageEnabled("off"));
        assertFalse(offers.isPageEnabled("unknown"));
    }

    @Test
    public void offerIconFallsBackToTheListIcon() throws Exception {
        // The server prefixes a relative offer_icon_img with its own URL. It also sends
        // /image/icon.png as offer_icon_img_small, the icon expected for offers that have none.
        AdServer server = load("{\"ad_campaign_id\": \"own\", \"offer_icon_img\": \"/own.png\"}," + offer("plain"));
        assertEquals(server.getUrl() + "/own.png", offers.getOfferIconUrl());
        offers.moveToNextOffer();
        assertEquals(server.getUrl() + "/image/icon.png", offers.getOfferIconUrl());
    }
}

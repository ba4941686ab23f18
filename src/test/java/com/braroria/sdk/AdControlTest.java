/*
 * Tests AdControl's click cooltime, daily click cap, timed hiding and icon-log merging. Each test
 * starts from preference lists seeded as JSON in @Before, which init then reads, so the singleton
 * begins with known old entries. All stored times are set relative to `now`, taken when the test
 * instance is built, so the worked ages below hold whatever the wall clock.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braroria.sdk.preference.Preference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdControlTest {
    /**
     * One minute in milliseconds, used to give each stored timestamp an age in minutes.
     */
    private static final long MINUTE = 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdControl ads = AdControl.getInstance();
    private final long now = System.currentTimeMillis();

    @Before
    public void startFromStoredLists() {
        // "old" was last clicked 31 minutes ago, so a 30-minute cooltime has passed and a
        // 60-minute one has not.
        Preference.setCooltimeList(context, "{\"old\": " + (now - 31 * MINUTE) + "}");
        // The stored count of 9 carries the date 2000-01-01, not today, so a cap of 3 does not
        // block "yesterday".
        Preference.setDailyCountList(context, "{\"yesterday\": {\"date\": \"2000-01-01\", \"count\": 9}}");
        // "expired" was hidden 180 minutes ago for 2 hours and has come back; "hidden" was hidden
        // 60 minutes ago for 2 hours and is still hidden.
        Preference.setHiddenAdList(context, "{\"expired\": {\"ad_campaign_id\": \"expired\", \"last_time\": " + (now - 180 * MINUTE) + ", \"duration\": 2},"
                + " \"hidden\": {\"ad_campaign_id\": \"hidden\", \"last_time\": " + (now - 60 * MINUTE) + ", \"duration\": 2}}");
        // init runs after the writes above so it reads the seeded lists rather than empty ones.
        ads.init(context);
    }

    @Test
    public void cooltimeBlocksAClickedCampaignUntilItHasPassed() {
        // The click is stamped now, so a 30-minute cooltime blocks it and a cooltime of 0 lets it
        // through.
        ads.saveLastClickAd("clicked");
        assertFalse(ads.availableAd("clicked", 30, 0));
        assertTrue(ads.availableAd("clicked", 0, 0));
        assertTrue(ads.availableAd("old", 30, 0));
        assertFalse(ads.availableAd("old", 60, 0));
    }

    @Test
    public void dailyCountStopsAtItsMaximumAndANewDayStartsAgain() {
        ads.increaseClickCount("today");
        ads.increaseClickCount("today");
        // Two clicks are under the cap of 3; the third reaches it, and a cap of 0 sets no limit.
        assertTrue(ads.availableAd("today", 0, 3));
        ads.increaseClickCount("today");
        assertFalse(ads.availableAd("today", 0, 3));
        assertTrue(ads.availableAd("today", 0, 0));

        assertTrue(ads.availableAd("yesterday", 0, 3));
        // A click today starts a new count of 1, which is under 2; the old 9 no longer counts.
        ads.increaseClickCount("yesterday");
        assertTrue(ads.availableAd("yesterday", 0, 2));
    }

    @Test
    public void hiddenCampaignsComeBackAfterTheirHours() {
        assertTrue(ads.availableAd("expired", 0, 0));
        assertFalse(ads.availableAd("hidden", 0, 0));
        // Hiding for 1 hour takes effect at once and is also written to the stored hidden list.
        ads.hideCampaign("new", 1);
        assertFalse(ads.availableAd("new", 0, 0));
        assertTrue(Preference.getHiddenAdList(context).contains("\"new\""));
        ads.showCampaign("new");
        assertTrue(ads.availableAd("new", 0, 0));
    }

    @Test
    public void iconLogIsMergedIntoTheOldLogAndSentAsAList() {
        Preference.setOfferConOldLog(context, "{\"d:a\": 3, \"d:b\": 1}");
        ads.increaseOfferConLog("d:a");
        ads.increaseOfferConLog("d:a");
        ads.increaseOfferConLog("d:c");

        // The merged log comes back as a JSON list of single-entry maps: "d:a" is 3 old plus 2
        // new, giving 5.
        List<Map<String, Integer>> sent = new Gson().fromJson(ads.mergeOfferConLogToOld(), new TypeToken<List<Map<String, Integer>>>(){}.getType());
        assertEquals(3, sent.size());
        assertTrue(sent.containsAll(Arrays.asList(Collections.singletonMap("d:a", 5), Collections.singletonMap("d:b", 1), Collections.singletonMap("d:c", 1))));
        // Merging empties the current log to "{}" and keeps the totals in the old log until
        // clearOldOfferConLog is called.
        assertEquals("{}", Preference.getOfferConLog(context));
        assertEquals(Integer.valueOf(5), new Gson().<Map<String, Integer>>fromJson(Preference.getOfferConOldLog(context),
                new TypeToken<Map<String, Integer>>(){}.getType()).get("d:a"));
        ads.clearOldOfferConLog();
        // With both logs empty there is nothing to send, and the merge returns null.
        assertNull(ads.mergeOfferConLogToOld());
    }
}

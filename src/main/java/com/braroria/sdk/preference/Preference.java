/*
 * Keeps the SDK's persistent state in one private SharedPreferences file: a play counter, lists of
 * tracked campaigns and of reward transaction ids stored as Gson JSON, and raw JSON strings for
 * cooltimes, daily counts, offer logs and hidden ads. Each list change reads the whole list,
 * modifies it in memory and writes it all back. Writes use commit, which stores the value before
 * returning, so a read right after a write sees it.
 */
package com.braroria.sdk.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.braroria.sdk.datatype.CampaignInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The SDK's persistent state in SharedPreferences
 */
public class Preference {
    private static final String PREF_NAME = "braroria";

    private static final String KEY_PLAY_COUNT = "play_count";
    private static final String KEY_CAMPAIGNS = "campaigns";
    private static final String KEY_REWARD_TRANS_IDS = "reward_trans_ids";
    private static final String KEY_COOLTIME_LIST = "cooltime_list";
    private static final String KEY_DAILY_COUNT_LIST = "daily_count_list";
    private static final String KEY_OFFERCON_LOG = "offercon_log";
    private static final String KEY_OFFERCON_OLD_LOG = "offercon_old_log";
    private static final String KEY_HIDDEN_AD_LIST = "hidden_ad_list";

    private Preference() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Within a process Android hands back the same SharedPreferences instance for a given name, so
     * opening it on every call reuses it rather than reloading the file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context ctx, String key) {
        // Null when the key was never written, which lets the JSON getters tell an absent list
        // from an empty one.
        return prefs(ctx).getString(key, null);
    }

    private static void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static void increasePlayCount(Context ctx) {
        // Reads the current count and writes it plus one: an absent key counts as 0 and becomes 1,
        // and a stored 4 becomes 5.
        prefs(ctx).edit().putInt(KEY_PLAY_COUNT, getPlayCount(ctx) + 1).commit();
    }

    public static int getPlayCount(Context ctx) {
        return prefs(ctx).getInt(KEY_PLAY_COUNT, 0);
    }

    /**
     * Campaigns whose app install is tracked; empty when none
     */
    public static ArrayList<CampaignInfo> getCampaignList(Context ctx) {
        String json = getString(ctx, KEY_CAMPAIGNS);
        if (json == null) {
            return new ArrayList<CampaignInfo>();
        }
        // Gson parses a stored "[]" into an empty list, so callers get a list in either case.
        return new Gson().fromJson(json, new TypeToken<ArrayList<CampaignInfo>>(){}.getType());
    }

    public static void addCampaign(Context ctx, String campaignId, String packageName) {
        ArrayList<CampaignInfo> list = getCampaignList(ctx);
        // Removing first keeps each campaign id at most once and lets the new package name replace
        // the old one; the entry moves to the end, so [A, B] with A added again becomes [B, A].
        removeCampaign(list, campaignId);
        list.add(new CampaignInfo(campaignId, packageName));
        setString(ctx, KEY_CAMPAIGNS, new Gson().toJson(list));
    }

    public static void removeCampaign(Context ctx, String campaignId) {
        ArrayList<CampaignInfo> list = getCampaignList(ctx);
        // Writes back only when an entry was actually removed, so an unknown id costs no write.
        if (removeCampaign(list, campaignId)) {
            setString(ctx, KEY_CAMPAIGNS, new Gson().toJson(list));
        }
    }

    private static boolean removeCampaign(ArrayList<CampaignInfo> list, String campaignId) {
        boolean removed = false;
        // Walking backwards lets remove(i) shift only the entries already checked, so no entry is
        // skipped and every duplicate of the id is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getCampaignId().equals(campaignId)) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Ids of rewards given to the user and not yet confirmed by the server; empty when none
     */
    public static ArrayList<String> getRewardTransIds(Context ctx) {
        String json = getString(ctx, KEY_REWARD_TRANS_IDS);
        if (json == null) {
            return new ArrayList<String>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
    }

    public static void addRewardTransId(Context ctx, String id) {
        ArrayList<String> ids = getRewardTransIds(ctx);
        // A duplicate id is ignored and nothing is written, so each transaction id is kept once.
        if (!ids.contains(id)) {
            ids.add(id);
            setString(ctx, KEY_REWARD_TRANS_IDS, new Gson().toJson(ids));
        }
    }

    public static void removeRewardTransId(Context ctx, String id) {
        ArrayList<String> ids = getRewardTransIds(ctx);
        // ArrayList.remove(Object) removes only the first match, which is enough because
        // addRewardTransId never stores duplicates.
        if (ids.remove(id)) {
            setString(ctx, KEY_REWARD_TRANS_IDS, new Gson().toJson(ids));
        }
    }

    /**
     * The cooltime, daily-count and log values are stored and returned as raw JSON text, null when
     * absent; parsing them is up to the caller.
     */
    public static String getCooltimeList(Context ctx) {
        return getString(ctx, KEY_COOLTIME_LIST);
    }

    public static void setCooltimeList(Context ctx, String json) {
        setString(ctx, KEY_COOLTIME_LIST, json);
    }

    public static String getDailyCountList(Context ctx) {
        return getString(ctx, KEY_DAILY_COUNT_LIST);
    }

    public static void setDailyCountList(Context ctx, String json) {
        setString(ctx, KEY_DAILY_COUNT_LIST, json);
    }

    public static String getOfferConLog(Context ctx) {
        return getString(ctx, KEY_OFFERCON_LOG);
    }

    public static void setOfferConLog(Context ctx, String json) {
        setString(ctx, KEY_OFFERCON_LOG, json);
    }

    public static String getOfferConOldLog(Context ctx) {
        return getString(ctx, KEY_OFFERCON_OLD_LOG);
    }

    public static void setOfferConOldLog(Context ctx, String json) {
        setString(ctx, KEY_OFFERCON_OLD_LOG, json);
    }

    public static void removeOfferConOldLog(Context ctx) {
        // Deleting the key makes getOfferConOldLog return null again.
        prefs(ctx).edit().remove(KEY_OFFERCON_OLD_LOG).commit();
    }

    /**
     * @return the hidden campaigns as a JSON object, "{}" when none
     */
    public static String getHiddenAdList(Context ctx) {
        // Unlike the other string getters, this one defaults to an empty JSON object instead of
        // null.
        return prefs(ctx).getString(KEY_HIDDEN_AD_LIST, "{}");
    }

    public static void setHiddenAdList(Context ctx, String json) {
        setString(ctx, KEY_HIDDEN_AD_LIST, json);
    }
}

package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * One offer of the offer list
 */
public class Offer {
    @SerializedName ("ad_campaign_id")      private String  adCampaignId;
    @SerializedName ("identifier")          private String  packageName;
    @SerializedName ("offer_icon_img")      private String  offerIcon;
    /**
     * In minutes; e.g. 30 keeps the offer out of the list for 30 minutes after a click.
     */
    @SerializedName ("cooltime")            private int     cooltime;
    /**
     * Gson leaves absent keys at 0 and false, which here means no cooltime and no daily limit.
     */
    @SerializedName ("daily_count")         private int     dailyCount;
    @SerializedName ("continuous_exposure") private boolean continuousExposure;
    @SerializedName ("direct_to_ad_web")    private boolean directToAdWeb;
    @SerializedName ("need_mdn")            private boolean needMDN;

    public String getAdCampaignId() {
        return adCampaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOfferIcon() {
        return offerIcon;
    }

    /** Minutes an offer stays out of the list after a click; 0 for none. */
    public int getCooltime() {
        return cooltime;
    }

    /** Clicks a day after which the offer leaves the list; 0 for no limit. */
    public int getDailyCount() {
        return dailyCount;
    }

    public boolean isContinuousExposure() {
        return continuousExposure;
    }

    public boolean isDirectToAdWeb() {
        return directToAdWeb;
    }

    public boolean isNeedMDN() {
        return needMDN;
    }
}

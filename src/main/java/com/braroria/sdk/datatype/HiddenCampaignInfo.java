/*
 * Holds one hidden campaign's id with the time and length of its hiding. Gson fills it through the
 * implicit no-argument constructor, and the setters let code build or update an entry before
 * writing it back.
 */
package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * A campaign the user hid from the offer page, for duration hours from lastTime (ms)
 */
public class HiddenCampaignInfo {
    @SerializedName ("ad_campaign_id") private String campaignId;
    @SerializedName ("last_time")      private long   lastTime;
    /**
     * In hours, added to lastTime in milliseconds, so a caller must convert units before comparing
     * the two.
     */
    @SerializedName ("duration")       private int    duration;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

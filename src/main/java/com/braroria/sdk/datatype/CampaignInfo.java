/*
 * Pairs a campaign id with the package name of the app whose install is tracked; Gson maps the
 * JSON keys onto the two fields, and Preference stores lists of these as JSON.
 */
package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * A campaign whose app install is being tracked
 */
public class CampaignInfo {
    @SerializedName ("ad_campaign_id") private String campaignId;
    @SerializedName ("identifier")     private String packageName;

    public CampaignInfo(String campaignId, String packageName) {
        this.campaignId = campaignId;
        this.packageName = packageName;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getPackageName() {
        return packageName;
    }
}

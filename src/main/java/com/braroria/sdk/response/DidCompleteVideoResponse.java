/*
 * Holds the reply sent after a video finishes, as Gson reads it from JSON by the keys in
 * @SerializedName. It has getters only and no parceling, and keys absent from the reply leave
 * their fields null or 0.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.LinkAction;
import com.braroria.sdk.datatype.Reward;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This is data class for the completed video response
 */
public class DidCompleteVideoResponse extends Response {
    @SerializedName ("updatePointsTime") private float updatePointTime;
    @SerializedName ("scheme")           private String scheme;
    @SerializedName ("app_name")         private String appName;
    /**
     * The JSON key identifier is stored here and returned by getPackageName.
     */
    @SerializedName ("identifier")       private String packageName;
    @SerializedName ("reward_currency")  private String currencyName;
    /**
     * Unlike ClickResponse, reward_amount is kept as text, so getAmount returns the raw string
     * rather than a number.
     */
    @SerializedName ("reward_amount")    private String amount;
    @SerializedName ("rewards")          private ArrayList<Reward>     rewards;
    @SerializedName ("actions")          private ArrayList<LinkAction> actions;

    public String getCurrencyName() {
        return currencyName;
    }

    public String getAmount() {
        return amount;
    }

    public float getUpdatePointTime() {
        return this.updatePointTime;
    }

    public ArrayList<Reward> getRewards() {
        return this.rewards;
    }

    public ArrayList<LinkAction> getActions() {
        return actions;
    }

    public String getAppName() {
        return appName;
    }
    public String getPackageName() {
        return packageName;
    }
    public String getScheme() {
        return scheme;
    }

}

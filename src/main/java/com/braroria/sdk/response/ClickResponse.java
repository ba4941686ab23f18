/*
 * Holds the reply to an offer click as read from JSON, where Gson fills each field from the key in
 * its @SerializedName, and lets the object travel in an Android Parcel. CREATOR rebuilds an
 * instance through the private Parcel constructor, and getCreator hands out that same CREATOR.
 * Getters only return the stored values, and a key missing from the JSON leaves its field null or
 * 0.
 */
package com.braroria.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.sdk.datatype.Reward;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This is data class for the click response
 * <p>
 * URL load including store url
 * VideoURL load including video url
 * CurrencyName load including currency name
 */
public class ClickResponse extends Response implements Parcelable {
    @SerializedName ("appstore_url")     private String          storeUrl;
    @SerializedName ("video_url")        private String          videoUrl;
    @SerializedName ("reward_currency")  private String          currencyName;
    @SerializedName ("reward_amount")    private int             amount;
    @SerializedName ("app_name")         private String          appName;
    @SerializedName ("app_link")         private String          appLink;
    @SerializedName ("web_url")          private String          webUrl;
    @SerializedName ("updatePointsTime") private float           updatePointTime;
    @SerializedName ("rewards")          private ArrayList<Reward> rewards;
    
    public static Parcelable.Creator<ClickResponse> getCreator() {
        return CREATOR;
    }
    
    /**
     * Android looks up this public static field by the exact name CREATOR when unparceling, so it
     * must keep that name and stay static.
     */
    public static final Parcelable.Creator<ClickResponse> CREATOR =
            new Parcelable.Creator<ClickResponse>() {
        @Override
        public ClickResponse createFromParcel(Parcel source) {
            return new ClickResponse(source);
        }
        @Override
        public ClickResponse[] newArray(int size) {
            return new ClickResponse[size];
        }
    };
    
    private ClickResponse() {
        // this is json constructor
    }
    
    /**
     * Reads six values in exactly the order writeToParcel writes them: string, string, string,
     * int, string, string. Changing either side alone shifts every later value into the wrong
     * field.
     */
    private ClickResponse(Parcel source) {
        storeUrl     = source.readString();
        videoUrl     = source.readString();
        currencyName = source.readString();
        amount       = source.readInt();
        appName      = source.readString();
        appLink      = source.readString();
    }
    
    public String getStoreUrl() {
        return storeUrl;
    }
    
    public String getVideoUrl() {
        return videoUrl;
    }
    
    public String getCurrencyName() {
        return currencyName;
    }
    
    public int getAmount() {
        return amount;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public String getAppLink() {
        return appLink;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public float getUpdatePointTime() {
        return this.updatePointTime;
    }

    public ArrayList<Reward> getRewards() {
        return this.rewards;
    }
    
    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeUrl);
        dest.writeString(videoUrl);
        dest.writeString(currencyName);
        dest.writeInt(amount);
        dest.writeString(appName);
        dest.writeString(appLink);
    }

}

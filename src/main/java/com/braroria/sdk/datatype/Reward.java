/*
 * Carries one reward in two forms: Gson fills it from a server JSON response through the private
 * no-argument constructor, and Parcelable lets it pass between components in an Intent.
 * writeToParcel writes five fields that the Parcel constructor reads back in the same order, so
 * the two must be changed together.
 */
package com.braroria.sdk.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A reward the server asks the app to give; travels in Intent extras.
 */
public class Reward implements Parcelable {
    @SerializedName ("reward_trans_id") private String rewardTransId;
    @SerializedName ("reward_amount")   private int    rewardAmount;
    @SerializedName ("reward_id")       private String rewardID;
    @SerializedName ("reward_name")     private String rewardName;
    @SerializedName ("user_id")         private String userId;

    /**
     * Android looks up this static CREATOR field by name to rebuild a Reward from a Parcel;
     * without it, reading the Reward from Intent extras fails.
     */
    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            return new Reward(source);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    /**
     * Gson creates instances through this constructor by reflection even though it is private,
     * then sets the annotated fields directly.
     */
    private Reward() {
        // this is json constructor
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, int, string, string, string. Any
     * change of order or type there must be made here too, or fields get swapped or misread.
     */
    private Reward(Parcel source) {
        rewardTransId = source.readString();
        rewardAmount  = source.readInt();
        rewardID      = source.readString();
        rewardName    = source.readString();
        userId        = source.readString();
    }

    public String getRewardTransId() {
        return rewardTransId;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardID() {
        return rewardID;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rewardTransId);
        dest.writeInt(rewardAmount);
        dest.writeString(rewardID);
        dest.writeString(rewardName);
        dest.writeString(userId);
    }
}

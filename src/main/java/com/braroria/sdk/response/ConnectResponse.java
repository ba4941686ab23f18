package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Reward;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This is data class for the connect response: pending rewards and the point update delay
 */
public class ConnectResponse extends Response {
    /**
     * The JSON key is "updatePointsTime"; an absent key reads as 0.
     */
    @SerializedName ("updatePointsTime") private float             updatePointTime;
    @SerializedName ("rewards")          private ArrayList<Reward> rewards;

    public float getUpdatePointTime() {
        return updatePointTime;
    }

    /**
     * Null when the response has no "rewards" key.
     */
    public ArrayList<Reward> getReward() {
        return rewards;
    }
}

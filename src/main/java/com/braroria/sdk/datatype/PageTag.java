package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the offer icon shows on a named page, and with what probability (0 to 100)
 */
public class PageTag {
    @SerializedName ("tag")         private String  tagName;
    @SerializedName ("enabled")     private boolean enabled;
    /**
     * A percentage from 0 to 100; an absent key reads as 0.
     */
    @SerializedName ("probability") private int     probability;

    public String getTagName() {
        return tagName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getProbability() {
        return probability;
    }
}

package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * A button of the video reward dialog.
 * type is one of Api.ACTION_DOWNLOAD (app install), ACTION_OPEN_BROWSER and ACTION_CALL_PHONE;
 * linkType is one of Api.LINK_TYPE_*.
 */
public class LinkAction {
    /**
     * Gson fills these fields from JSON; with no setters, an absent key leaves the Java default
     * (0, null or false).
     */
    @SerializedName ("type")      private int     type;
    @SerializedName ("link_type") private int     linkType;
    @SerializedName ("title")     private String  title;
    @SerializedName ("url")       private String  url;
    @SerializedName ("launch")    private boolean launch;

    public int getType() {
        return type;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean getLaunch() {
        return launch;
    }
}

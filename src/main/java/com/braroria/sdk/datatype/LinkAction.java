package com.braroria.sdk.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * A button of the video reward dialog.
 * type 1: app install, 2: open url, 3: call phone; linkType is one of Api.LINK_TYPE_*.
 */
public class LinkAction {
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

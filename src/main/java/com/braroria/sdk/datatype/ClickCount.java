package com.braroria.sdk.datatype;

import com.braroria.sdk.util.DateUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Clicks of one campaign on one day (GMT); a new day starts from 0.
 */
public class ClickCount {
    @SerializedName ("date")  private String date;
    @SerializedName ("count") private int    count;

    public void increaseCount() {
        String today = DateUtil.getCurrentGMTDateString();
        // Dates compare as GMT strings, so the count restarts at GMT midnight, not local midnight.
        if (!today.equals(date)) {
            date = today;
            count = 0;
        }
        count++;
    }

    /**
     * @return false once today's count has reached max
     */
    public boolean check(int max) {
        // A count from an earlier day never blocks, even before increaseCount has reset it.
        return !DateUtil.getCurrentGMTDateString().equals(date) || count < max;
    }
}

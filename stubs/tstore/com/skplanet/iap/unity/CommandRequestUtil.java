/*
 * Stand-in for the T store Unity helper that builds a command request: the JSON that the
 * IapPlugin stand-in reads.
 */
package com.skplanet.iap.unity;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandRequestUtil {
    public String makeCommandRequest(String appId, String productId, String method, int cancelFlag) {
        try {
            return new JSONObject().put("appid", appId).put("product_id", productId)
                    .put("method", method).put("cancel_flag", cancelFlag).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}

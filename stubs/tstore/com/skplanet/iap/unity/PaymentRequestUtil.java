/*
 * Stand-in for the T store Unity helper that builds a payment request: the JSON that the
 * IapPlugin stand-in reads.
 */
package com.skplanet.iap.unity;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequestUtil {
    public String makePaymentRequest(String appId, String productId, String productName, String tid, String bpInfo) {
        try {
            return new JSONObject().put("appid", appId).put("product_id", productId)
                    .put("product_name", productName).put("tid", tid).put("bpinfo", bpInfo).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}

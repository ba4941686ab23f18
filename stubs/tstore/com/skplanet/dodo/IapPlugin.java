/*
 * Stand-in for the T store in-app billing plugin (a billing service, not rebuilt). It reads the
 * JSON request that PaymentRequestUtil or CommandRequestUtil built and answers on the main thread.
 * It answers unpaid: a payment never ends with result code 0000, and a command reports every
 * product as not paid.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
    public static final String RESULT_OK = "0000";
    public static final String NOT_PAID = "1000";

    public interface RequestCallback {
        void onError(String reqId, String errCode, String errMsg);
        void onResponse(IapResponse data);
    }

    private static int lastRequestId = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        Log.i("IapPlugin", "plugin in " + mode + " mode");
        return new IapPlugin();
    }

    public Bundle sendPaymentRequest(String request, RequestCallback callback) {
        return answer(request, "purchase", NOT_PAID, "Payment was not made", callback);
    }

    public Bundle sendCommandRequest(String request, RequestCallback callback) {
        return answer(request, null, RESULT_OK, "Command taken", callback);
    }

    /**
     * @return a Bundle holding req.id, or null for a request without a product id
     */
    private Bundle answer(String request, String method, String code, String message, final RequestCallback callback) {
        final String reqId;
        final JSONObject response = new JSONObject();
        try {
            JSONObject req = new JSONObject(request);
            String productId = req.optString("product_id");
            if (productId.length() == 0) {
                return null;
            }
            reqId = String.valueOf(++lastRequestId);
            JSONObject status = new JSONObject().put("code", NOT_PAID).put("message", "Not paid");
            JSONObject result = new JSONObject().put("code", code).put("message", message)
                    .put("txid", "").put("receipt", "")
                    .put("product", new JSONArray().put(new JSONObject().put("id", productId).put("status", status)));
            response.put("identifier", reqId).put("method", method != null ? method : req.optString("method")).put("result", result);
        } catch (JSONException e) {
            return null;
        }
        Log.i("IapPlugin", "request " + reqId + ": " + request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(response.toString()));
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("req.id", reqId);
        return bundle;
    }
}

/*
 * Unity activity that connects the in-app purchase plugin to Unity scripts and reports each
 * outcome through UnityPlayer.UnitySendMessage. PaymentRequest and CommandRequest send plugin
 * requests. Their callbacks turn the JSON reply into a Response and post coded messages to
 * mUiHandler, which runs on the thread that built the activity. For an accepted payment the
 * handler builds a JSON body from the static appId set by PaymentRequest and from the reply's txid
 * and receipt, then starts ReceiptConfirm to POST it and report the verdict. Both request methods
 * use the plugin that onCreate obtains, so they must run after onCreate.
 */
package com.braroria.pororo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.iap.unity.CommandRequestUtil;
import com.skplanet.iap.unity.PaymentRequestUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Kept as the context for the toast shown on message code 200.
     */
    public Activity mActivity = null;

    /**
     * Null until onCreate runs; both request methods call it without a null check.
     */
    private IapPlugin mPlugin  = null ;

    private CommandRequestUtil mCommandRequestUtil = new CommandRequestUtil();
    private PaymentRequestUtil mPaymentRequestUtil = new PaymentRequestUtil();

    /**
     * Shared by PaymentRequest and its error callback; each PaymentRequest call resets it to 0
     * first.
     */
    static int ret_code = 0;

    /**
     * Written by PaymentRequest and read later by mUiHandler when it builds the receipt body, so
     * it holds the appid of the latest payment request at the moment the reply is handled.
     */
    static String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlugin = IapPlugin.getPlugin(this, "release");
        mActivity = this;
    }

    /**
     * Returns 0 when the plugin accepts the request and gives back a Bundle with a non-empty
     * "req.id", and -1 otherwise; the purchase result itself arrives later through the callback.
     */
    public int PaymentRequest(String appid, String pid) {
        ret_code = 0;
        appId = appid;

        String parameter    =  mPaymentRequestUtil.makePaymentRequest(
                appid,
                pid,
                "",
                "",
                "");

        Bundle req			= mPlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
            @Override
            public void onError(String reqId, String errCode, String errMsg) {
                // Only sets the shared ret_code; unlike CommandRequest's error callback it posts
                // no message, so nothing reaches Unity from this path.
                ret_code = -1;
            }

            @Override
            public void onResponse(IapResponse data) {
                // A missing or empty body is reported as code 100, which mUiHandler forwards as
                // text to PurchaseComplete.
                if (data == null || data.getContentLength() <= 0) {
                    mUiHandler.obtainMessage(100, "onResponse() response data is null").sendToTarget();
                    return;
                }

                Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
                // A null result from the converter is reported the same way as a missing body.
                if (response == null) {
                    mUiHandler.obtainMessage(100, "onResponse() invalid response data").sendToTarget();
                    return;
                }
                // Any result code other than "0000" ends here with code 200, which mUiHandler
                // shows as a toast instead of telling Unity.
                if(!response.result.code.equals("0000"))
                {
                    //response code
                    mUiHandler.obtainMessage(200, "Failed to request to purchase a item").sendToTarget();
                    return;
                }
                // Only this path carries the parsed Response; code 101 makes mUiHandler start
                // receipt verification.
                mUiHandler.obtainMessage(101, response).sendToTarget();
            }
        });

        // A null Bundle and a missing or empty request id both count as a rejected request.
        if (req == null) {
            ret_code = -1;
        } else {
            String mRequestId = req.getString("req.id");
            if (mRequestId == null || mRequestId.length() == 0) {
                ret_code = -1;
            }
        }

        return ret_code;
    }

    /**
     * Same acceptance rule as PaymentRequest, but this local ret_code starts at -1 and becomes 0
     * only for a non-empty "req.id"; the static field is left alone. cancel_flag goes to
     * makeCommandRequest unchanged.
     */
    public int CommandRequest(String appid, String productid, String method, int cancel_flag) {
        int ret_code = -1;
        // Calls the sendCommandRequest() method of IapPlugin with a command request parameter and a command request listener in order to request a command.
        String parameter = mCommandRequestUtil.makeCommandRequest(appid, productid, method, cancel_flag);
        final Bundle req		= mPlugin.sendCommandRequest(parameter, new IapPlugin.RequestCallback() {

            @Override
            public void onError(String reqId, String errCode, String errMsg) {
                // Plugin errors reach Unity through mUiHandler's code 100 path, the
                // PurchaseComplete method, with identifier, code and message joined into one
                // string.
                mUiHandler.obtainMessage(100, "onError() identifier:" + reqId + " code:" + errCode + " msg:" + errMsg).sendToTarget();
            }

            @Override
            public void onResponse(IapResponse data) {
                // A missing or empty body is dropped without telling Unity.
                if (data == null || data.getContentLength() == 0) {
                    return;
                }
                Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
                // Pairs the raw JSON ("From:") with the parsed object's string form ("To:") for
                // the CommandComplete message.
                StringBuffer result = new StringBuffer("onResponse() \n");
                result.append( "From:" + data.getContentToString() )
                        .append( "\n" ).append( "To:" + response.toString() );

                // Only the first product's status code is forwarded; the overall result code
                // follows it, then the text summary through code 110.
                if(response.result.product.size()>0)
                {
                    //product status code
                    UnityPlayer.UnitySendMessage("TStoreIAPManager", "Receive_StatusCode", response.result.product.get(0).status.code );
                }

                //response code
                UnityPlayer.UnitySendMessage("TStoreIAPManager", "Receive_Code", response.result.code );
                mUiHandler.obtainMessage(110, result.toString()).sendToTarget();
            }
        });

        if (req != null) {
            String mRequestId = req.getString("req.id");
            if (mRequestId != null && mRequestId.length() != 0) {
                ret_code = 0;
            }
        }
        return ret_code;
    }



    /**
     * Created without a Looper, so it is bound to the thread that constructs the activity, the
     * main thread; plugin callbacks can therefore show toasts and start the AsyncTask through it.
     * Codes 100 (error text) and 110 (command summary) go to Unity as strings, 101 carries a
     * Response to verify, and 200 shows a toast.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 100)
            {
                UnityPlayer.UnitySendMessage("TStoreIAPManager", "PurchaseComplete", (String)msg.obj);
            }
            else if(msg.what == 110)
            {
                UnityPlayer.UnitySendMessage("TStoreIAPManager", "CommandComplete", (String)msg.obj);
            }
            else if(msg.what == 101)
            {
                ReceiptConfirm rc = new ReceiptConfirm();

                Response response;
                response = (Response)msg.obj;

                // Body sent for verification: the appid stored by the latest PaymentRequest plus
                // the reply's txid, and its receipt under the key "signdata".
                JSONObject json = new JSONObject();
                try {
                    json.put("appid", appId);
                    json.put("txid", response.result.txid);
                    json.put("signdata", response.result.receipt);
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage("TStoreIAPManager", "Purchasefail", "Purchasefail");
                }
                rc.execute(json.toString());
            }
            else if(msg.what == 200)
            {
                Toast.makeText(mActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
            }
        }

    };



    /**
     * Posts the receipt JSON off the main thread in doInBackground and reports the verdict to
     * Unity in onPostExecute, which runs on the main thread.
     */
    private class ReceiptConfirm extends AsyncTask<String, Void, String> {

        /**
         * Reads one byte at a time until -1 and decodes the collected bytes with the platform
         * default charset through ByteArrayOutputStream.toString().
         */
        final String convertStreamToString(InputStream is) throws IOException {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int ch = is.read();
            while(ch != -1) {
                bs.write(ch);
                ch = is.read();
            }
            return bs.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // doInBackground returns null for any failure or non-200 reply, so null and empty
            // bodies both end as Purchasefail.
            if ( TextUtils.isEmpty(result)) {
                UnityPlayer.UnitySendMessage("TStoreIAPManager", "Purchasefail", "E-receipt verification fail");
                return;
            }
            VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
            // Only status 0 with detail "0000", compared ignoring case, sends PurchaseComplete
            // with the parsed receipt's string form; other statuses send nothing to Unity.
            if (r.status == 0) {
                if (r.detail.equalsIgnoreCase("0000")) {
                    UnityPlayer.UnitySendMessage("TStoreIAPManager", "PurchaseComplete", r.toString() );
                }
            } else {
                if (r.status == 9) {
                    if (r.detail.equalsIgnoreCase("1000")) {
                    } else if (r.detail.equalsIgnoreCase("9100")) {
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            final String DEV_SERVER_URL	= "https://iapdev.tstore.co.kr/digitalsignconfirm.iap";  // Development server URL

            // The URL actually posted to; pointing verification at another server means changing
            // this assignment.
            String EXE_DESC_URL = DEV_SERVER_URL;
            // Expects exactly one argument, the JSON body built by mUiHandler.
            final String reqContent = params[0];

            HttpClient client = new DefaultHttpClient();
            HttpPost httpPostRequest = new HttpPost(EXE_DESC_URL);

            try {
                // The body is encoded as UTF-8 and labelled application/json.
                StringEntity se = new StringEntity(reqContent, "UTF-8");
                httpPostRequest.setEntity(se);
                httpPostRequest.setHeader("Content-type",  "application/json");
            } catch(UnsupportedCharsetException e) {
                e.printStackTrace();
            }
            try {
                HttpResponse httpResponse = client.execute(httpPostRequest);

                // Only an HTTP 200 reply with an entity returns text; every other path falls
                // through to return null.
                if(httpResponse.getStatusLine().getStatusCode() == 200) {
                    String quote = "";
                    HttpEntity resEntity = httpResponse.getEntity();
                    if(resEntity != null) {
                        try {
                            InputStream ins = resEntity.getContent();
                            quote = convertStreamToString(ins);
                            return quote;
                        } catch(IllegalStateException e) {
                            e.printStackTrace();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch(ClientProtocolException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}

/*
 * Shows the current offer from DataCenter in a web view over a dimmed, translucent window and
 * turns taps inside it into click API calls. onCreate picks the theme and orientation, then
 * initView builds a GET URL for the offer page and loads it. OfferView callbacks drive the loading
 * indicator, the error retry, the close popup and hide or show requests. A click posts to one of
 * three endpoints, and networkListener handles the reply by opening the store, starting
 * VideoViewActivity or opening a browser. The adRemoved flag, set through removeOffer or a
 * completed video, decides whether finish still removes or advances the current offer.
 */
package com.braroria.sdk.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.braroria.sdk.Api;
import com.braroria.sdk.AdControl;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.Offer;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.response.ClickResponse;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AnimationUtil;
import com.braroria.sdk.util.AppChecker;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.util.MiscUtil;
import com.braroria.sdk.view.AlertDialog;
import com.braroria.sdk.view.OfferView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OfferViewActivity extends BaseActivity {

    private final static String TAG = OfferViewActivity.class.getSimpleName();

    /**
     * These are the event names handed to each click request. networkListener tells replies apart
     * by comparing eventType with these same constants by identity.
     */
    private static final String API_CLICK_INSTALL_SUCCESS = "ClickInstallSuccess";
    private static final String API_CLICK_INSTALL_FAILURE = "ClickInstallFailure";
    private static final String API_CLICK_VIDEO_SUCCESS = "ClickVideoSuccess";
    private static final String API_CLICK_VIDEO_FAILURE = "ClickVideoFailure";
    private static final String API_CLICK_PPC_SUCCESS = "ClickPPCSuccess";
    private static final String API_CLICK_PPC_FAILURE = "ClickPPCFailure";

    /**
     * Request code that onActivityResult uses to recognize the result of the video screen.
     */
    private static final int VIDEO_ACTIVITY = 1000;

    private View offerViewFrame;
    /**
     * Kept so the retry button in the error dialog can reload the same page.
     */
    private String offerUrl;
    private String adCampaignId;
    
    private boolean adRemoved = false;
    /**
     * Set by onError so that onPageFinished does not fade in a page that failed to load; cleared
     * when the user retries.
     */
    private boolean error = false;
    /**
     * Cleared once the video screen starts, so back presses stop opening the close popup; onResume
     * sets it again.
     */
    private boolean finishable = true;
    
    /**
     * Filled from the JSON passed to closeMessage. While it is null, closing skips the popup and
     * finishes directly.
     */
    private ClosePopup closePopup;

    /**
     * Registered here in addition to BaseActivity's own receiver. Both finish on the close
     * broadcast, and each is unregistered in its own class's onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Constants.ACTION_BRARORIA_CLOSE)) {
                finish();
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final boolean fullScreen = getIntent().getBooleanExtra(Constants.EXTRA_FULLSCREEN, false);
        boolean normal = false;
        // Small or normal screens under 800 pixels tall count as normal. For example, a normal
        // screen 480 pixels tall gets the full-screen theme, while one 800 pixels tall does not.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) &&
                getResources().getDisplayMetrics().heightPixels < 800)
            normal = true;

        SmartLog.i(TAG, "Screen size : " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));

        // The theme must be set before super.onCreate so the window is created with it.
        if (fullScreen || normal) {
            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        }

        super.onCreate(savedInstanceState);

        // If the SDK singleton is not initialized, the activity closes before this class sets the
        // orientation, registers its receiver or builds the view.
        if (!Braroria.getInstance().isInitialized()) {
            finish();
        } else {
            // An alpha of 0xaa over black dims whatever lies behind the translucent window.
            getWindow().setBackgroundDrawable(new ColorDrawable(0xaa000000));

            SmartLog.i(TAG, "Orientation : " + getResources().getConfiguration().orientation);

            // Locks the orientation the activity started in, so rotating the device does not flip
            // between landscape and portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    if (ParameterHelper.getApiLevel() >= 9) {
                        // Default setting is SCREEN_ORIENTATION_LANDSCAPE.
                        // To support reverse landscape, we should use SCREEN_ORIENTATION_SENSOR_LANDSCAPE (OS support 2.3 or higher)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } catch (Exception e) {
                    // Falls back to plain landscape if the API level check or the sensor setting
                    // throws.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            IntentFilter filter = new IntentFilter(Constants.ACTION_BRARORIA_CLOSE);
            registerReceiver(receiver, filter, getPackageName() + Constants.BROADCAST_PERMISSION_SUFFIX, null);
        
            initView();
        }
    }

    @Override
    protected void onResume()
    {
        finishable = true;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        finishable = true;
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // After a video is launched from here, finishable is false, so back does nothing until the
        // activity resumes.
        if (finishable) {
            showCloseAlert();
        }
    }

    /**
     * Every way of closing goes through here, and only the first call acts. Unless the offer was
     * already removed, a DirectToAdWeb offer is removed and any other one moves on to the next
     * offer, so one offer is never shown twice in a row.
     */
    @Override
    public void finish()
    {
        if (isFinishing()) {
            return;
        }
        if (!adRemoved) {
            Offer offer = DataCenter.getInstance().getCurrentOffer();
            if (offer != null) {
                if (offer.isDirectToAdWeb()) {
                    SmartLog.i(TAG, "Remove DirectToAdWeb Offer");
                    removeOffer();
                }
                else {
                    SmartLog.i(TAG, "Move to next offer");
                    DataCenter.getInstance().moveToNextOffer();
                }
            }
        }

        // Tells listeners in the app's own package that the offer view closed; setPackage keeps
        // the broadcast inside this package.
        sendFinishIntent();
        super.finish();
    }

    private void sendFinishIntent()
    {
        Intent intent = new Intent(Constants.ACTION_OFFER_VIEW_CLOSED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Tears down the web view before the activity goes away.
        if (offerViewFrame != null) {
            ((OfferView)offerViewFrame).destroyWebView();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        // Drops pending click requests so their replies do not reach a destroyed activity.
        NetworkManager.getInstance().cancelRequest(networkListener);
        
        super.onDestroy();
    }
    
    private void initView()
    {
        Offer offer = DataCenter.getInstance().getCurrentOffer();

        if (offer != null) {
            boolean needMDN = offer.isNeedMDN();
            
            adCampaignId = offer.getAdCampaignId();
            
            NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_VIEW, "", "", NetworkRequest.REQ_METHOD_GET);
    
            List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
            parameters.add(new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId));
            req.addParams(parameters);
    
            // The mid parameter is added only when the offer asks for it and a value is available.
            if (needMDN && ParameterHelper.getTelephonyBase64MDN(getApplicationContext()) != null) {
                req.addParam(new RequestParam("mid", ParameterHelper.getTelephonyBase64MDN(getApplicationContext())));
            }
    
            offerUrl = req.generateGETUrl();
    
            OfferView v = new OfferView(this);
            v.setListener(offerViewListener);
            // Runs later on the UI thread, by which time offerViewFrame below has been set. Any
            // failure to load the URL closes the activity.
            v.postDelayed(new Runnable() {
                
                @Override
                public void run()
                {
                    try {
                        ((OfferView)offerViewFrame).setUrl(offerUrl);
                    } catch (Exception e) {
                        finish();
                    }
                }
            }, 100);

            offerViewFrame = v;
            // Stays hidden until onPageFinished fades it in.
            offerViewFrame.setVisibility(View.INVISIBLE);
    
            setContentView(v);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        // Finishes only when AppChecker reports that the app is not in the foreground; otherwise
        // the stopped activity stays alive.
        if (!AppChecker.isForeground(getApplicationContext())) {
            finish();
        }

        super.onStop();
    }

    private void postClickApi(String url)
    {
        Map<String, String> parameter = MiscUtil.parseParameter(url);

        NetworkRequest req;
        
        // The endpoint is chosen by substring. For example, a URL containing click_video posts
        // API_CLICK_VIDEO with the video event names. A URL that matches none returns without a
        // request or an indicator.
        if(url.contains("click_install")){
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_INSTALL, API_CLICK_INSTALL_SUCCESS, API_CLICK_INSTALL_FAILURE, NetworkRequest.REQ_METHOD_GET);
        }
        else if(url.contains("click_video")){
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_VIDEO, API_CLICK_VIDEO_SUCCESS, API_CLICK_VIDEO_FAILURE, NetworkRequest.REQ_METHOD_GET);
        }
        else if(url.contains("click_ppc")){
            req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_CLICK_PPC, API_CLICK_PPC_SUCCESS, API_CLICK_PPC_FAILURE, NetworkRequest.REQ_METHOD_GET);
        }
        else{
            return;
        }

        // Overwrites the campaign id with the one in the clicked URL. Hide, show and the video
        // extras use this value afterwards.
        adCampaignId = parameter.get("ad_campaign_id");
        
        List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
        req.addParams(parameters);
        req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, parameter.get("ad_campaign_id")));

        // reward_amount is sent only alongside reward_id.
        if (parameter.containsKey("reward_id")) {
            req.addParam(new RequestParam("reward_id", parameter.get("reward_id")));
            req.addParam(new RequestParam("reward_amount", parameter.get("reward_amount")));
        }

        if (DataCenter.getInstance().getCurrentOffer().isNeedMDN() && ParameterHelper.getTelephonyBase64MDN(getApplicationContext()) != null) {
            req.addParam(new RequestParam("mid", ParameterHelper.getTelephonyBase64MDN(getApplicationContext())));
        }
        
        // code is always added, with a null value when the URL has none.
        req.addParam(new RequestParam("code", parameter.get("code")));

        req.setResponseHandler(new DefaultResponseHandler<ClickResponse>(ClickResponse.class));
        req.showResultLog(true);

        NetworkManager.getInstance().request(req, networkListener);

        // Blocks touches until networkListener hides the indicator when the reply arrives.
        showIndicator(true);
    }

    private void showCloseAlert()
    {
        // A non-null closeDialog means the popup is already up, so repeated back presses or close
        // taps do not stack dialogs.
        if (closeDialog == null) {
            if (closePopup != null) {
                try {
                    closeDialog = AlertDialog.createDialog(this, getString("common_notice"), closePopup.msg);
                    closeDialog.setOnClosedListener(new AlertDialog.OnClosedListener() {
                        
                        @Override
                        public void onClosed(AlertDialog dialog)
                        {
                            closeDialog = null;
                        }
                    });
                    
                    // Each button's list index is passed to addButton and read back as the clicked
                    // view's id to find its action.
                    int i = 0;
                    for (PopupButton btn : closePopup.buttons) {
                        closeDialog.addButton(btn.title, i, null, null, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v)
                            {
                                PopupButton btn = closePopup.buttons.get(v.getId());
                                // An unknown action does nothing and leaves the popup open.
                                if (btn.action.equalsIgnoreCase("close_offerview")) {
                                    finish();
                                }
                                else if (btn.action.equalsIgnoreCase("close_popup")) {
                                    closeDialog.remove();
                                    closeDialog = null;
                                }
                                else if (btn.action.equalsIgnoreCase("hide_offer")) {
                                    // Hides the campaign for the button's duration. removeOffer
                                    // then sets adRemoved, so finish does not also advance to the
                                    // next offer.
                                    AdControl.getInstance().hideCampaign(adCampaignId, btn.duration);
                                    removeOffer();
                                    finish();
                                }
                            }
                        });
                        i++;
                    }
                    
                    closeDialog.show();
                } catch (Exception e) {
                    // Any failure while building the popup closes the offer instead.
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    private void showErrorAlert()
    {
        // Removing the offer first means the later finish neither removes it again nor moves to
        // the next offer.
        removeOffer();
        
        AlertDialog dialog = AlertDialog.createDialog(OfferViewActivity.this, getString("common_notice"), getString("error_request_click"));
        dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        dialog.show();
    }

    private void removeOffer()
    {
        SmartLog.i(TAG, "Remove Offer!!");
        // finish reads this flag to skip its own remove-or-advance step. The broadcast goes only
        // to this package.
        adRemoved = true;
        Intent intent = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showClosedOfferAlert(String msg)
    {
        removeOffer();

        // A null server message falls back to the localized invalid-offer text.
        if (msg == null) {
            msg = getString("error_invalid_offer");
        }

        AlertDialog dialog = AlertDialog.createDialog(this, getString("common_notice"), msg);
        dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        dialog.show();
    }

    private AlertDialog closeDialog;
    
    /**
     * Gson target for the closeMessage JSON. Field names follow the SerializedName keys, and a
     * missing duration stays 0.
     */
    private static final class ClosePopup {
        @SerializedName("message") public String msg;
        @SerializedName("buttons") public ArrayList<PopupButton> buttons;
    }
    
    private static final class PopupButton {
        @SerializedName("title") public String title;
        @SerializedName("action") public String action;
        @SerializedName("duration") public int duration;
    }

    private OfferView.OfferViewListener offerViewListener = new OfferView.OfferViewListener() {
        
        @Override
        public void onClickOffer(OfferView view, String url)
        {
            Offer offer = DataCenter.getInstance().getCurrentOffer();
            if (offer != null) {
                // A non-zero cooltime records the campaign as the last one clicked, and a non-zero
                // daily count increments its click counter; both happen before the click is
                // posted.
                if (offer.getCooltime() != 0) {
                    AdControl.getInstance().saveLastClickAd(offer.getAdCampaignId());
                }
                if (offer.getDailyCount() != 0) {
                    AdControl.getInstance().increaseClickCount(offer.getAdCampaignId());
                }
                postClickApi(url);
            } else {
                finish();
            }
        }
        
        @Override
        public void onClickClose(OfferView view)
        {
            showCloseAlert();
        }

        @Override
        public void closeOfferView(OfferView view)
        {
            finish();
        }

        @Override
        public void onPageStarted(OfferView view)
        {
            // Shows a spinner that does not block touches while the page loads.
            showIndicator(false);
        }

        @Override
        public void onPageFinished(OfferView view)
        {
            // The frame starts invisible, so after an error it stays hidden behind the error
            // dialog.
            if (!error) {
                AnimationUtil.fadeInAnimation(offerViewFrame);
            }
            hideIndicator();
        }
        
        @Override
        public void onError(OfferView view, int errorCode, String description, String failingUrl)
        {
            error = true;
            
            AlertDialog dialog = AlertDialog.createDialog(OfferViewActivity.this, getString("common_notice"), getString("error_offer_loading_fail"));
            dialog.setOKButton(getString("common_ok"), new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    // Retry clears the error flag and reloads the same offer URL.
                    error = false;
                    showIndicator(false);
                    ((OfferView)offerViewFrame).setUrl(offerUrl);
                }
            });
            dialog.setCancelButton(getString("common_cancel"), new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            // Cancelling the dialog without pressing a button also closes the offer.
            dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {
                    
                @Override
                public void onCancelled(AlertDialog dialog)
                {
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        public void openBrowser(OfferView view, String url)
        {
            // A null URL opens nothing but still closes the offer.
            if (url != null) {
                IntentUtil.openBrowser(getApplicationContext(), url);
            }
            finish();
        }

        @Override
        public void hideOffer(OfferView view, int duration)
        {
            AdControl.getInstance().hideCampaign(adCampaignId, duration);
        }

        @Override
        public void showOffer(OfferView view)
        {
            AdControl.getInstance().showCampaign(adCampaignId);
        }

        @Override
        public void closeMessage(OfferView view, String message)
        {
            try {
                Gson gson = new Gson();
                // A parse failure is only printed, and any earlier closePopup is kept.
                closePopup = gson.fromJson(message, ClosePopup.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private NetworkEventListener networkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String eventType, int code, NetworkRequest request)
        {
            // Replies that arrive after finish has started are ignored, and the indicator is left
            // as it is.
            if (!isFinishing()) {
                if (eventType == API_CLICK_INSTALL_SUCCESS) {

                    ClickResponse response = (ClickResponse)request.getResultData();

                    if (response.getError() == Api.S_ERROR_SUCCESS) {

                        String url = response.getStoreUrl();
    
                        Offer offer = DataCenter.getInstance().getCurrentOffer();
                        if (offer == null) {
                            finish();
                            return;
                        }
                        
                        // The campaign's package name is stored only when it is non-empty.
                        if (offer.getPackageName() != null && offer.getPackageName().length() != 0) {
                            Preference.addCampaign(getApplicationContext(), offer.getAdCampaignId(), offer.getPackageName());
                        }
    
                        // If no store app can be launched for the URL, the offer is removed
                        // through the closed-offer alert with the default message.
                        if (IntentUtil.launchMarketApp(OfferViewActivity.this, url)) {
                            removeOffer();
                            finish();
                        } else {
                            showClosedOfferAlert(null);
                        }
                    } else {
                        showClosedOfferAlert(response.getErrorMessage());
                    }
                } else if (eventType == API_CLICK_INSTALL_FAILURE) {
                    showErrorAlert();
                } else if (eventType == API_CLICK_VIDEO_SUCCESS) {

                    ClickResponse response = (ClickResponse)request.getResultData();

                    if (response.getError() == Api.S_ERROR_SUCCESS) {

                        try {
                            Intent intent = new Intent(OfferViewActivity.this, VideoViewActivity.class);
                            intent.putExtra(Constants.EXTRA_VIDEO, response);
                            intent.putExtra(Constants.EXTRA_AD_CAMPAIGN_ID, adCampaignId);
                            startActivityForResult(intent, VIDEO_ACTIVITY);
                            
                            // Set only after startActivityForResult succeeds. A missing
                            // VideoViewActivity registration is just logged, and the offer stays
                            // open.
                            finishable = false;
                        } catch (ActivityNotFoundException e) {
                            SmartLog.d(TAG, "Please register VideoViewActivity in AdnroidManifest.xml");
                        } catch (Exception e) {
                            showClosedOfferAlert(null);
                        }
                    } else {
                        showClosedOfferAlert(response.getErrorMessage());
                    }
                } else if (eventType == API_CLICK_VIDEO_FAILURE) {
                    showErrorAlert();
                } else if (eventType == API_CLICK_PPC_SUCCESS) {

                    ClickResponse response = (ClickResponse)request.getResultData();

                    if (response.getError() == Api.S_ERROR_SUCCESS) {

                        // A non-zero update time is broadcast so the app can refresh the user's
                        // points with it.
                        if (response.getUpdatePointTime() != 0.0f) {
                            Intent intent = new Intent(Constants.ACTION_REQ_UPDATE_USER_POINT);
                            intent.putExtra(Constants.EXTRA_UPDATE_TIME, response.getUpdatePointTime());
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                        
                        // Rewards are broadcast only when the list is non-null and non-empty.
                        if (response.getRewards() != null && response.getRewards().size() != 0) {
                            Intent intent = new Intent(Constants.ACTION_GIVE_REWARD_TO_USER);
                            intent.putParcelableArrayListExtra(Constants.EXTRA_REWARDS, response.getRewards());
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }

                        IntentUtil.openBrowser(getApplicationContext(), response.getWebUrl());
                        removeOffer();
                        finish();
                    } else {
                        showClosedOfferAlert(response.getErrorMessage());
                    }
                } else if (eventType == API_CLICK_PPC_FAILURE) {
                    showErrorAlert();
                }
                
                // Runs for every event handled here, so the blocking indicator from postClickApi
                // is removed.
                hideIndicator();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == VIDEO_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // A completed video counts as handled, so finish neither removes nor advances the
                // offer. Any other result leaves this activity open.
                adRemoved = true;
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Runs the SDK as one shared instance: it sets the SDK up, talks to the server, shows a floating
 * offer icon over a host activity and passes rewards to the host app. initAppID must run first. It
 * registers the broadcast receivers, starts the foreground polling timer and sends the connect
 * request. Each server reply comes back to networkListener under the tag its request was built
 * with. A filled DataCenter triggers dataObserver, which starts the icon download, and
 * imageListener adds the icon to the window. The isConnecting and isSendingLogs flags keep only
 * one connect and one log upload in flight at a time.
 */
package com.braroria.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.activities.VideoViewActivity;
import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.imagedownloader.ImageDownloadManager;
import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.response.ConnectResponse;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AppChecker;
import com.braroria.sdk.util.DateUtil;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.view.AbsolutePositionView;
import com.braroria.sdk.view.OfferIconView;
import com.braroria.sdk.view.PositionViewInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Braroria {
	private static final String TAG = Braroria.class.getSimpleName();
	
	/**
	 * Each request is built with one success tag and one failure tag, and networkListener branches
	 * on the tag it gets back to tell which call finished and how.
	 */
	private static final String API_CONNECT_SUCCESS			= "ApiConnectSuccess";
	private static final String API_CONNECT_FAILURE			= "ApiConnectFailure";
	private static final String API_DID_GIVE_REWARD_SUCCESS			= "ApiDidGiveRewardSuccess";
	private static final String API_DID_GIVE_REWARD_FAILURE			= "ApiDidGiveRewardFailure";
	private static final String API_LOG_BULK_SUCCESS			= "ApiLogBulkSuccess";
	private static final String API_LOG_BULK_FAILURE			= "ApiLogBulkFailure";
	private static final String API_APP_INSTALLED_SUCCESS = "ApiAppInstalledSuccess";
	private static final String API_APP_INSTALLED_FAILURE = "ApiAppInstalledFailure";
	
	/**
	 * Dip sizes for the three preset icon sizes; generateIconSize turns them into pixels.
	 */
	private static final int ICON_SMALL_DIP_SIZE = 40;
	private static final int ICON_MEDIUM_DIP_SIZE = 60;
	private static final int ICON_LARGE_DIP_SIZE = 80;
	
	/**
	 * Negative iconSize values pick a preset size, and any other negative value falls back to the
	 * small one; zero or positive values are used as a literal size.
	 */
	public static final int OFFER_ICON_SMALL = -1;
	public static final int OFFER_ICON_NORMAL = -2;
	public static final int OFFER_ICON_LARGE = -3;
	
	/**
	 * Public alignment codes that showOfferIcon maps to PositionViewInterface constants; an
	 * unknown value falls back to left-top.
	 */
	public static final int ICON_ALIGN_LEFT_TOP = 1;
	public static final int ICON_ALIGN_RIGHT_TOP = 2;
	public static final int ICON_ALIGN_LEFT_BOTTOM = 3;
	public static final int ICON_ALIGN_RIGHT_BOTTOM = 4;

    /**
     * The host grants a reward through braroriaRequestsToGiveReward and then confirms it through
     * didGiveReward; braroriaUpdateCurrency is fired after a server-chosen delay.
     */
    public interface BraroriaListener {
    	void braroriaRequestsToGiveReward(String rewardTransId,Reward rewardData);
    	void braroriaUpdateCurrency();
    }
    
    private static Braroria sInstance = new Braroria();

    public static Braroria getInstance() {
        return sInstance;
    }

    private Braroria() {
    }
    
    /**
     * Stays null until the first initAppID, and methods called before that check it and return
     * early.
     */
    private static Context applicationContext;

    /**
     * Set once a connect request is queued and cleared by either connect reply, so repeat connect
     * calls do nothing in between.
     */
    private boolean isConnecting = false;
    private boolean isInitialized = false;
    /**
     * True from showOfferCon until removeOfferIcon; a finished download shows the icon only while
     * this holds.
     */
    private boolean isOfferIconShown = false;
    
    private String appID;
    private String appSecretKey;
    private String userID;
    private String pageName;
    
    private BraroriaListener braroriaListener;
    private Activity offerIconOwner;
    private View offerFrame;
    /**
     * Offsets are kept in pixels, since unitType 1 values are converted from dip before being
     * stored here.
     */
    private int offerX, offerY;
    private int offerIconSize = 0;
    private int offerIconAlignment = ICON_ALIGN_LEFT_TOP;
    
    /**
     * Holds at most one timer, because both start methods cancel the old one before scheduling a
     * new one.
     */
    private Timer statusCheckTimer;
    /**
     * Written by the timer threads and by main-thread calls alike.
     */
    private boolean isForeground = false;
    /**
     * Main-looper handler, so timer callbacks and delayed work touch views and listeners on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Campaigns whose apps were found installed at connect time; they leave the stored list only
     * after the server accepts the connect.
     */
    private ArrayList<CampaignInfo> completeCampaigns = new ArrayList<CampaignInfo>();
    private boolean isSendingLogs = false;

    /**
     * The first call does the full setup, while later calls only remove the icon and, if polling
     * had marked the app as background, redo the foreground work. The play count goes up on the
     * first call and on each call made after backgrounding.
     */
    public void initAppID(Context appCtx,
                          String appID,
                          String secretKey) {
    	if (isInitialized) {
    		removeOfferIcon();
    		
    		if (isForeground == false) {
    			Preference.increasePlayCount(appCtx);

    			// Drops cached ads and video play history before the foreground work runs again.
    			DataCenter.getInstance().removeAllAD();
    			VideoViewActivity.clearPlayHistory();
    			isForeground = true;
    			startForegroundTimer();
    			onForeground();
			}
    		return;
    	} else {
    		Preference.increasePlayCount(appCtx);
    	}
    	
    	// Keeps the application context rather than the caller's context, so the static field
    	// never holds an activity.
    	applicationContext = appCtx.getApplicationContext();
    	
        // App id and key go to ParameterHelper before any request builds its default parameters.
        ParameterHelper.setAppInfo(appID, secretKey);

        AdControl.getInstance().init(applicationContext);
        
        this.appID = appID;
        this.appSecretKey = secretKey;
        
        ImageDownloadManager.getInstance().init(appCtx.getCacheDir().getAbsolutePath());
        LocalizationString.loadLocalString(applicationContext);
        // Reset before the observer is added, so the first offers handed out come from this
        // session.
        DataCenter.getInstance().reset();
        DataCenter.getInstance().addObserver(dataObserver);
        isInitialized = true;
        
        // The app counts as visible from the start, so the first poll looks for backgrounding.
        isForeground = true;
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_REMOVE_CURRENT_OFFER);
        intentFilter.addAction(Constants.ACTION_GIVE_REWARD_TO_USER);
        intentFilter.addAction(Constants.ACTION_REQ_UPDATE_USER_POINT);
        
        // Passing a broadcast permission of package name plus suffix means only senders that hold
        // it can deliver these actions.
        applicationContext.registerReceiver(actionReceiver, intentFilter,
                applicationContext.getPackageName() + Constants.BROADCAST_PERMISSION_SUFFIX, null);
        
        IntentFilter packageInstallFilter = new IntentFilter();
        packageInstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: data URI, and without this scheme the
        // filter would match none of them.
        packageInstallFilter.addDataScheme("package");
        
        applicationContext.registerReceiver(appInstalledReceiver, packageInstallFilter);
        
        startForegroundTimer();
        connect();
    }

    public boolean isInitialized() {
    	return isInitialized;
    }
    
    public void setListener(BraroriaListener listener) {
        this.braroriaListener = listener;
    }

    /**
     * Does nothing while a connect is in flight or on a device that fails the check. The request
     * reports campaigns whose apps are already installed.
     */
    private void connect() {
    	if (isConnecting) {
    		return;
    	}

    	if (!ParameterHelper.checkAvailableDevice(applicationContext)) {
			SmartLog.logE(TAG, LocalizationString.getString("error_invalid_application"));
			return;
		}
    	
        SmartLog.i(TAG, "Connect to Braroria Server");

        // campaigns whose apps are already installed get reported with the connect call
        completeCampaigns.clear();
        ArrayList<CampaignInfo> campaigns = Preference.getCampaignList(applicationContext);
        for(CampaignInfo campaign : campaigns) {
        	if (AppChecker.appInstalledOrNot(applicationContext, campaign.getPackageName())) {
        		completeCampaigns.add(campaign);
			}
        }
        
        NetworkRequest request = new NetworkRequest(Constants.BRARORIA_API_URL,
                Api.API_CONNECT,
                API_CONNECT_SUCCESS,
                API_CONNECT_FAILURE,
                NetworkRequest.REQ_METHOD_POST);
        
        List<RequestParam> params = ParameterHelper.getDefaultParams(applicationContext);
        request.addParams(params);

        // Builds a quoted array string; for example, campaign ids 12 and 34 give ["12","34"]. The
        // parameter is left out when nothing is installed.
        if (completeCampaigns.size() != 0) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("[");
        	int i = 0;
        	for (CampaignInfo campaign : completeCampaigns) {
				if (i != 0 ) {
					sb.append(",");
				}
				sb.append("\"");
				sb.append(campaign.getCampaignId());
				sb.append("\"");
				i++;
			}
        	sb.append("]");
        	request.addParam(new RequestParam("ad_campaign_ids", sb.toString()));
		}
        
        request.setResponseHandler(new DefaultResponseHandler<ConnectResponse>(ConnectResponse.class));
        request.showResultLog(true);

        NetworkManager.getInstance().request(request, networkListener);

        // Set only after the request is handed to NetworkManager; the early returns above leave it
        // false, so a later foreground can retry.
        isConnecting = true;
    }
    
    public void setUserID(String userID) {
        this.userID = userID;
        // Also hands the id to ParameterHelper for the requests it builds.
        ParameterHelper.setUserId(userID);
    }

    public String getUserID() {
        return userID;
    }
    
    /**
     * The shorter overloads fill in a null page name, unitType 0 and left-top alignment.
     */
    public void showOfferCon(Activity activity, int offsetX, int offsetY, int iconSize) {
    	showOfferCon(activity, null ,offsetX, offsetY, iconSize);
    }
    
    public void showOfferCon(Activity activity, String pageName, int offsetX, int offsetY, int iconSize) {
    	showOfferCon(activity, pageName, offsetX, offsetY, iconSize, 0, ICON_ALIGN_LEFT_TOP);
    }
    
    public void showOfferCon(Activity activity, int offsetX, int offsetY, int iconSize, int unitType, int align) {
    	showOfferCon(activity, null,offsetX, offsetY, iconSize, unitType, align);
    }
    
    /**
     * Offers are fetched first when none are cached, and dataObserver then requests the image.
     * Otherwise the image is requested right away. Either way, the icon appears only once the
     * download finishes.
     */
    public void showOfferCon(Activity activity, String pageName, int offsetX, int offsetY, int iconSize, int unitType, int align) {
    	if(!isInitialized) {
    		SmartLog.logE(TAG, "call Braroria.init() before showing OfferCon");
    		return;
    	}
    	
    	if (!ParameterHelper.checkAvailableDevice(applicationContext)) {
			SmartLog.logE(TAG, LocalizationString.getString("error_unsupport_device"));
			return;
		}

    	// Called before any check below, so a call from a resumed activity restarts foreground
    	// polling and reconnects even when the arguments turn out invalid.
    	changeToForeground();
    	// Any current icon is removed even when the call then fails validation.
    	removeOfferIcon();
    	
    	// 1 means offsets and a non-preset size are in dip; 0 means they are used as given.
    	if (unitType != 1 && unitType != 0) {
    		SmartLog.logE(TAG, LocalizationString.getString("error_invalid_unit_type"));
    		return;
    	}
    	
    	if (activity == null) {
			return;
		}
    	
    	// An empty page name means no page filter, the same as null.
    	if (pageName != null && pageName.length() == 0) {
			this.pageName = null;
		} else {
			this.pageName = pageName;	
		}
    	
    	if (unitType == 1) {
    		offerX = DensityUtil.dipToPixel(applicationContext.getResources(), offsetX);
    		offerY = DensityUtil.dipToPixel(applicationContext.getResources(), offsetY);
		} else {
			offerX = offsetX;
			offerY = offsetY;
		}
    	
        offerIconOwner = activity;
        offerIconSize = generateIconSize(unitType, iconSize);
        offerIconAlignment = align;
        
        if (DataCenter.getInstance().hasOffers() == false) {
        	DataCenter.getInstance().reqOffers(applicationContext);
		} else {
			reqOfferIconImage();
		}
        
        isOfferIconShown = true;
    }
    
    public void hideOfferCon() {
    	removeOfferIcon();
    }

    public String getDeviceId() {
        if (applicationContext != null)
            return ParameterHelper.getDeviceRawId(applicationContext);

        SmartLog.logE(TAG, "Before calling getDeviceID(), must call Braroria.getInstance().init()");
        return null;
    }
    
    /**
     * The transaction id goes along as user data, so the success branch removes exactly that id
     * from stored preferences.
     */
    private void reqDidGiveReward(String rewardTransId) {
    	NetworkRequest request = new NetworkRequest(Constants.BRARORIA_API_URL,
                Api.API_DID_GIVE_REWARD,
                API_DID_GIVE_REWARD_SUCCESS,
                API_DID_GIVE_REWARD_FAILURE,
                NetworkRequest.REQ_METHOD_GET);
        
        List<RequestParam> params = ParameterHelper.getDefaultParams(applicationContext);
        request.addParams(params);
        request.addParam(new RequestParam("reward_trans_id", rewardTransId));
        request.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
        request.setUserData(rewardTransId);
        request.showResultLog(true);

        NetworkManager.getInstance().request(request, networkListener);
    }
    

    /**
     * The id is stored before the request is sent. If the confirmation fails, the next connect
     * finds it stored, so giveRewardsToUser confirms it again instead of asking the host to grant
     * it twice.
     */
    public void didGiveReward(String rewardTransId) {
        if (applicationContext == null) {
			return;
		}
        if (rewardTransId == null || rewardTransId.length() == 0) {
			return;
		}
        
        Preference.addRewardTransId(applicationContext, rewardTransId);

        reqDidGiveReward(rewardTransId);
    }
    
    public String getAppID() {
    	return appID;
    }
    
    public String getSecretKey() {
    	return appSecretKey;
    }
    
    /**
     * Reconnects, uploads pending logs and refreshes AdControl state whenever the app returns to
     * view.
     */
    private void onForeground() {
    	if (isConnecting == false) {
    		connect();
		}
    	sendLog();
    	AdControl.getInstance().refresh();
    }
    
    /**
     * Does nothing while an upload is in flight or when the merge gives null. The merged log is
     * cleared only after a successful response, so a failed batch stays for the next try.
     */
    private void sendLog() {
    	if (isSendingLogs) {
    		return;
    	}
    	
    	String log = AdControl.getInstance().mergeOfferConLogToOld();
    	if (log != null) {
    		NetworkRequest request = new NetworkRequest(Constants.BRARORIA_API_URL,
                    Api.API_LOG_BULK,
                    API_LOG_BULK_SUCCESS,
                    API_LOG_BULK_FAILURE,
                    NetworkRequest.REQ_METHOD_POST);
            
            List<RequestParam> params = ParameterHelper.getDefaultParams(applicationContext);
            request.addParams(params);
            request.addParam(new RequestParam("dp_log", log));
            // Sent uncompressed, with gzip flagged as 0.
            request.addParam(new RequestParam("gzip", "0"));
            request.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));

            NetworkManager.getInstance().request(request, networkListener);
            
            isSendingLogs = true;
    	}
    }
    
    /**
     * Tells SDK components through a broadcast that it is closing, then removes the icon, drops
     * ads and flushes logs while the app is out of view.
     */
    private void onBackground() {
    	if (applicationContext == null) {
			return;
		}
    	
    	Intent intent = new Intent(Constants.ACTION_BRARORIA_CLOSE);
		applicationContext.sendBroadcast(intent);
    	
    	removeOfferIcon();
    	DataCenter.getInstance().removeAllAD();
    	sendLog();
    }
    
    private void changeToForeground() {
    	// The flag makes repeat calls cheap; only a background-to-foreground change restarts the
    	// timer and reconnects.
    	if (isForeground == false) {
    		isForeground = true;
    		startForegroundTimer();
    		onForeground();
		}
    }
    
    private void stopStatusTimer() {
    	if (statusCheckTimer != null) {
    		statusCheckTimer.cancel();
    		statusCheckTimer = null;
		}
    }
    
    private void sendOfferViewIntent() {
    	if (applicationContext == null) {
			return;
		}
    	
    	Intent intent = new Intent(Constants.ACTION_OFFER_VIEW_OPENED);
    	applicationContext.sendBroadcast(intent);
    }
    
    /**
     * Presets win first, then other negatives become small. Otherwise unitType decides, so size 50
     * is 50 dip converted under unitType 1 and 50 as given under unitType 0.
     */
    private int generateIconSize(int unitType, int size) {
    	int result = 0;
    	
    	if (size == OFFER_ICON_SMALL) {
			result = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
		} else if (size == OFFER_ICON_NORMAL) {
			result = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_MEDIUM_DIP_SIZE);
		} else if (size == OFFER_ICON_LARGE) {
			result = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_LARGE_DIP_SIZE);
		} else if (size < 0) {
			result = DensityUtil.dipToPixel(applicationContext.getResources(), ICON_SMALL_DIP_SIZE);
		} else if (unitType == 1) {
			result = DensityUtil.dipToPixel(applicationContext.getResources(), size);
		} else {
			result = size;
		}
    	
    	return result;
    }
    
    // polls every 3 seconds whether the app has gone to the background
    private void startForegroundTimer() {
    	// The old timer is cancelled first so two pollers never run at once.
    	stopStatusTimer();
    	
    	statusCheckTimer = new Timer();
    	statusCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so only flags and the timer swap happen here;
				// onBackground is posted to the main handler.
				if (AppChecker.isForeground(applicationContext) == false) {
					isForeground = false;
					startBackgroundTimer();
					SmartLog.i(TAG, "App is background!!");
					handler.post(new Runnable() {
						public void run() {
							onBackground();
						}
					});
				}
			}
		}, 3000, 3000);
    }
    
    // polls every 15 seconds whether the app has come back to the foreground
    private void startBackgroundTimer() {
    	stopStatusTimer();
    	
    	statusCheckTimer = new Timer();
    	statusCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// When the app reappears, polling returns to the faster foreground check and
				// onForeground runs on the main thread.
				if (AppChecker.isForeground(applicationContext)) {
					isForeground = true;
					startForegroundTimer();
					SmartLog.i(TAG, "App is foreground!!");
					handler.post(new Runnable() {
						public void run() {
							onForeground();
						}
					});
				}
			}
		}, 15000, 15000);
    }

    /**
     * Tears down in order: cached data, icon, action receiver, close broadcast, then the context
     * and init flag. An exception stops the remaining steps and is only printed.
     */
    @SuppressWarnings("unused")
	private void onDestroy() {
    	try {
    		DataCenter.getInstance().reset();
    		removeOfferIcon();
    		applicationContext.unregisterReceiver(actionReceiver);
    		Intent i = new Intent(Constants.ACTION_BRARORIA_CLOSE);
    		applicationContext.sendBroadcast(i);
    		applicationContext = null;
    		isInitialized = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Handles every request made here, branching on the tag the request was built with.
     */
    private NetworkEventListener networkListener = new NetworkEventListener() {

        @Override
        public void onNetworkEvent(String tag, int errorStatus, NetworkRequest request) {

            if (tag == API_CONNECT_SUCCESS) {
                ConnectResponse data = (ConnectResponse) request.getResultData();

                // Only a success code clears the reported campaigns, schedules the currency
                // callback and hands out rewards. isConnecting is cleared whatever the code.
                if (data.getError() == Api.S_ERROR_SUCCESS) {
                	if (completeCampaigns.size() != 0) {
                		 for (CampaignInfo campaign : completeCampaigns) {
                			 Preference.removeCampaign(applicationContext, campaign.getCampaignId());
						 }
                		 completeCampaigns.clear();
                	}
                	
                	if (data.getUpdatePointTime() != 0) {
                		// The update time is in seconds; for example, 1.5 becomes a 1500 ms delay.
                		updatePoint((int)(data.getUpdatePointTime() * 1000));
					}
                	
                	if (data.getReward() != null && data.getReward().size() != 0) {
                		// true lets giveRewardsToUser drop stored ids that the server no longer
                		// lists.
                		giveRewardsToUser(data.getReward(),true);
					} 
                }

                isConnecting = false;

            } else if (tag == API_CONNECT_FAILURE) {
                 SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + errorStatus);
                isConnecting = false;
            } else if (tag == API_DID_GIVE_REWARD_SUCCESS) {
            	// User data holds the transaction id set in reqDidGiveReward.
            	String id = request.getUserData();
            	Preference.removeRewardTransId(applicationContext, id);
            } else if (tag == API_DID_GIVE_REWARD_FAILURE) {
            	 SmartLog.logE(TAG, "Failure to connect to braroria server - error status : " + errorStatus);
			} else if (tag == API_LOG_BULK_SUCCESS) {
				Response data = (Response) request.getResultData();
				if (data.getError() == Api.S_ERROR_SUCCESS) {
					SmartLog.i(TAG, "Sending log is success.");
					// Old logs are cleared only here, so a failed upload keeps them for the next
					// sendLog.
					AdControl.getInstance().clearOldOfferConLog();
				} else {
					SmartLog.e(TAG, "Failure to send offercon logs : " + data.getErrorMessage());
				}
				isSendingLogs = false;
			} else if (tag == API_LOG_BULK_FAILURE) {
				SmartLog.e(TAG, "Failure to connect to braroria server - error status : " + errorStatus);
				isSendingLogs = false;
			} else if (tag == API_APP_INSTALLED_SUCCESS) {
				Response data = (Response) request.getResultData();
				if (data.getError() == Api.S_ERROR_SUCCESS) {
					// User data holds the campaign id set by appInstalledReceiver.
					String id = request.getUserData();
            		Preference.removeCampaign(applicationContext, id);
				} else {
					SmartLog.e(TAG, "Failure to send installed app : " + data.getErrorMessage());
				}
			} else if (tag == API_APP_INSTALLED_FAILURE) {
				SmartLog.e(TAG, "Failure to send installed app - error status : " + errorStatus);
			}
        }
    };

    /**
     * Runs when DataCenter finishes or fails loading offers, and decides whether to fetch the icon
     * image.
     */
    private DataCenter.DataCenterObserver dataObserver = new DataCenter.DataCenterObserver() {
		
		@Override
		public void onADInfoReceived(int providerType) {
			if (providerType == DataCenter.AD_TYPE_OFFER) {
				SmartLog.i(TAG, "Received offers");
				DataCenter.getInstance().filteringOffer(applicationContext);
				int playOver = DataCenter.getInstance().getPlayOverCount();
				int outOfPlay = DataCenter.getInstance().getOutOfPlayCount();
				// Zero turns off each rule. With playOver 5 the icon is held back until the play
				// count reaches 5; with outOfPlay 3 it is skipped on plays 3, 6, 9 and so on.
				if (playOver != 0 && Preference.getPlayCount(applicationContext) < playOver) {
					removeOfferIcon();
				} else if (outOfPlay != 0 && (Preference.getPlayCount(applicationContext) % outOfPlay) == 0) {
					removeOfferIcon();
				} else {
					reqOfferIconImage();
				}
			}
		}
		
		@Override
		public void onADInfoFailure(int providerType) {
			if (providerType == DataCenter.AD_TYPE_OFFER) {
				SmartLog.e(TAG, "Failure to receive banner ad");
				removeOfferIcon();
			}
		}
	};
	
	/**
	 * Shows the downloaded icon only while one is still wanted and a current offer exists; any
	 * other result removes the icon.
	 */
	private ImageDownloadManager.ImageDownloadManagerListener imageListener = new ImageDownloadManager.ImageDownloadManagerListener() {
		
		@Override
		public void onImageDownloadComplete(String tag, ImageDownloadManager.ImageInfo data) {
			if (tag == ImageDownloadManager.STATE_IMAGE_DOWNLOAD_COMPLETE) {
				SmartLog.i(TAG, "Offer icon is downloaded");
				if (isOfferIconShown) {
					if (DataCenter.getInstance().getCurrentOfferCampaignId() != null) {
						showOfferIcon(data.localPath);
					} else {
						removeOfferIcon();
					}
				}
			} else {
				removeOfferIcon();
				SmartLog.e(TAG, "Failure to download offer icon image.");
			}
		}
	};
	
	private View.OnClickListener offerClickListener = new View.OnClickListener() {

		// Kept per listener, and one listener serves every icon, so the one-second window spans
		// icon rebuilds.
		private long lastClickTime = 0;
		
		// ignores clicks that follow the previous one within a second
		@Override
		public void onClick(View v) {
			long currentTime = new Date().getTime();
			if (currentTime - lastClickTime > 1000) {
				lastClickTime = currentTime;
				Braroria.getInstance().showCurrentOfferView();
			}
		}
	};
	
	/**
	 * Receives the SDK's own actions, limited by the permission given at registration.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(Constants.ACTION_REMOVE_CURRENT_OFFER)) {
				removeCurrentOffer();
				if (!DataCenter.getInstance().hasOffers()) {
					removeOfferIcon();
				}
			} else if (action.equals(Constants.ACTION_GIVE_REWARD_TO_USER)) {
				ArrayList<Reward> rewards = intent.getParcelableArrayListExtra(Constants.EXTRA_REWARDS);
				giveRewardsToUser(rewards,false);
			} else if (action.equals(Constants.ACTION_REQ_UPDATE_USER_POINT)) {
				// Defaults to 1 second, i.e. a 1000 ms delay, when the extra is missing.
				float time = intent.getFloatExtra(Constants.EXTRA_UPDATE_TIME, 1);
				updatePoint((int)(time * 1000));
			} 
		}
	};
	
	/**
	 * When a package is installed, checks whether it belongs to a stored campaign and reports that
	 * one campaign to the server.
	 */
	private BroadcastReceiver appInstalledReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String packageName = intent.getDataString();
				SmartLog.i(TAG, "Installed Package : " + packageName);
				if (packageName == null) {
					return;
				}
				// data string has the form "package:<name>"
				String tmp[] = packageName.split(":");
				// Without a colon, the whole data string is used as the package name.
				if (tmp.length > 1) {
					packageName = tmp[1];
				}
				ArrayList<CampaignInfo> campaigns = Preference.getCampaignList(applicationContext);
				boolean isDownloaded = false;
				String campaignId = "";
				for (CampaignInfo campaign : campaigns) {
					if (packageName.equalsIgnoreCase(campaign.getPackageName())) {
						isDownloaded = true;
						campaignId = campaign.getCampaignId();
						break;
					}
				}
				
				if(isDownloaded) {
					// A one-element array like the one connect builds; for example, id 42 gives
					// ["42"].
					String param = "[\"" + campaignId + "\"]";
					NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL,
							Api.API_APP_INSTALLED,
							API_APP_INSTALLED_SUCCESS,
							API_APP_INSTALLED_FAILURE,
							NetworkRequest.REQ_METHOD_GET);
					
					List<RequestParam> params = ParameterHelper.getDefaultParams(applicationContext);
					req.addParams(params);
					req.addParam(new RequestParam("ad_campaign_ids", param));
					req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
					// Lets the success branch remove this campaign from the stored list.
					req.setUserData(campaignId);
					NetworkManager.getInstance().request(req, networkListener);
			    }
			}
		}
	};
	
	/**
	 * Removes the icon when the page is disabled or no offers remain. Otherwise it starts the
	 * download 100 ms later on the main thread, with caching and decoding off; imageListener gets
	 * the local file path.
	 */
	private void reqOfferIconImage() {
		if (pageName != null && DataCenter.getInstance().isPageEnabled(pageName) == false) {
			removeOfferIcon();
		} else if (!DataCenter.getInstance().hasOffers()) {
			removeOfferIcon();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ImageDownloadManager.ImageInfo ii = new ImageDownloadManager.ImageInfo();
					ii.imageURL 			= DataCenter.getInstance().getOfferIconUrl();
					ii.deleteAfterDecoding	= false;
					ii.caching				= false;
					ii.width				= 0;
					ii.height				= 0;
					ii.decoding				= false;
					ii.listener				= imageListener;
					
					ImageDownloadManager.getInstance().reqDownload(ii);
				}
			}, 100);
		}
	}
	
	/**
	 * Opens the offer screen from the icon's activity. For offers that go straight to the web, it
	 * first records the click for cool-time and daily limits.
	 */
	private void showCurrentOfferView() {
		if (offerIconOwner != null) {
			Offer offer = DataCenter.getInstance().getCurrentOffer();
			if (offer == null) {
				removeOfferIcon();
				return;
			}
			
			 if (offer.isDirectToAdWeb()) {
				 if (offer.getCooltime() != 0) {
					 AdControl.getInstance().saveLastClickAd(offer.getAdCampaignId());
				}
				 if (offer.getDailyCount() != 0) {
					 AdControl.getInstance().increaseClickCount(offer.getAdCampaignId());
				}
			}
			
			Intent intent = new Intent(offerIconOwner, OfferViewActivity.class);
			// Copies the host window's fullscreen flag, so the offer screen matches it.
			if((offerIconOwner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                intent.putExtra(Constants.EXTRA_FULLSCREEN, true);
            } else {
                intent.putExtra(Constants.EXTRA_FULLSCREEN,false);
            }
			
			// A failed start is caught and logged, so the click leaves the host running and no
			// open broadcast is sent.
			try {
			    offerIconOwner.startActivity(intent);
			    sendOfferViewIntent();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.d(TAG, "Please register OfferViewActivity in AdnroidManifest.xml");
            }
		}
	}
	
	/**
	 * Replaces any existing frame, and when the owner is gone or finishing it clears state
	 * instead. Otherwise it adds a full-window frame holding the positioned icon and logs one
	 * impression as GMT date, a colon and the campaign id.
	 */
	private void showOfferIcon(String iconPath) {
		if (offerFrame != null) {
			((ViewGroup)offerFrame.getParent()).removeView(offerFrame);
			offerFrame = null;
		}
		
		if (offerIconOwner == null || offerIconOwner.isFinishing() || iconPath == null) {
			offerIconOwner = null;
			isOfferIconShown = false;
			return;
		}
		
		SmartLog.i(TAG, "Show Offer Icon");
		
		AbsolutePositionView frame = new AbsolutePositionView(offerIconOwner);

		OfferIconView offer = new OfferIconView(offerIconOwner);
		int align = PositionViewInterface.LEFT_TOP;
		switch (offerIconAlignment) {
		case ICON_ALIGN_LEFT_TOP:
			align = PositionViewInterface.LEFT_TOP;
			break;
		case ICON_ALIGN_RIGHT_TOP:
			align = PositionViewInterface.RIGHT_TOP;
			break;
		case ICON_ALIGN_LEFT_BOTTOM:
			align = PositionViewInterface.LEFT_BOTTOM;
			break;
		case ICON_ALIGN_RIGHT_BOTTOM:
			align = PositionViewInterface.RIGHT_BOTTOM;
			break;
		default:
			align = PositionViewInterface.LEFT_TOP;
			break;
		}
		offer.setPosition(align, offerX, offerY);
		offer.setLayoutParams(new ViewGroup.LayoutParams(offerIconSize, offerIconSize));
		offer.setImageFile(iconPath);
		offer.setOnClickListener(offerClickListener);
		frame.addView(offer);
		
	    Window window = offerIconOwner.getWindow();
	    window.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT));
	   
	   offerFrame = frame;
	   
	   String campaignId = DataCenter.getInstance().getCurrentOfferCampaignId();
	   if (campaignId != null) {
		   AdControl.getInstance().increaseOfferConLog(DateUtil.getCurrentGMTDateString() + ":" + campaignId);
	   }
	}
	
	/**
	 * Can be called any number of times. Cancelling this listener's downloads and clearing the
	 * flag keeps a late image from bringing the icon back.
	 */
	private void removeOfferIcon() {
		SmartLog.i(TAG, "Remove Offer Icon");
		if (offerFrame != null) {
			if (offerFrame.getParent() != null) {
				((ViewGroup)offerFrame.getParent()).removeView(offerFrame);
			}
			offerFrame = null;
		}
        ImageDownloadManager.getInstance().cancelDownload(imageListener);
        offerIconOwner = null;
        isOfferIconShown = false;
    }
	
	/**
	 * Fires braroriaUpdateCurrency on the main thread after the delay, and only if a listener is
	 * set at that moment.
	 */
	private void updatePoint(int delayTime) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (braroriaListener != null) {
					SmartLog.i(TAG, "Call braroriaUpdateCurrency()");
					braroriaListener.braroriaUpdateCurrency();
				}
			}
		}, delayTime);	
	}
	
	/**
	 * Ids already stored were granted by the host and are only confirmed again. New ones go to the
	 * host. With isRest, stored ids missing from the server list are deleted; for example, stored
	 * A and B with server rewards A and C sends C to the host, confirms A and deletes B.
	 */
	private void giveRewardsToUser(ArrayList<Reward>rewards,boolean isRest) {
		if (rewards == null || braroriaListener == null) {
			return;
		}
		
		ArrayList<String> rewardTransIds = Preference.getRewardTransIds(applicationContext);
		for(Reward reward : rewards) {
			if (!rewardTransIds.contains(reward.getRewardTransId())) {
				braroriaListener.braroriaRequestsToGiveReward(reward.getRewardTransId(), reward);
			} else {
				rewardTransIds.remove(reward.getRewardTransId());
				reqDidGiveReward(reward.getRewardTransId());
			}
		}
		
		if (isRest) {
			for (String id : rewardTransIds) {
				Preference.removeRewardTransId(applicationContext, id);
			}
		}
	}
	
	/**
	 * Drops the current offer and removes the icon once no offers are left.
	 */
	private void removeCurrentOffer() {
		DataCenter.getInstance().removeCurrentOffer();
		if (!DataCenter.getInstance().hasOffers()) {
			SmartLog.i(TAG, "No more offers.");
			removeOfferIcon();
		} else {
			SmartLog.i(TAG, "Offers are exist");
		}
	}
}

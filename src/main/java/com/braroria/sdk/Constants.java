/*
 * Holds build flags, the SDK version, the base API URL, and string keys for broadcast actions and
 * intent extras, plus an hour length in milliseconds shared across the SDK.
 */
package com.braroria.sdk;

public class Constants {
	public static final boolean RELEASE_BUILD = true;
	public static final boolean DEV_SERVER_LOCAL = false;
	public static final boolean DEV_SERVER = false;

	public static final String SDK_VERSION = "1.0.6";
	
	/**
	 * Not final, so code can replace the base URL at run time; the four action strings below are
	 * non-final as well.
	 */
	public static String BRARORIA_API_URL = "http://api.adservice.example";
	
	public static String ACTION_BRARORIA_CLOSE = "com.braroria.sdk.close";
	public static String ACTION_REMOVE_CURRENT_OFFER = "com.braroria.sdk.remove_current_offer";
	public static String ACTION_GIVE_REWARD_TO_USER = "com.braroria.sdk.give_reward";
	public static String ACTION_REQ_UPDATE_USER_POINT = "com.braroria.sdk.req_update_user_point";
	// The SDK's receivers take their actions only from holders of the app's own signature
	// permission, named by the package name and this suffix in the manifest.
	public static final String BROADCAST_PERMISSION_SUFFIX = ".permission.BRARORIA_BROADCAST";
	
	/**
	 * Keys for intent extras.
	 */
	public static final String EXTRA_URL = "ExtraUrl";
	public static final String EXTRA_FULLSCREEN = "ExtraFullScreen";
	public static final String EXTRA_AD_CAMPAIGN_ID = "ExtraAdCampaignId";
	public static final String EXTRA_VIDEO = "ExtraVideo";
	public static final String EXTRA_REWARDS = "ExtraRewards";
	public static final String EXTRA_UPDATE_TIME = "ExtraUpdateTime";
	
	/**
	 * 1000 × 60 × 60 = 3,600,000 ms; AdControl.refresh multiplies hidden hours by it.
	 */
	public static final long ONE_HOUR_MILLISEC = 1000*60*60;
	
	public static final String ACTION_OFFER_VIEW_OPENED = "com.braroria.action.offerview.opened";
	public static final String ACTION_OFFER_VIEW_CLOSED = "com.braroria.action.offerview.closed";
}

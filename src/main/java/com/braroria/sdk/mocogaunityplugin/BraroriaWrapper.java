/*
 * Bridges Unity scripts to the Braroria singleton. Static methods called from Unity forward to
 * Braroria.getInstance(). Most of them are posted to the UI thread of UnityPlayer.currentActivity,
 * while the getters and setUserID run on the caller's thread. SDK callbacks go back to Unity
 * through UnitySendMessage, addressed to the object named in callbackHander. While that name is
 * null, callbacks are dropped, so setCallbackHander should be called before initAppID.
 */
package com.braroria.sdk.mocogaunityplugin;

import android.util.Log;

import com.braroria.sdk.Braroria;
import com.braroria.sdk.datatype.Reward;
import com.unity3d.player.UnityPlayer;

public class BraroriaWrapper {
	
	/**
	 * Shared name of the Unity object that receives callback messages; null makes both callbacks
	 * send nothing.
	 */
	private static String callbackHander;
	
	public static String getCallbackHander() {
		return callbackHander;
	}
	
	public static void setCallbackHander(String handlerName) {
		Log.i("BraroriaWrapper", "callbackHander : " + handlerName);
		callbackHander = handlerName;
	}
	
	// Braroria Listener 
	private static Braroria.BraroriaListener braroriaListener = new Braroria.BraroriaListener(){
		// synchronized locks the anonymous listener object, so its two callbacks never run at the
		// same time.
		public synchronized void braroriaUpdateCurrency() {
			// 재화 정보 갱신 요청 수신시 불려지는 콜백.
			if(getCallbackHander() != null)
				UnityPlayer.UnitySendMessage(getCallbackHander(), "UpdateCurrencyToUnity", "");
	  	}
		
		public synchronized void braroriaRequestsToGiveReward(String rewardTransId, Reward rewardInfo) {
			// 리워드 지급요청 수신시 불려지는 콜백. rewardTransId, rewardInfo 를 유니티로 전달한다.
			if(getCallbackHander() != null) {
				Log.w("Braroria Unity Plugin", "reward amount : " + Integer.toString( rewardInfo.getRewardAmount() ));
				// The payload is one string of key:value pairs joined by "|", e.g.
				// "reward_trans_id:T1|reward_amount:100|reward_id:R1|reward_name:Gold|user_id:U1".
				// The Unity side splits it on "|" and then on ":".
				UnityPlayer.UnitySendMessage(getCallbackHander(), "RequestsToGiveRewardToUnity", "reward_trans_id:" + rewardTransId + "|reward_amount:" + Integer.toString( rewardInfo.getRewardAmount() ) + "|reward_id:" + rewardInfo.getRewardID() + "|reward_name:" + rewardInfo.getRewardName() + "|user_id:" + rewardInfo.getUserId());
			}
		}
	};
	
	// Braroria 초기화 함수. UI 스레드에서 리스너 설정 후 초기화한다.
	public static void initAppID(String appID, String secretKey) {
		Log.i("BraroriaWrapper", "appID : " + appID);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.w("BraroriaWrapper", UnityPlayer.currentActivity.getApplicationContext().getPackageName());
				// The listener is registered before initAppID in the same Runnable, so a callback
				// raised once initialization starts already finds it set.
				Braroria.getInstance().setListener(braroriaListener);
				Braroria.getInstance().initAppID(UnityPlayer.currentActivity.getApplicationContext(), appID, secretKey);
			}
		});
	}
	
	// OfferCon 표시 함수
	public static void showOfferCon(final int x, final int y, final int size){
		Log.i("BraroriaWrapper", "x : " + Integer.toString(x));
		Log.i("BraroriaWrapper", "y : " + Integer.toString(y));
		Log.i("BraroriaWrapper", "size : " + Integer.toString(size));
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Unlike showOfferConWithOptions, this passes no unit or align, leaving those to
				// the SDK's own overload.
				Braroria.getInstance().showOfferCon(UnityPlayer.currentActivity, x, y, size);
			}
		});
	}
	
	// 단위(unit), 정렬(align) 옵션을 지정하는 OfferCon 표시 함수
	public static void showOfferConWithOptions(final int x, final int y, final int size, final int unit, final int align){
		Log.i("BraroriaWrapper", "x : " + Integer.toString(x));
		Log.i("BraroriaWrapper", "y : " + Integer.toString(y));
		Log.i("BraroriaWrapper", "size : " + Integer.toString(size));
		Log.i("BraroriaWrapper", "unit : " + Integer.toString(unit));
		Log.i("BraroriaWrapper", "align : " + Integer.toString(align));
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Braroria.getInstance().showOfferCon(UnityPlayer.currentActivity, x, y, size, unit, align);
			}
		});
	}
	
	// OfferCon 감추기 
	public static void hideOfferCon(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Braroria.getInstance().hideOfferCon();
			}
		});
	}
	
	// 리워드 지급 정상처리 보고 함수 : braroriaRequestsToGiveReward 콜백을 참조하세요
	public static void didGiveReward(final String rewardTransId){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Pass the reward_trans_id taken from a RequestsToGiveRewardToUnity message, once
				// Unity has granted that reward.
				Braroria.getInstance().didGiveReward(rewardTransId);
			}
		});
	}
	
	// 유저 아이디 가져오기
	public static String getUserID(){
		// Not posted to the UI thread, so it returns whatever the singleton holds at the moment of
		// the call.
		return Braroria.getInstance().getUserID();
	}
	
	// 유저 아이디 설정하기
	public static void setUserID(String userID){
		Braroria.getInstance().setUserID(userID); 
	}
	
	// 디바이스 ID 가져오기 
	public static String getDeviceId(){
		return Braroria.getInstance().getDeviceId();
	}
	
	// AppID 가져오기
	public static String getAppID(){
		return Braroria.getInstance().getAppID(); 
	}
	
	// Secret 가져오기
	public static String getSecretKey(){
		return Braroria.getInstance().getSecretKey(); 
	}
}

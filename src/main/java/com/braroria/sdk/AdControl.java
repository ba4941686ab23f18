/*
 * Keeps per-campaign ad limits in one process-wide instance and persists each to Preference as
 * JSON: last click times for a cooldown, daily click counts, open counts per ad, and campaigns
 * hidden for a number of hours. init loads all four maps, falling back to empty ones when a stored
 * value is null or unreadable, then purges expired hidden entries through refresh. availableAd
 * combines cooldown, daily limit and hidden list into one yes or no answer. Every change rewrites
 * the whole affected map to Preference at once. Methods that guard on the context do nothing, or
 * return true or null, until init has set it.
 */
package com.braroria.sdk;

import android.content.Context;

import com.braroria.sdk.datatype.ClickCount;
import com.braroria.sdk.datatype.HiddenCampaignInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.preference.Preference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AdControl {
	private static final String TAG = AdControl.class.getSimpleName();
	/**
	 * Created eagerly when the class loads; getInstance always returns this same object.
	 */
	private static AdControl sInstance = new AdControl();
	
	/**
	 * Times are epoch milliseconds from Date.getTime.
	 */
	private HashMap<String, Long> lastClickTimes;						//!<最後にactionしたcampaignID		//Key:キャンペーンID(String)  Value:最後にクリックした時間(Long)
	private HashMap<String, ClickCount> clickCounts;					//!<クリックしたcampaignID			//Key:キャンペーンID(String)  Value:クリック回数(ClickCount)
	private HashMap<String, Integer> offerConLogs;						// <광고 아이디, 광고 오픈회수>를 저장한다.
	private HashMap<String, HiddenCampaignInfo> hiddenList;				// 가려진 목록

	
	/**
	 * Null until init; it is the guard checked by the click, count and log methods and the context
	 * passed to Preference.
	 */
	private Context applicationContext;
	
	private AdControl(){
		
	}
	
	public static AdControl getInstance(){
		return sInstance;
	}
	
	/**
	 * Each map is restored the same way: read the JSON string from Preference, parse it with a
	 * Gson TypeToken so the generic key and value types survive, and fall back to an empty map on
	 * null or any exception.
	 */
	public void init(Context ctx){
		applicationContext= ctx;
		
		//cooltimeList init
		String cooltimeList= Preference.getCooltimeList(ctx);

		if(cooltimeList != null){
			SmartLog.i(TAG, "Cooltime List : " + cooltimeList);
			try{
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Long>>(){}.getType();
				lastClickTimes = gson.fromJson(cooltimeList, type);
			} catch(Exception e) {
				e.printStackTrace();
				lastClickTimes = new HashMap<String, Long>();
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				lastClickTimes = new HashMap<String, Long>();
			}
		}else{
			lastClickTimes = new HashMap<String, Long>();
		}

		//dailyCount controler init
		String clickCountList= Preference.getDailyCountList(ctx);
		if(clickCountList != null){
			try{
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, ClickCount>>(){}.getType();
				clickCounts = gson.fromJson(clickCountList, type);
			} catch(Exception e) {
				e.printStackTrace();
				clickCounts = new HashMap<String, ClickCount>();
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				clickCounts = new HashMap<String, ClickCount>();
			}
		}else{
			clickCounts = new HashMap<String, ClickCount>();
		}

		// OfferCon log controler init
		String offerconCountList = Preference.getOfferConLog(ctx);
		if (offerconCountList != null) {
			try{
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
				offerConLogs = gson.fromJson(offerconCountList, type);
			} catch(Exception e) {
				e.printStackTrace();
				offerConLogs = new HashMap<String, Integer>();
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				offerConLogs = new HashMap<String, Integer>();
			}
		} else {
			offerConLogs = new HashMap<String, Integer>();
		}
		
		// Hidden cmapaignId list init
		String hiddenListJson = Preference.getHiddenAdList(ctx);
		// Unlike the other three, no null check precedes this parse; Gson returns null for a null
		// string, leaving hiddenList null, which hideCampaign, showCampaign and refresh test for.
		try{
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String,HiddenCampaignInfo>>(){}.getType();
			hiddenList = gson.fromJson(hiddenListJson, type);
		} catch(Exception e) {
			e.printStackTrace();
			hiddenList = new HashMap<String,HiddenCampaignInfo>();
		} catch(ExceptionInInitializerError e) {
			e.printStackTrace();
			hiddenList = new HashMap<String,HiddenCampaignInfo>();
		}
		
		// Drops hidden entries whose time has passed before any caller checks availability.
		refresh();
	}
	
	/**
	 * Checks run in the order cooldown, daily count, hidden list, and the first one that fails
	 * returns false; before init it returns true. A coolDownMin of 0 or less, or a dailyCountMax
	 * of 0, turns that check off. Example: coolDownMin 10 and a last click 5 minutes ago gives
	 * 300,000 < 600,000 ms, so false.
	 */
	public boolean availableAd(String campaignId, int coolDownMin, int dailyCountMax){
		if(applicationContext == null) return true;
		
		if(coolDownMin > 0 && lastClickTimes.containsKey(campaignId)){
			long lastAct = lastClickTimes.get(campaignId);
			long curTime = new Date().getTime();
		
			if(curTime - lastAct < 60*1000*coolDownMin){
				return false;
			}
		}
		
		if(dailyCountMax != 0 && clickCounts.containsKey(campaignId)){
				ClickCount clkCnt = clickCounts.get(campaignId);
				// ClickCount.check decides the daily limit; false blocks the ad.
				if(!clkCnt.check(dailyCountMax)){
					return false;
				}
		}
		
		// Expired entries leave the map only through refresh, so an entry keeps blocking until
		// refresh runs.
		if(hiddenList.containsKey(campaignId)) return false;
		
		return true;
	}
	
	public boolean isExistInHiddenList(String campaignId){
		return hiddenList.containsKey(campaignId);
	}
	
	/**
	 * Writes the whole map, not just the changed entry; errors are printed and swallowed, so
	 * memory and storage can differ until the next successful save.
	 */
	private void saveLastClick(){
		try{
			Gson gson = new Gson();
			String cooltimeJson = gson.toJson(lastClickTimes);
			SmartLog.i(TAG, cooltimeJson);
			Preference.setCooltimeList(applicationContext, cooltimeJson);	
		} catch(Exception e) {
			e.printStackTrace();
		} catch(ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}

	public void saveLastClickAd(String campaignId){
		if(applicationContext == null) return;
		
		// Overwrites any earlier time, so the cooldown counts from the latest click.
		lastClickTimes.put(campaignId, new Date().getTime());
		saveLastClick();
	}
	
	/**
	 * Saves only when an entry was actually removed.
	 */
	public void removeLastClick(String campaignId){
		if(applicationContext == null) return;
		
		if(lastClickTimes.containsKey(campaignId)){
			lastClickTimes.remove(campaignId);
			saveLastClick();
			return;			
		}
	}
	
	private void saveClickCount(){
		try{
			Gson gson = new Gson();
			String clickCountJson = gson.toJson(clickCounts);
			SmartLog.i(TAG, "Click Counts : " + clickCountJson);
			Preference.setDailyCountList(applicationContext, clickCountJson);
		} catch(Exception e) {
			e.printStackTrace();
		} catch(ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new ClickCount also gets increaseCount before it is stored, so the first click is counted
	 * like later ones.
	 */
	public void increaseClickCount(String campaignId){
		if(applicationContext == null) return;
		
		if(clickCounts.containsKey(campaignId)){
			ClickCount clc = clickCounts.get(campaignId);
			clc.increaseCount();
		}else{
			ClickCount clc = new ClickCount();
			clc.increaseCount();
			clickCounts.put(campaignId, clc);
		}

		saveClickCount();
	}
	
	public void removeClickCount(String campaignId){
		if(applicationContext == null) return;
		
		if(clickCounts.containsKey(campaignId)){
			clickCounts.remove(campaignId);
			saveClickCount();
		}
	}
	
	private void saveOfferConLog() {
		try {	
			Gson gson = new Gson();
			String offerConLogJson = gson.toJson(offerConLogs);
			SmartLog.i(TAG, "OfferCon Log : " + offerConLogJson);
			Preference.setOfferConLog(applicationContext, offerConLogJson);
		} catch(Exception e) {
			e.printStackTrace();
		} catch(ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Missing ids start at 0, so the first open stores 1 and an id at 2 becomes 3.
	 */
	public void increaseOfferConLog(String adId) {
		if (applicationContext == null) return;
		
		int openCount = 0;
		if (offerConLogs.containsKey(adId)) {
			openCount = offerConLogs.get(adId);
		}
		
		offerConLogs.put(adId, openCount + 1);
		saveOfferConLog();
	}

	/**
	 * Adds the current open counts into the stored old log, clears and saves the current log,
	 * stores the merged map back as the old log and returns it as a JSON array of one-entry
	 * objects. Example: old {"a":2} and current {"a":1,"b":1} give stored {"a":3,"b":1} and a
	 * result such as [{"a":3},{"b":1}], in HashMap order. Returns null before init or when nothing
	 * was merged, and "[]" when serialising fails.
	 */
	public String mergeOfferConLogToOld() {
		if (applicationContext == null) return null;
		
		String oldLogJson = Preference.getOfferConOldLog(applicationContext);
		HashMap<String, Integer> mergeList;
		String mergeListJson = null;
		
		if(oldLogJson != null) {
			try {	
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
				mergeList = gson.fromJson(oldLogJson, type);
			} catch(Exception e) {
				e.printStackTrace();
				mergeList = new HashMap<String, Integer>();
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				mergeList = new HashMap<String, Integer>();
			}
		} else {
			mergeList = new HashMap<String, Integer>();
		}

		Set<String> keys = offerConLogs.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			int count = offerConLogs.get(key);
			if (mergeList.containsKey(key)) {
				int oldCount = mergeList.get(key);
				mergeList.put(key, count + oldCount);
			} else {
				mergeList.put(key, count);
			}
		}
		
		// 이전 로그에 합쳐두고 현재 값을 초기화 시킨다.
		offerConLogs.clear();
		saveOfferConLog();
		
		// An empty merge leaves the stored old log untouched and returns null.
		if (mergeList.size() != 0) {
			try {	
				Gson gson = new Gson();
				String tmpLogJson = gson.toJson(mergeList);
				Preference.setOfferConOldLog(applicationContext, tmpLogJson);		
			} catch(Exception e) {
				e.printStackTrace();
				return "[]";
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				return "[]";
			}
			
			ArrayList<HashMap<String, Integer>> mergeMapList = new ArrayList<HashMap<String, Integer>>();
			
			Set<String> keyList = mergeList.keySet();
			Iterator<String> keyListItor = keyList.iterator();
			while (keyListItor.hasNext()) {
				String id = keyListItor.next();
				HashMap<String, Integer> keyValue = new HashMap<String, Integer>();
				int count = mergeList.get(id);
				keyValue.put(id, count);
				mergeMapList.add(keyValue);
			}
			try {
				Gson gson = new Gson();
				mergeListJson = gson.toJson(mergeMapList);
				SmartLog.i(TAG, "Old OfferCon Log : " + mergeListJson);
			} catch(Exception e) {
				e.printStackTrace();
				return "[]";
			} catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				return "[]";
			}
		}
		
		return mergeListJson;
	}
	
	/**
	 * Deletes the old log that mergeOfferConLogToOld builds up, so the next merge starts from the
	 * current counts alone.
	 */
	public void clearOldOfferConLog() {
		Preference.removeOfferConOldLog(applicationContext);
	}
	
	private void saveHiddenCampaignList(){
		try{
			Gson gson = new Gson();
			String hiddenJson = gson.toJson(hiddenList);
			SmartLog.i(TAG, "Hidden CampaignList : " + hiddenJson);
			Preference.setHiddenAdList(applicationContext, hiddenJson);
		} catch(Exception e) {
			e.printStackTrace();
		} catch(ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the current time and the hour count; refresh later removes the entry once that many
	 * hours have passed. Hiding an id again restarts its timer.
	 */
	public void hideCampaign(String campaignId, int hours){
		if(hiddenList == null){
			return;
		}
	
		HiddenCampaignInfo hci = new HiddenCampaignInfo();
		hci.setCampaignId(campaignId);
		hci.setLastTime(new Date().getTime());
		hci.setDuration(hours);
		
		hiddenList.put(campaignId, hci);
		saveHiddenCampaignList();
	}
	
	/**
	 * Removing an id that is not hidden still rewrites the stored list.
	 */
	public void showCampaign(String campaignId){
		if(hiddenList == null){
			return;
		}
		
		hiddenList.remove(campaignId);
		saveHiddenCampaignList();
	}

	/**
	 * Removes each entry whose lastTime plus duration hours lies in the past, and saves only if
	 * something was removed. Example: hidden at T for 2 hours, the entry goes once the clock
	 * passes T + 7,200,000 ms.
	 */
	public void refresh(){
		if(applicationContext == null){
			return;
		}
		
		if(hiddenList == null){
			return;
		}
		
		// Iterates over an array copy so entries can be removed from the map inside the loop
		// without a ConcurrentModificationException.
		Object[] vals = hiddenList.values().toArray();
		Boolean isChanged = false;
		long curtime = new Date().getTime();
		for(Object item : vals){
			HiddenCampaignInfo hci = (HiddenCampaignInfo)item;
			long lastTime = hci.getLastTime();
			int hours = hci.getDuration();
			// ONE_HOUR_MILLISEC is a long, so the product is computed in long arithmetic.
			long duration = hours * Constants.ONE_HOUR_MILLISEC;
			if(curtime > lastTime + duration){
				hiddenList.remove(hci.getCampaignId());
				isChanged = true;
			}
		}
		
		if(isChanged){
			saveHiddenCampaignList();
		}
	}
}

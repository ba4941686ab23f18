package com.braroria.sdk.resource;

import android.content.Context;

import com.braroria.sdk.Api;
import com.braroria.sdk.AdControl;
import com.braroria.sdk.Constants;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.response.GetOfferListResponse;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AppChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the offer list and notifies observers about offer updates
 */
public class DataCenter {
	private static final String TAG = DataCenter.class.getSimpleName();

	public static final int AD_TYPE_OFFER = 1;

	private static final String AD_OFFER_FAILURE		= "AD_OFFER_FAILURE";
	private static final String AD_OFFER_SUCCESS		= "AD_OFFER_SUCCESS";

	private static DataCenter sInstance = new DataCenter();

	private ArrayList<DataCenterObserver> observerList = new ArrayList<DataCenterObserver>();
	private GetOfferListResponse offerList;
	private HashMap<String, Offer> continuousOffers = new HashMap<String, Offer>();

	private boolean offerRequested = false;

	private int currentOfferIndex = 0;
	private static final long THIRTY_MINUTE = 1800000L;
	private long lastUpdateTime = 0;

	private DataCenter() {}

	/**
	 * Singleton method for DataCenter class
	 * @return Singleton instance
	 */
	public static DataCenter getInstance() {
		return sInstance;
	}

	/**
	 * Reset method
	 */
	public void reset() {
		observerList.clear();
		removeAllAD();
	}

	/**
	 * Get Current Offer Information Id
	 * @return Offer Campaign Id
	 */
	public String getCurrentOfferCampaignId() {
		Offer offer = getCurrentOffer();
		return offer != null ? offer.getAdCampaignId() : null;
	}

	/**
	 * Get Total Play Miscount
	 * @return Miscount
	 */
	public int getPlayOverCount() {
		return offerList != null ? offerList.getShowOverCount() : 0;
	}

	/**
	 * Get Total OutOf Play Miscount
	 * @return Miscount
	 */
	public int getOutOfPlayCount() {
		return offerList != null ? offerList.getShowOutOfCount() : 0;
	}

	/**
	 * Get Current Offer
	 * @return Offer Information
	 */
	public Offer getCurrentOffer() {
		Offer offer = null;
		if (offerList != null && offerList.getOfferCount() != 0) {
			// The index is pulled back to 0 once removals have shrunk the list below it, so the
			// current offer wraps to the first one instead of going out of range.
			if (offerList.getOfferCount() <= currentOfferIndex) {
				currentOfferIndex = 0;
			}
			offer = offerList.getOffer(currentOfferIndex);
		}

		return offer;
	}

	/**
	 * Request Offer Information
	 * @param ctx Context object
	 */
	public void reqOffers(Context ctx) {
		// Only one list request can be in flight at a time. The flag is cleared on success, on
		// failure and by removeAllAD, and a call made while a request is pending does nothing.
		if (!offerRequested) {
			// The old list is dropped before the request is sent, so until the response arrives,
			// hasOffers and getCurrentOffer report no offers.
			offerList = null;
			NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, Api.API_GET_OFFER_LIST, AD_OFFER_SUCCESS, AD_OFFER_FAILURE, NetworkRequest.REQ_METHOD_GET);
			List<RequestParam> params = ParameterHelper.getDefaultParams(ctx);
			req.addParams(params);
			req.setResponseHandler(new DefaultResponseHandler<GetOfferListResponse>(GetOfferListResponse.class));
			req.showResultLog(true);
			NetworkManager.getInstance().request(req, networkListener);
			offerRequested = true;
		}
	}

	/**
	 * Whether specific page is enabled or not
	 * @param tagName tag name
	 * @return true if the page is enabled
	 */
	public boolean isPageEnabled(String tagName) {
		return offerList != null ? offerList.isPageEnabled(tagName) : false;
	}

	/**
	 * Callback method when offer was received
	 * @param type AD type
	 */
	private void notifyADInfo(int type) {
		for (DataCenterObserver observer : observerList) {
			observer.onADInfoReceived(type);
		}
	}

	/**
	 * Callback method when failed to offer received
	 * @param type AD type
	 */
	private void notifyADInfoFailure(int type) {
		for (DataCenterObserver observer : observerList) {
			observer.onADInfoFailure(type);
		}
	}

	/**
	 * Add DataCenterObserver
	 * @param observer DataCenterObserver object
	 */
	public void addObserver(DataCenterObserver observer) {
		boolean isExist = false;
		for (DataCenterObserver ob : observerList) {
			if (ob == observer) {
				isExist = true;
				break;
			}
		}

		if (!isExist) {
			observerList.add(observer);
		}
	}

	/**
	 * Remove DataCenterObserver
	 * @param observer DataCenterObserver object
	 */
	public void removeObserver(DataCenterObserver observer) {
		observerList.remove(observer);
	}

	/**
	 * Remove already install apps when filtering offer list by package name
	 * @param ctx Context object
	 */
	public void filteringOffer(Context ctx) {
		if (offerList != null && offerList.hasOffers()) {
			ArrayList<Offer> list = offerList.getOffers();

			// The loop walks a copy returned by getOffers, so removing from the live list while
			// iterating does not throw a concurrent modification error.
			for (Offer offer : list) {
				if (offer.getPackageName() != null && AppChecker.appInstalledOrNot(ctx, offer.getPackageName())) {
					SmartLog.i(TAG, "Filtered App : " + offer.getPackageName());
					// Removal is by package name and takes only the first match in the list,
					// case-insensitive, not necessarily this exact offer object.
					offerList.removeOffer(offer.getPackageName());
				}
			}
		}

		SmartLog.i(TAG, "Flitered Offer count : " + (offerList != null ? offerList.getOfferCount() : 0));
	}

	/**
	 * Whether offer is exist or not
	 * @return It is true, then some offers exist
	 */
	public boolean hasOffers() {
		if (offerList != null) {
			// Check 30 Minutes
			Date currentDate = new Date();
			long currentTime = currentDate.getTime();
			long gap = currentTime - lastUpdateTime;

			// A list older than thirty minutes (1800000 ms) is treated as stale. It is discarded,
			// and false is returned until a new request succeeds.
			if (gap < THIRTY_MINUTE) {
				// Continuous offers taken out of the list are put back once AdControl says their
				// cooltime and daily count allow it again, unless an offer with the same campaign
				// id is already present.
				Collection<Offer> col = continuousOffers.values();
				for (Offer offer : col) {
					SmartLog.i(TAG, "Check Continuous Offer : " + offer.getAdCampaignId());
					if (AdControl.getInstance().availableAd(offer.getAdCampaignId(), offer.getCooltime(), offer.getDailyCount())
							&& !offerList.existOffer(offer.getAdCampaignId())) {
						offerList.addOffer(offer);
					}
				}

				return offerList.hasOffers();
			} else {
				removeAllAD();
			}
		}
		return false;
	}

	/**
	 * Get Offer icon url address
	 * @return Its url address
	 */
	public String getOfferIconUrl() {
		// currentOfferIndex is not wrapped here, so an index past the end falls back to the
		// list-wide small icon.
		return offerList != null ? offerList.getSmallOfferIcon(currentOfferIndex) : null;
	}

	/**
	 * Remove current offer
	 */
	public void removeCurrentOffer() {
		SmartLog.i(TAG, "Remove Offer Index : " + currentOfferIndex);

		if (offerList != null) {
			// Every entry sharing the current offer's campaign id is removed, not just the one at
			// the index, so the count can drop by more than one.
			offerList.removeOffer(currentOfferIndex);
			if (currentOfferIndex >= offerList.getOfferCount()) {
				currentOfferIndex = 0;
			}
			SmartLog.i(TAG, "Remain offer count : " + offerList.getOfferCount());
		}
	}

	/**
	 * Move to next offer
	 */
	public void moveToNextOffer() {
		if (offerList != null && offerList.hasOffers()) {
			currentOfferIndex++;
			if (currentOfferIndex >= offerList.getOfferCount()) {
				currentOfferIndex = 0;
			}
		}
	}

	/**
	 * Clear all AD information
	 */
	public void removeAllAD() {
		// Cancelling first keeps a late response from repopulating the list after it has been
		// cleared.
		NetworkManager.getInstance().cancelRequest(networkListener);
		offerList = null;
		currentOfferIndex = 0;
		offerRequested = false;
		continuousOffers.clear();
	}

	/**
	 * Handles the offer list request result
	 */
	private NetworkEventListener networkListener = new NetworkEventListener() {
		@Override
		public void onNetworkEvent(String event, int errorCode, NetworkRequest request) {
			// Events are compared by reference, which works because the request was built with
			// these same constant strings.
			if (event == AD_OFFER_SUCCESS) {
				offerRequested = false;

				// offerRequested is cleared before the result is checked, so a failed or error
				// response still allows a new request.
				offerList = (GetOfferListResponse) request.getResultData();
				continuousOffers.clear();

				if (offerList != null && offerList.getError() == Api.S_ERROR_SUCCESS) {
					Date currentDate = new Date();
					lastUpdateTime = currentDate.getTime();
					SmartLog.i(TAG, "Offer last update time : " + lastUpdateTime);

					SmartLog.i(TAG, "Offer count : " + offerList.getOfferCount());
					// getOffers returns a copy, so removeOfferByAdId inside the loop does not
					// disturb the iteration.
					ArrayList<Offer> offers = offerList.getOffers();
					for (Offer offer : offers) {
						String id = offer.getAdCampaignId();
						// A zero cooltime or zero daily count clears the stored click history for
						// that id before availability is checked.
						if (offer.getCooltime() == 0) {
							AdControl.getInstance().removeLastClick(id);
						}

						if (offer.getDailyCount() == 0) {
							AdControl.getInstance().removeClickCount(id);
						}

						boolean available = AdControl.getInstance().availableAd(id, offer.getCooltime(), offer.getDailyCount());
						if (!available) {
							offerList.removeOfferByAdId(id);
						}

						// Only offers with a non-zero cooltime marked for continuous exposure are
						// kept, even when just removed as unavailable, so hasOffers can restore
						// them later. The first offer seen for an id wins.
						if (offer.getCooltime() != 0 && offer.isContinuousExposure() && !continuousOffers.containsKey(id)) {
							SmartLog.i(TAG, "Save Continuous Offer : " + id);
							continuousOffers.put(id, offer);
						}
					}
					notifyADInfo(AD_TYPE_OFFER);
				} else {
					notifyADInfoFailure(AD_TYPE_OFFER);
					// An error response is treated like a failure, and observers are notified
					// before the list is dropped.
					offerList = null;
				}
			} else if (event == AD_OFFER_FAILURE) {
				offerRequested = false;
				notifyADInfoFailure(AD_TYPE_OFFER);
			}
		}
	};

	/**
	 * Defining observer interface
	 */
	public interface DataCenterObserver {
		/**
		 * When offer data was received
		 * @param type AD type
		 */
		public void onADInfoReceived(int type);
		/**
		 * When failed to offer data received
		 * @param type AD type
		 */
		public void onADInfoFailure(int type);
	}
}

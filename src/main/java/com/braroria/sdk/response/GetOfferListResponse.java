/*
 * Holds the offer list and page settings that Gson decodes from JSON, and gives in-place edits and
 * lookups on that list. getOffers hands out a copy, so a caller can loop over it while calling
 * removeOffer or removeOfferByAdId, which change the live list. Most methods treat a missing
 * offers list as empty, and addOffer then does nothing. Page checks draw a fresh random number on
 * each call, and icon lookups fall back to a list-wide small icon.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Offer;
import com.braroria.sdk.datatype.PageTag;
import com.google.gson.annotations.SerializedName;
import com.braroria.sdk.log.SmartLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * This is data class for the offer list response
 */
public class GetOfferListResponse extends Response {
    private static final String TAG = GetOfferListResponse.class.getSimpleName();

    @SerializedName ("offers")                  private ArrayList<Offer> offers;
    @SerializedName ("pages")                   private ArrayList<PageTag> pageTags;
    @SerializedName ("show_outof_count")        private int              showOutOfCount;
    @SerializedName ("show_over_count")         private int              showOverCount;
    @SerializedName ("offer_icon_img")          private String           offerIcon;
    @SerializedName ("offer_icon_img_small")    private String           smallOfferIcon;

    public ArrayList<Offer> getOffers() {
        // A copy is returned, so callers can iterate it while removing from the real list. If no
        // "offers" key was present, the copy is empty like every other accessor's view.
        return offers != null ? new ArrayList<Offer>(offers) : new ArrayList<Offer>();
    }

    public int getShowOutOfCount() {
        return showOutOfCount;
    }

    public int getShowOverCount() {
        return showOverCount;
    }

    public String getOfferIcon() {
        return offerIcon;
    }

    /**
     * Returns the offer's own icon when the index is below the list size and that icon is
     * non-empty, otherwise the list-wide smallOfferIcon. Example: with two offers, index 2 or an
     * empty icon at index 1 both give smallOfferIcon.
     */
    public String getSmallOfferIcon(int offerIndex) {
        if(offers == null || offers.size() == 0 || offers.size() <= offerIndex
                || offers.get(offerIndex).getOfferIcon() == null
                || offers.get(offerIndex).getOfferIcon().length() == 0) {
            return smallOfferIcon;
        } else {
            return offers.get(offerIndex).getOfferIcon();
        }
    }

    /**
     * A reply with no pages key enables every tag. Otherwise the first tag matching
     * case-insensitively decides, and a tag not listed is disabled. Example: probability 30 passes
     * for draws 0 to 29 and fails for 30 to 99.
     */
    public boolean isPageEnabled(String tagName) {
        if (pageTags == null) {
            return true;
        }

        for (PageTag pageTag : pageTags) {
            if (pageTag.getTagName().equalsIgnoreCase(tagName)) {
                if (pageTag.isEnabled()) {
                    Random random = new Random();
                    // nextInt(100) yields 0 to 99, so probability 100 always passes and 0 never
                    // does. Each call rolls again, so repeated checks of one tag can differ.
                    int randomValue = random.nextInt(100);
                    SmartLog.logI(TAG, String.format("%s Page Probability : %d, Random : %d", tagName, pageTag.getProbability(), randomValue));
                    return pageTag.getProbability() > randomValue;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Removes every offer sharing the campaign id of the one at index, not just that entry. Ids
     * are read from a snapshot and removal walks from the end so lower indices stay valid.
     * Example: ids A, B, A with index 0 leave only B. A null id matches other null ids.
     */
    public void removeOffer(int index) {
        if (offers != null && offers.size() > index) {
            int size = offers.size();
            String targetId = offers.get(index).getAdCampaignId();
            ArrayList<Offer> copy = new ArrayList<Offer>(offers);
            for (int i = size - 1; i >= 0; i--) {
                if (targetId == null ? copy.get(i).getAdCampaignId() == null : targetId.equals(copy.get(i).getAdCampaignId())) {
                    offers.remove(i);
                }
            }
        }
    }

    public int getOfferCount() {
        return offers != null ? offers.size() : 0;
    }

    public Offer getOffer(int index) {
        if (offers != null && offers.size() > index) {
            return offers.get(index);
        }

        return null;
    }

    public void addOffer(Offer offer) {
        if (offers != null) {
            offers.add(offer);
        }
    }

    public boolean hasOffers() {
        return offers != null && offers.size() != 0;
    }

    public void removeOffer(String packageName) {
        if (offers == null || offers.size() == 0) {
            return;
        }

        // Only the first offer whose package matches case-insensitively is removed; breaking right
        // after the removal keeps the for-each iterator from advancing over a changed list.
        for (Offer offer : offers) {
            if (offer.getPackageName() != null && offer.getPackageName().equalsIgnoreCase(packageName)) {
                offers.remove(offer);
                break;
            }
        }
    }

    public void removeOfferByAdId(String adId) {
        if (offers == null || offers.size() == 0) {
            return;
        }

        // Same pattern as removal by package: only the first case-insensitive campaign id match
        // goes, then the loop stops before the iterator moves on.
        for (Offer offer : offers) {
            if (offer.getAdCampaignId() != null && offer.getAdCampaignId().equalsIgnoreCase(adId)) {
                offers.remove(offer);
                break;
            }
        }
    }

    public boolean existOffer(String adId) {
        if (offers == null || offers.size() == 0) {
            return false;
        }

        for (Offer offer : offers) {
            if (offer.getAdCampaignId() != null && offer.getAdCampaignId().equalsIgnoreCase(adId)) {
                return true;
            }
        }

        return false;
    }
}

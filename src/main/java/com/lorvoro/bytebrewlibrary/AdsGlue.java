/*
 * Builds the JSON body that asks the ad server for a cross-promotion ad from an ad unit ID, ad
 * type, orientation and rewarded flag, and keeps no state.
 */
package com.lorvoro.bytebrewlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the ads package to what the ad server expects.
 */
public final class AdsGlue {

    private AdsGlue() {
    }

    /**
     * The JSON body of a cross-promotion ad request.
     */
    public static JSONObject getCrossPromoAdRequestBody(String adUnitId, String adType, String orientation,
            boolean isRewardedAd) throws JSONException {

        // AdDownloader.fetchAndCacheAdUnit reads adUnitId and isRewardedAd back by these exact
        // names to build its cache key.
        return new JSONObject()
                .put("adUnitId", adUnitId)
                .put("adType", adType)
                .put("orientation", orientation)
                .put("isRewardedAd", isRewardedAd);
    }
}

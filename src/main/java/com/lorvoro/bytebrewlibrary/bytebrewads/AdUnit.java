/*
 * Holds one ad's fields, read from the server's JSON answer, together with its downloaded page
 * template. It also gives the cache key that ties the ad to in-flight counts and cached entries.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import org.json.JSONObject;

/**
 * One ad as the ad server gave it, with its page template already downloaded.
 */
class AdUnit {

    private final String adUnitID;
    private final String adType;
    private final boolean rewardedAd;
    /**
     * Stays null on an ad built only from its request's identity, as do the fields below except
     * appStore.
     */
    private String adID;
    private String orientation;
    private String appName;
    private String appSubtitle;
    private String cta;
    private String bundle;
    // Empty, never null: AdBridge.openUrl falls back to the page's URL when there is no store link.
    private String appStore = "";
    private String appIcon;
    private String mediaURL;
    private String adTemplate;

    /**
     * An ad that has only its request's identity, for the load error callbacks.
     */
    AdUnit(String adUnitId, String adType, boolean isRewardedAd) {

        // This constructor sets only these three fields, so every getter but the three identity
        // ones and getAppStore returns null on such an ad.
        this.adUnitID = adUnitId;
        this.adType = adType;
        this.rewardedAd = isRewardedAd;
    }

    /**
     * The server's answer; orientation is the request's when the answer names none.
     */
    AdUnit(JSONObject ad, String adTemplate, String orientation) {

        // The answer names its fields adUnitID and rewarded, unlike the request's adUnitId and
        // isRewardedAd; a missing key gives an empty string or false.
        this(ad.optString("adUnitID"), ad.optString("adType"), ad.optBoolean("rewarded"));
        this.adID = ad.optString("adID");
        // Example: an answer without orientation, for a request made in "portrait", keeps
        // "portrait".
        this.orientation = ad.optString("orientation", orientation);
        this.appName = ad.optString("appName");
        this.appSubtitle = ad.optString("appSubtitle");
        this.cta = ad.optString("CTA");
        this.bundle = ad.optString("bundle");
        // optString gives an empty string for a missing key, so appStore stays non-null here too.
        this.appStore = ad.optString("appStore");
        this.appIcon = ad.optString("appIcon");
        this.mediaURL = ad.optString("mediaURL");
        this.adTemplate = adTemplate;
    }

    /**
     * One key per ad unit ID and rewarded flag, so that the two kinds of ad for one ID stay apart.
     */
    static String getCacheKeyStatic(String adUnitId, boolean isRewardedAd) {
        // Example: "unit-1" with true gives "unit-1#rewarded", and with false
        // "unit-1#interstitial".
        return adUnitId + (isRewardedAd ? "#rewarded" : "#interstitial");
    }

    String getCacheKey() {
        // Gives the same key AdDownloader builds from the request whenever the server echoes the
        // request's ID and flag.
        return getCacheKeyStatic(adUnitID, rewardedAd);
    }

    boolean isRewardedAd() {
        return rewardedAd;
    }

    String getAdUnitID() {
        return adUnitID;
    }

    String getAdType() {
        return adType;
    }

    String getAdID() {
        return adID;
    }

    String getOrientation() {
        return orientation;
    }

    String getAppName() {
        return appName;
    }

    String getAppSubtitle() {
        return appSubtitle;
    }

    String getCTA() {
        return cta;
    }

    String getBundle() {
        return bundle;
    }

    String getAppStore() {
        return appStore;
    }

    String getAppIcon() {
        return appIcon;
    }

    String getMediaURL() {
        return mediaURL;
    }

    String getAdTemplate() {
        return adTemplate;
    }
}

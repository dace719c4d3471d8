/*
 * Static facade between the host app and the ad cache. initialize stores the server address and
 * creates the cache manager; loadAd and the show methods store the host's listeners, which the
 * rest of the library reads back along with the showing-ad fields. A show runs through
 * VideoAdActivity, which show starts after recording which ad it should display. One listener is
 * kept per kind, interstitial or rewarded, and each new call replaces it.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.Intent;

/**
 * The library's entry point for the host app. Start it once, then load and show ads by ad unit
 * ID. Listener calls come on the main thread.
 */
public final class LorvoRoAds {

    /**
     * Volatile because the host's thread writes these while background threads and the activity
     * read them.
     */
    static volatile String adServerUrl;
    /** The ad that VideoAdActivity shows, and whether it is the rewarded one. */
    static volatile String showingAdUnitID;
    static volatile boolean showingRewardedAd;

    private static volatile AdLoadEventListener adLoadEventListener;
    private static volatile AdLoadEventListener rewardedAdLoadEventListener;
    private static volatile AdEventListener adEventListener;
    private static volatile RewardedAdEventListener rewardedAdEventListener;

    private LorvoRoAds() {
    }

    /**
     * adServerUrl is the ad server's base address, such as "https://host:port".
     */
    public static void initialize(Context context, String adServerUrl) {
        LorvoRoAds.adServerUrl = adServerUrl;
        // Creates the cache manager with the context; the other entry points reach it through the
        // no-argument getInstance.
        AdCacheManager.getInstance(context);
    }

    /**
     * Loads an ad into the cache; the listener hears of it, and of every later load of that kind.
     */
    public static void loadAd(String adUnitId, String adType, boolean isRewardedAd, AdLoadEventListener listener) {
        // The listener is kept per kind, not per ad unit, so a later load of the same kind
        // redirects the callbacks of earlier loads still under way.
        if (isRewardedAd) {
            rewardedAdLoadEventListener = listener;
        } else {
            adLoadEventListener = listener;
        }
        AdCacheManager cacheManager = AdCacheManager.getInstance();
        // Read again on every load, so a request carries the device's orientation at the time of
        // the call.
        cacheManager.refreshOrientation();
        cacheManager.loadAdToCache(adUnitId, adType, isRewardedAd);
    }

    public static boolean isAdLoaded(String adUnitId, boolean isRewardedAd) {
        return AdCacheManager.getInstance().hasAdUnit(adUnitId, isRewardedAd);
    }

    public static void showAd(String adUnitId, AdEventListener listener) {
        adEventListener = listener;
        show(adUnitId, false);
    }

    public static void showRewardedAd(String adUnitId, RewardedAdEventListener listener) {
        rewardedAdEventListener = listener;
        show(adUnitId, true);
    }

    private static void show(String adUnitId, boolean isRewardedAd) {
        // Set before the activity starts, so that it can find the ad to show.
        showingAdUnitID = adUnitId;
        showingRewardedAd = isRewardedAd;
        Context appContext = AdCacheManager.getInstance().getAppContext();
        // The application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        appContext.startActivity(new Intent(appContext, VideoAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Drops the cached ads; downloads under way still fill the cache. */
    public static void flushAds() {
        AdCacheManager.getInstance().flushAllAds();
    }

    /** Drops the cached ads and the downloads under way. Blocks for up to 2 seconds. */
    public static void hardFlushAds() {
        AdCacheManager.getInstance().hardFlushAllAds();
    }

    /** Stops loading; later loads are refused. Blocks for up to 2 seconds. */
    public static void shutdown() {
        AdCacheManager.getInstance().shutdown();
    }

    static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit adUnit) {
        return adUnit.isRewardedAd() ? rewardedAdLoadEventListener : adLoadEventListener;
    }

    /**
     * With no ad unit (the ad to show was not in the cache), the listener of the ad being shown.
     */
    static AdEventListener getAppropriateAdEventListener(AdUnit adUnit) {
        // Falls back to showingRewardedAd, which reportAdDismissed leaves in place, so an error
        // after dismissal still reaches the right listener.
        boolean isRewardedAd = adUnit != null ? adUnit.isRewardedAd() : showingRewardedAd;
        return isRewardedAd ? rewardedAdEventListener : adEventListener;
    }

    /**
     * The shown ad has left the screen. The rewarded flag stays, for an error callback still
     * on its way.
     */
    static void reportAdDismissed() {
        showingAdUnitID = null;
    }
}

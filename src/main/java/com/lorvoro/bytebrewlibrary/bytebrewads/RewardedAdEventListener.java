/*
 * Adds the reward callback to the shown-ad callbacks for rewarded ads.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * The host's listener for a shown rewarded ad: a reward is given once per ad.
 */
public interface RewardedAdEventListener extends AdEventListener {

    void onAdRewarded(AdData adData);
}

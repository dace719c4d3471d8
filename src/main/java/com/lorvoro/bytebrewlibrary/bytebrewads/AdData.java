/*
 * Carries an ad's unit ID, type and rewarded flag to the host's listeners, copied once from an
 * AdUnit.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * What the host's listeners are told about an ad: enough to tell its ads apart.
 */
public class AdData {

    private final String adUnitID;
    private final String adType;
    private final boolean rewardedAd;

    /**
     * Package-private, so only the library builds one, and a null adUnit throws
     * NullPointerException here.
     */
    AdData(AdUnit adUnit) {

        this.adUnitID = adUnit.getAdUnitID();
        this.adType = adUnit.getAdType();
        this.rewardedAd = adUnit.isRewardedAd();
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getAdType() {
        return adType;
    }

    public boolean isRewardedAd() {
        return rewardedAd;
    }
}

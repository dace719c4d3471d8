/*
 * Callbacks the host gets while an ad is shown (start, click, completion, dismissal and error),
 * each with the ad's identity.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * The host's listener for a shown ad, called on the main thread.
 */
public interface AdEventListener {

    void onAdStarted(AdData adData);

    void onAdClicked(AdData adData);

    void onAdCompleted(AdData adData);

    void onAdDismissed(AdData adData);

    /**
     * adData is null when the ad to show was not in the cache.
     */
    void onAdError(String errorMessage, AdData adData);
}

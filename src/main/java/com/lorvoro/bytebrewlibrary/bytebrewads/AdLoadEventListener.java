/*
 * Tells the host whether loading an ad into the cache succeeded or failed.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * The host's listener for ad loads, called on the main thread.
 */
public interface AdLoadEventListener {

    void onAdLoaded(AdData adData);

    void onAdLoadError(String errorMessage, AdData adData);
}

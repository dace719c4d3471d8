/*
 * Sends one tracking event per call as a JSON POST to the server's /event path, on a single
 * background thread owned by the one static instance.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends tracking events to the ad server, in order and off the main thread.
 */
class AdEventDispatcher {

    private static final String TAG = "AdEventDispatcher";
    private static final AdEventDispatcher instance = new AdEventDispatcher();
    /**
     * One thread runs the queued sends one at a time, so events reach the server in dispatch
     * order, and a slow send holds back the ones after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static AdEventDispatcher getInstance() {
        return instance;
    }

    /**
     * Nothing is sent for a null ad unit. A failed send is only logged.
     */
    void dispatchAdEvent(@Nullable AdUnit adUnit, String eventName) {
        if (adUnit == null) {
            return;
        }

        executor.execute(() -> {
            try {
                JSONObject event = new JSONObject()
                        .put("event", eventName)
                        .put("adUnitID", adUnit.getAdUnitID())
                        .put("adID", adUnit.getAdID())
                        .put("rewarded", adUnit.isRewardedAd());
                // The server's answer is ignored; a non-2xx status or network error throws inside
                // the task and is only logged.
                AdDownloader.request(LorvoRoAds.adServerUrl + "/event", event.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send ad event " + eventName, e);
            }
        });
    }
}

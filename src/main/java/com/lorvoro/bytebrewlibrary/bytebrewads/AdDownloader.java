/*
 * Fetches one ad in two HTTP steps. A POST of the request body goes to the server's /ad path, and
 * its JSON answer names a template URL that is then fetched with GET. Both answers become an
 * AdUnit. A shared per-key counter records how many fetches have started for each ad unit and
 * rewarded flag; fetchAndCacheAdUnit raises it and checkAndClearFlags lowers it, so each fetch
 * needs one matching clear. AdEventDispatcher also sends its events through request.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches ads from the ad server at the address that the host gave LorvoRoAds.
 */
class AdDownloader {

    private static final String TAG = "AdDownloader";
    /**
     * Applied both to connecting and to each read, so a silent server fails a step after about 10
     * seconds instead of holding the calling thread.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Requests under way per cache key. flushAllAds lets a new request for a key start while an
     * older one still runs, so a key can have more than one.
     */
    private static final HashMap<String, Integer> inFlightRequests = new HashMap<>();

    /**
     * POSTs the request body, then downloads the page template that the answer names. Null when
     * the server can't be reached or answers with an error.
     */
    @Nullable
    AdUnit fetchAndCacheAdUnit(String orientation, JSONObject requestBody) {
        // Built from the request's own adUnitId and isRewardedAd, so it matches the key
        // AdUnit.getCacheKey gives the resulting ad, such as "unit-1#rewarded".
        String cacheKey = AdUnit.getCacheKeyStatic(requestBody.optString("adUnitId"),
                requestBody.optBoolean("isRewardedAd"));
        // The map is a plain HashMap shared by every caller, so each read and write holds its
        // lock.
        synchronized (inFlightRequests) {
            Integer count = inFlightRequests.get(cacheKey);
            inFlightRequests.put(cacheKey, count == null ? 1 : count + 1);
        }

        try {
            JSONObject ad = new JSONObject(request(LorvoRoAds.adServerUrl + "/ad", requestBody.toString()));
            // A missing templateURL makes getString throw. That and any network error land in the
            // catch, and either way the counter stays raised until checkAndClearFlags runs.
            return new AdUnit(ad, request(ad.getString("templateURL"), null), orientation);
        } catch (Exception e) {
            Log.e(TAG, "Ad request failed for " + cacheKey, e);
            return null;
        }
    }

    /**
     * Clears this request's flag. True when another request for the same ad is still under way.
     */
    static boolean checkAndClearFlags(String adUnitId, boolean isRewardedAd) {
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);
        synchronized (inFlightRequests) {
            // Example: two fetches for one key leave the count at 2. The first call puts back 1
            // and returns true; the second removes the key and returns false, as does a call for a
            // key never counted.
            Integer count = inFlightRequests.remove(cacheKey);
            if (count != null && count > 1) {
                inFlightRequests.put(cacheKey, count - 1);
                return true;
            }
            return false;
        }
    }

    /**
     * POSTs body as JSON, or GETs when it is null, and returns the answer's text.
     */
    static String request(String url, @Nullable String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                // Turning on output makes HttpURLConnection send a POST; with a null body it stays
                // a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // Reading the status sends the request. Any code outside 200 to 299 becomes an
            // IOException: 204 passes (204 / 100 is 2), while 301 and 404 fail.
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return answer.toString("UTF-8");
        } finally {
            // Runs after success and after a thrown error alike.
            connection.disconnect();
        }
    }
}

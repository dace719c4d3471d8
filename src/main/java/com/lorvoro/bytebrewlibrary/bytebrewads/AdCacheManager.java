/*
 * Keeps a process-wide cache of downloaded ad units, keyed by ad unit ID plus rewarded flag, and
 * fills it in the background. loadAdToCache either reports an already cached unit or calls
 * preloadAdsIfNeeded. That method marks the key in flight and submits a task to an eight-thread
 * pool. The task builds a request body through AdsGlue, downloads through AdDownloader, stores the
 * result and reports success or failure to the load listener on the main thread. All map and set
 * access goes through one shared lock, and a generation counter bumped by hardFlushAllAds lets
 * tasks started before that flush drop their results.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Singleton class that manages the cached ad units and all asynchronous operations called by the
 * LorvoRo SDK for myriad reasons related to fetching and managing ad units.
 */
class AdCacheManager {

    /**
     * Stays null until getInstance(Context) is first called with a non-null context.
     */
    private static AdCacheManager instance;
    private final Context appContext;
    /**
     * Replaced by hardFlushAllAds and null while that runs; preloadAdsIfNeeded reads it under lock
     * and gives up if it is null or shut down.
     */
    private volatile ExecutorService executor;
    /**
     * Incremented only by hardFlushAllAds; each preload task compares the value it captured at
     * submission with this one before writing to the cache.
     */
    private volatile int generation = 0;
    private final AdDownloader adDownloader;
    /**
     * Keyed by the cache key built from the ad unit ID and the rewarded flag; guarded by lock,
     * like inFlightAdRequests.
     */
    private final HashMap<String, AdUnit> adUnits;
    /**
     * Holds cache keys whose download has been submitted; a key stays here until the task's
     * finally block removes it, which blocks duplicate fetches for that key.
     */
    private final HashSet<String> inFlightAdRequests;
    /**
     * Volatile so worker threads read the latest value set by refreshOrientation; every preload
     * task passes it into its ad request.
     */
    private volatile String currentOrientation;
    /**
     * Guards the cache map, the in-flight set, executor swaps and generation reads; it is separate
     * from the monitor used by the synchronized orientation methods.
     */
    private final Object lock = new Object();

    private static final String TAG = "AdCacheManager";
    private static final int MAX_AD_FETCH_REQ_TRIES = 1;
    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdCacheManager(Context context) {

        // Keeping the application context instead of the passed one stops the singleton from
        // holding on to an Activity.
        this.appContext = context.getApplicationContext();
        this.adDownloader = new AdDownloader();
        this.executor = Executors.newFixedThreadPool(8);
        this.adUnits = new HashMap<>();
        this.inFlightAdRequests = new HashSet<>();
        // Runs in the constructor, so requests use the orientation from creation time until
        // refreshOrientation runs.
        this.currentOrientation = getCurrentOrientationSimple();
    }

    private void addVerifiedAdUnitToCache(AdUnit adUnit) {
        synchronized (lock) {
            adUnits.put(adUnit.getCacheKey(), adUnit);
        }
        // The cache write happens before the post, so by the time onAdLoaded runs on the main
        // thread, getAdUnit and hasAdUnit already see the unit.
        mainHandler.post(() -> {
            AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
            if (adLoadEventListener != null) {
                adLoadEventListener.onAdLoaded(new AdData(adUnit));
            }
        });
    }

    private void completeInFlightRequest(String cacheKey) {
        synchronized (lock) {
            inFlightAdRequests.remove(cacheKey);
        }
    }

    private void flushInFlightRequests() {
        synchronized (lock) {
            inFlightAdRequests.clear();
        }
    }

    /**
     * Returns null if the Context overload has not yet created the singleton.
     */
    public static synchronized AdCacheManager getInstance() {
        return instance;
    }

    public static synchronized AdCacheManager getInstance(Context context) {

        // Only the first call with a non-null context creates the instance; later contexts are
        // ignored, and a null context before creation returns null.
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }

        return instance;
    }

    /**
     * Ampersand must be replaced first. Otherwise "<" becomes "&lt;" and then "&amp;lt;". Null
     * becomes an empty string.
     */
    private static String htmlEscape(String s) {

        if (s == null) {

            return "";
        }

        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private boolean isRequestInFlight(String cacheKey) {
        synchronized (lock) {
            return inFlightAdRequests.contains(cacheKey);
        }
    }

    private void preloadAdsIfNeeded(String adUnitId, String adType, boolean isRewardedAd) {
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);

        // Return early if an ad request for this ad unit ID is in progress
        if (isRequestInFlight(cacheKey)) {

            return;
        }

        // Return early if the cache already has an ad for this ad unit ID
        if (hasAdUnit(adUnitId, isRewardedAd)) {

            return;
        }

        // Marked before submission, so a second call that arrives while the task is still queued
        // returns at the in-flight check.
        startInFlightRequest(cacheKey);

        // Capture references outside lock for thread-safe submission
        final ExecutorService currentExecutor;
        final int currentGeneration;

        synchronized (lock) {
            currentExecutor = executor;
        }

        // Clearing the key on this path lets a later call try again once a working executor is
        // installed.
        if (currentExecutor == null || currentExecutor.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");
            completeInFlightRequest(cacheKey);
            return;
        }

        synchronized (lock) {
            // Captured at submission. For example, if the task captures 3 and hardFlushAllAds
            // raises generation to 4 during the download, the fetched unit is dropped.
            currentGeneration = generation;
        }

        try {
            currentExecutor.submit(() -> {
                try {
                    JSONObject adRequestBody = AdsGlue.getCrossPromoAdRequestBody(adUnitId, adType, currentOrientation, isRewardedAd);

                    // Abort if the task was cancelled or an ad got concurrently added to the cache
                    if (Thread.currentThread().isInterrupted() || hasAdUnit(adUnitId, isRewardedAd)) {
                        return;
                    }

                    AdUnit adUnit = adDownloader.fetchAndCacheAdUnit(currentOrientation, adRequestBody);
                    // Called before the null check; when the download returns null, the error
                    // listener is notified only if this returns false.
                    boolean stillInFlight = AdDownloader.checkAndClearFlags(adUnitId, isRewardedAd);

                    if (adUnit != null) {
                        // Re-check generation right before the write
                        synchronized (lock) {
                            // The return inside this block still runs the finally block, so a
                            // discarded result also releases its in-flight key.
                            if (currentGeneration != generation) {
                                // Cache was flushed during download, discard
                                return;
                            }
                        }
                        addVerifiedAdUnitToCache(adUnit);
                    } else if (!stillInFlight) {
                        final String errorMessage = "Error loading ad! Failed to load and cache ad unit.";
                        Log.e(TAG, errorMessage);
                        mainHandler.post(() -> {
                            // Built from the request arguments because no downloaded unit exists,
                            // so the listener lookup and AdData still carry the ID, type and
                            // rewarded flag.
                            AdUnit adUnitForErrorCallback = new AdUnit(adUnitId, adType, isRewardedAd);
                            AdLoadEventListener errorListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnitForErrorCallback);
                            if (errorListener != null) {
                                errorListener.onAdLoadError(errorMessage, new AdData(adUnitForErrorCallback));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception thrown while building the request or downloading ends up here
                    // and is reported as a load error, without the flag check used for a null
                    // download.
                    final String errorMessage = "Error loading ad! Ad loading execution failure.";
                    Log.e(TAG, errorMessage, e);
                    mainHandler.post(() -> {
                        AdUnit adUnitForErrorCallback = new AdUnit(adUnitId, adType, isRewardedAd);
                        AdLoadEventListener errorListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnitForErrorCallback);
                        if (errorListener != null) {
                            errorListener.onAdLoadError(errorMessage, new AdData(adUnitForErrorCallback));
                        }
                    });
                } finally {
                    // Guaranteed cleanup of in-flight tracking on all exit paths
                    completeInFlightRequest(cacheKey);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Preloading task rejected because executor is shut down.", e);
            // Ensure we don't leak in-flight status if submit fails
            completeInFlightRequest(cacheKey);
        }
    }

    private void startInFlightRequest(String cacheKey) {
        synchronized (lock) {
            inFlightAdRequests.add(cacheKey);
        }
    }

    @Nullable
    public AdUnit consumeAdUnit(String adUnitId) {
        return consumeAdUnit(adUnitId, false);
    }

    @Nullable
    public AdUnit consumeAdUnit(String adUnitId, boolean isRewardedAd) {
        synchronized (lock) {
            // Removes the unit, so a second consume of the same key returns null until a new load
            // fills it again.
            if (adUnits.isEmpty()) {
                return null;
            }
            String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);
            return adUnits.remove(cacheKey);
        }
    }

    /**
     * Clears cached units and in-flight keys together; flushInFlightRequests takes the same lock
     * again, which Java monitors allow. Running tasks keep going, and since generation is
     * unchanged, their results are still written afterwards.
     */
    public void flushAllAds() {
        synchronized (lock) {
            adUnits.clear();
            flushInFlightRequests();
        }
    }

    @Nullable
    public AdUnit getAdUnit(String adUnitId) {
        return getAdUnit(adUnitId, false);
    }

    @Nullable
    public AdUnit getAdUnit(String adUnitId, boolean isRewardedAd) {
        synchronized (lock) {
            if (adUnits.isEmpty()) {
                return null;
            }
            String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);
            return adUnits.get(cacheKey);
        }
    }

    public Context getAppContext() {

        return appContext;
    }

    // Maps the display rotation to a detailed orientation name
    public synchronized String getCurrentOrientationDetailed() {

        // Without a context this falls back to portrait, as the final return does for an
        // unrecognized rotation.
        if (appContext == null){

            return "portrait";
        }

        int display = Surface.ROTATION_0;

        try {
            // Rotation stays ROTATION_0 if the display service or default display is missing or
            // throws.
            DisplayManager dm = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            Display primary = (dm != null) ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (primary != null) display = primary.getRotation();
        } catch (Throwable ignored) {}

        int config = appContext.getResources().getConfiguration().orientation;

        // Detect whether rotation is "natural portrait" or "natural landscape"
        boolean naturalPortrait = (config == Configuration.ORIENTATION_PORTRAIT &&
        (display == Surface.ROTATION_0 || display == Surface.ROTATION_180)) ||
        (config == Configuration.ORIENTATION_LANDSCAPE &&
        (display == Surface.ROTATION_90 || display == Surface.ROTATION_270));


        // A phone turned sideways reports landscape with rotation 90, so naturalPortrait is true
        // and the result is landscape. A tablet upright in landscape reports landscape with
        // rotation 0, so naturalPortrait is false and rotation 0 also gives landscape.
        if (naturalPortrait) {

            if (display == Surface.ROTATION_0) {

                return "portrait";
            } else if (display == Surface.ROTATION_90) {

                return "landscape";
            } else if (display == Surface.ROTATION_180) {

                return "reverse-portrait";
            } else if (display == Surface.ROTATION_270) {

                return "reverse-landscape";
            }

        } else {

            if (display == Surface.ROTATION_0) {

                return "landscape";
            } else if (display == Surface.ROTATION_90) {

                return "portrait";
            } else if (display == Surface.ROTATION_180) {

                return "reverse-landscape";
            } else if (display == Surface.ROTATION_270) {

                return "reverse-portrait";
            }
        }

        return "portrait";
    }

    /**
     * Reads only the configuration orientation, so reverse orientations collapse to portrait or
     * landscape; this is the value stored in currentOrientation.
     */
    public synchronized String getCurrentOrientationSimple() {

        String orientationTag = "portrait";

        if (appContext == null){

            return "portrait";
        }

        if (this.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

            orientationTag = "landscape";
        }

        return orientationTag;
    }

    /**
     * Unlike flushAllAds, this interrupts running downloads and invalidates their results by
     * advancing generation.
     */
    public void hardFlushAllAds() {

        ExecutorService oldExecutor;
        // Built up front and installed in the finally block, so the manager ends up with a working
        // executor even if flushing throws.
        ExecutorService newExecutor = Executors.newFixedThreadPool(8);

        synchronized (lock) {
            oldExecutor = executor;
            // While the field is null, concurrent preloadAdsIfNeeded calls log and release their
            // key instead of submitting to a pool that is being stopped.
            executor = null;
            generation++;
        }

        if (oldExecutor != null && !oldExecutor.isShutdown()) {
            // shutdownNow interrupts running tasks; the caller then blocks up to 2 seconds waiting
            // for them and carries on regardless.
            oldExecutor.shutdownNow();
            try {
                oldExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                // Restores the interrupt flag so code higher up still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }

        try {
            flushAllAds();
        } finally {
            synchronized (lock) {
                executor = newExecutor;
            }
        }
    }

    public boolean hasAdUnit(String adUnitId) {
        return hasAdUnit(adUnitId, false);
    }

    public boolean hasAdUnit(String adUnitId, boolean isRewardedAd) {
        synchronized (lock) {
            String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);
            return adUnits.containsKey(cacheKey);
        }
    }

    public void loadAdToCache(String adUnitId, String adType, boolean isRewardedAd) {

        // A null or empty ID or type is rejected before the cache or any listener is touched.
        if (adUnitId == null || adUnitId.isEmpty() || adType == null || adType.isEmpty()) {

            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");
            return;
        }

        AdUnit adUnit = getAdUnit(adUnitId, isRewardedAd);
        // An already cached unit is reported as loaded again on the main thread, without being
        // removed or downloaded again.
        if (adUnit != null) {
            mainHandler.post(() -> {
                AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
                if (adLoadEventListener != null) {
                    adLoadEventListener.onAdLoaded(new AdData(adUnit));
                }
            });
            return;
        }

        // If an ad request is already in progress, don't start another one.
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isRewardedAd);
        // Returns with no callback of its own while a request for the same key is pending.
        if (isRequestInFlight(cacheKey)) {

            return;
        }

        // preload ads now
        preloadAdsIfNeeded(adUnitId, adType, isRewardedAd);
    }


    public String processHtmlTemplate(AdUnit adUnit) {
        try {
            String template = adUnit.getAdTemplate();
            if (template == null || template.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());
                return "";
            }

            // The media URL and icon are inserted unescaped, while text fields pass through
            // htmlEscape, which turns null into an empty string. A null media URL or icon makes
            // replace throw, and the catch then returns an empty string. The first video element
            // with id adVideo, matched case-insensitively across lines, becomes an empty
            // nativePlayerHost div; the replaceAll backreference requires the same quote on both
            // sides of adVideo.
            return template
                    .replace("<%= videoSrc %>", adUnit.getMediaURL())
                    .replace("<%= iconSrc %>", adUnit.getAppIcon())
                    .replace("<%= titleText %>", htmlEscape(adUnit.getAppName()))
                    .replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()))
                    .replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()))
                    .replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()))
                    .replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()))
                    .replaceFirst(
                            "(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>",
                            "<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>"
                    )
                    // Redirect any document.getElementById('adVideo') usage in HTML/JS to the native video shim
                    .replaceAll(
                            "(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)",
                            "window.NativeVideoShim"
                    );

        } catch (Exception e) {
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);
            return "";
        }
    }


    /**
     * Shares the object monitor with the orientation getters; a change affects only preload tasks
     * that read currentOrientation afterwards, not units already cached.
     */
    public synchronized void refreshOrientation() {

        String newOrientation = getCurrentOrientationSimple();

        if (newOrientation.equals(currentOrientation)) {

            return; // No change
        }

        Log.i(TAG, "Orientation changed from " + currentOrientation + " to " + newOrientation);

        currentOrientation = newOrientation;
    }

    /**
     * Removes the entry under the unit's own cache key; a null unit is ignored.
     */
    public void removeAdUnit(AdUnit adUnit) {
        if (adUnit != null) {
            synchronized (lock) {
                adUnits.remove(adUnit.getCacheKey());
            }
        }
    }

    /**
     * Stops the current executor without replacing it, so later preload calls find it shut down,
     * log, and release their in-flight key.
     */
    public void shutdown() {
        ExecutorService currentExecutor = executor;
        if (currentExecutor != null) {
            currentExecutor.shutdownNow();
            try {
                currentExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}

package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Bridges ad content in HTML and JS to event listeners and handlers in the SDK.
 */
class AdBridge {

    private static final String TAG = "AdBridge";
    private final Context context;
    private final AdEventListener adEventListener;
    private final Runnable closeAdCallback;
    private final AdData adData;
    private final AdUnit rawAdUnit;
    private final NativeVideoController nativeVideoController;
    /**
     * JavascriptInterface methods run on a WebView background thread, so every listener,
     * dispatcher and controller call is posted to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set at most once per bridge, so onAdRewarded fires once even if adCompleted comes twice.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback,
            AdData adData, AdUnit rawAdUnit) {

        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        // With no controller, videoRequestPause, videoRequestPlay and videoSetMuted do nothing.
        this.nativeVideoController = null;

    }

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback,
            AdData adData, AdUnit rawAdUnit, NativeVideoController nativeVideoController) {

        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = nativeVideoController;
    }

    private void grantRewardIfNeeded() {

        if (!isRewardedAd()) {
            return;
        }

        if (!rewardGranted.compareAndSet(false, true)) {
            return;
        }

        // This posts again from inside a main-thread task, so the reward runs after the caller's
        // task finishes.
        mainHandler.post(() -> {
            if (adEventListener != null && adEventListener instanceof RewardedAdEventListener) {
                ((RewardedAdEventListener) adEventListener).onAdRewarded(adData);
            }
        });

    }

    private boolean isRewardedAd() {
        return rawAdUnit != null && rawAdUnit.isRewardedAd();
    }

    /**
     * The listener is notified before the "click" event is dispatched.
     */
    @JavascriptInterface
    public void adClicked() {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdClicked(adData);
            }
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "click");
        });
    }

    @JavascriptInterface
    public void adCompleted() {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdCompleted(adData);
            }
            grantRewardIfNeeded();
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_completed");
        });
    }

    @JavascriptInterface
    public void adDismissed() {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdDismissed(adData);
            }
            if (closeAdCallback != null) {
                closeAdCallback.run();
            }
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "closed");
        });
    }

    /**
     * Closes the ad like adDismissed but sends no event to AdEventDispatcher. Grants no reward.
     */
    @JavascriptInterface
    public void adError(String errorMessage) {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdError(errorMessage, adData);
            }
            if (closeAdCallback != null) {
                closeAdCallback.run();
            }
        });
    }

    @JavascriptInterface
    public void adFeedback(String msg) {
    }

    /**
     * Progress markers go only to AdEventDispatcher; listeners get no callback.
     */
    @JavascriptInterface
    public void adFirstQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_firstquarter");
        });
    }

    @JavascriptInterface
    public void adImpression() {
    }

    @JavascriptInterface
    public void adInfoClick() {
    }

    @JavascriptInterface
    public void adMidpoint() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_midway");
        });
    }

    @JavascriptInterface
    public void adPrivacyPolicyClick() {
    }

    @JavascriptInterface
    public void adSkipped() {
    }

    @JavascriptInterface
    public void adThirdQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_lastquarter");
        });
    }

    /**
     * Dispatches a view event when 2 seconds of the ad have played.
     */
    @JavascriptInterface
    public void adTwoSeconds() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view");
        });
    }

    /**
     * Accepts only http/https after trimming, and null is ignored. Failures are logged and never
     * thrown back into the page's JS.
     */
    @JavascriptInterface
    public void openGenericUrl(String rawUrl) {
        mainHandler.post(() -> {
            if (rawUrl == null) {
                return;
            }

            try {
                String trimmedUrl = rawUrl.trim();
                if (!(trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://"))) {
                    return;
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmedUrl));
                // Limits handlers to activities that accept links opened from a browser.
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can handle URL: " + trimmedUrl, e);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening URL: " + trimmedUrl, e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error validating or opening rawURL with message '" + e.getMessage() + "': " + rawUrl);
                return;
            }
        });
    }

    @JavascriptInterface
    public void openUrl(String rawUrl) {
        mainHandler.post(() -> {
            try {
                // Use data from rawAdUnit if available and not empty, otherwise use the rawUrl
                String url = rawUrl;
                if (rawAdUnit != null && !rawAdUnit.getAppStore().isEmpty()) {
                    url = rawAdUnit.getAppStore();
                }

                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                    // Create ACTION_VIEW intent to allow system to decides which app or web browser
                    // should handle the URL
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    // Verify that there is an Activity to handle this Intent to avoid crashing
                    // when no handler is available
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        // Start the Activity
                        context.startActivity(intent);
                    } else {
                        // Log an error if no Activity is found to handle the URL
                        Log.e(TAG, "No Activity found to handle the URL: " + url);
                    }
                } else {
                    // Log an error if the URL is null or does not start with "http://", "https://" or "market://"
                    Log.e(TAG, "Invalid URL: " + url);
                }
            } catch (Exception e) {
                // Log an error message if an exception occurs
                Log.e(TAG, "Exception in openUrl '" + e.getMessage() + "': " + rawUrl);
            }
        });
    }

    @JavascriptInterface
    public void videoRequestPause() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.pause();
            }
        });
    }

    @JavascriptInterface
    public void videoRequestPlay() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.play();
            }
        });
    }

    @JavascriptInterface
    public void videoSetMuted(boolean mute) {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.setMuted(mute);
            }
        });
    }
}

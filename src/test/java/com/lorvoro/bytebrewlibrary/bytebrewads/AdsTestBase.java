/*
 * Base for the library's Robolectric tests. Before each test it starts an AdServerStub, clears the
 * singleton cache manager and the recorded scripts, and initializes LorvoRoAds against the stub;
 * after each test it stops the stub. Recorder is the host's listener for both kinds of ad and
 * keeps each call as a string the tests compare. RecordingWebView keeps every script the page is
 * sent, and idleUntil is how tests wait on work from other threads.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.fail;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServerStub;

/**
 * Starts the library against the ad server's stand-in, as a host would, for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTestBase.RecordingWebView.class)
public abstract class AdsTestBase {

    AdServerStub stub;

    @Before
    public void startLibrary() throws Exception {
        stub = new AdServerStub(0);
        // The cache manager is a singleton: each test's application starts a new one.
        Field instance = AdCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A static list, so it is emptied here or scripts from earlier tests would be counted.
        RecordingWebView.scripts.clear();
        LorvoRoAds.initialize(RuntimeEnvironment.getApplication(), stub.url());
    }

    @After
    public void stopServer() {
        stub.stop();
    }

    /** Runs the main looper, and lets the player's and the library's threads work, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Checks done before each wait, fails after 20 seconds, and sleeps 2 ms between rounds so
        // other threads can run.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Advances the main looper by 10 ms and runs the tasks that fall due, such as
            // callbacks posted from the library's threads.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Each listener call, as "name unitID rewarded" or "onAdError message". */
    static class Recorder implements AdLoadEventListener, RewardedAdEventListener {
        /**
         * Copy-on-write, so the test can read it while another thread adds to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        private void record(String name, AdData adData) {
            // Example: onAdLoaded for a rewarded unit-1 gives "onAdLoaded unit-1 true"; with null
            // adData only the name is kept, as in "onAdError Unable to load ad data from cache".
            calls.add(adData == null ? name : name + " " + adData.getAdUnitID() + " " + adData.isRewardedAd());
            System.out.println("Host got " + calls.get(calls.size() - 1));
        }

        @Override public void onAdLoaded(AdData adData) { record("onAdLoaded", adData); }
        @Override public void onAdLoadError(String message, AdData adData) { record("onAdLoadError", adData); }
        @Override public void onAdStarted(AdData adData) { record("onAdStarted", adData); }
        @Override public void onAdClicked(AdData adData) { record("onAdClicked", adData); }
        @Override public void onAdCompleted(AdData adData) { record("onAdCompleted", adData); }
        @Override public void onAdDismissed(AdData adData) { record("onAdDismissed", adData); }
        @Override public void onAdError(String message, AdData adData) { record("onAdError " + message, adData); }
        @Override public void onAdRewarded(AdData adData) { record("onAdRewarded", adData); }
    }

    /** Robolectric's WebView keeps only the last script; this one keeps every script. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The shadow's own handling still runs, so its last-script behaviour is kept.
            super.evaluateJavascript(script, callback);
        }
    }
}

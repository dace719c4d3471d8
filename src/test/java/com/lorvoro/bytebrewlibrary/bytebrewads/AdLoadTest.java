/*
 * Drives LorvoRoAds the way a host would, against the AdServerStub from AdsTestBase. Each test
 * checks the listener calls that Recorder kept and the requests the stub received. Every test
 * starts a fresh cache manager, so cached ads never carry over.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Loading ads into the cache, and the cache's upkeep, as a host reaches them.
 */
public class AdLoadTest extends AdsTestBase {

    private final Recorder interstitial = new Recorder();
    private final Recorder rewarded = new Recorder();

    @Test
    public void loadsAnInterstitialAndARewardedAdForOneUnitAsTwoCachedAds() throws Exception {
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        LorvoRoAds.loadAd("unit-1", "video", true, rewarded);
        // Both loads run at once; waiting for one call on each recorder keeps the test independent
        // of which finishes first.
        idleUntil(() -> interstitial.calls.size() == 1 && rewarded.calls.size() == 1);

        assertEquals(List.of("onAdLoaded unit-1 false"), interstitial.calls);
        assertEquals(List.of("onAdLoaded unit-1 true"), rewarded.calls);
        assertTrue(LorvoRoAds.isAdLoaded("unit-1", false));
        assertTrue(LorvoRoAds.isAdLoaded("unit-1", true));
        // Two requests, because the rewarded flag gives the one unit two cache keys.
        assertEquals(2, stub.adRequests.size());
        assertTrue(stub.adRequests.contains(
                "{\"adUnitId\":\"unit-1\",\"adType\":\"video\",\"orientation\":\"portrait\",\"isRewardedAd\":true}"));
    }

    @Test
    public void aCachedAdIsReportedAtOnceAndOneInFlightIsNotAskedForAgain() throws Exception {
        // The delay keeps the first download open while the second load is made, so the second
        // finds one in flight.
        stub.answerDelayMs = 300;
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        idleUntil(() -> interstitial.calls.size() == 1);

        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        ShadowLooper.idleMainLooper();
        // The second load added no callback of its own, while the third found the ad cached and
        // reported it at once with no new request.
        assertEquals(List.of("onAdLoaded unit-1 false", "onAdLoaded unit-1 false"), interstitial.calls);
        assertEquals(1, stub.adRequests.size());
    }

    @Test
    public void aLoadWithoutUnitIdOrTypeIsAbortedWithoutACallback() throws Exception {
        LorvoRoAds.loadAd("", "video", false, interstitial);
        LorvoRoAds.loadAd("unit-1", "", true, rewarded);
        // No callback is expected, so the background thread gets a fixed time before the main
        // looper runs what it posted.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertTrue(interstitial.calls.isEmpty() && rewarded.calls.isEmpty());
        assertTrue(stub.adRequests.isEmpty());
    }

    @Test
    public void aServerThatCannotBeReachedGivesALoadError() throws Exception {
        // With the stub stopped before the load, the POST can't connect, and the error still
        // carries the unit ID and rewarded flag.
        stub.stop();
        LorvoRoAds.loadAd("unit-1", "video", true, rewarded);
        idleUntil(() -> !rewarded.calls.isEmpty());

        assertEquals(List.of("onAdLoadError unit-1 true"), rewarded.calls);
        assertFalse(LorvoRoAds.isAdLoaded("unit-1", true));
    }

    @Test
    public void aHardFlushDropsADownloadUnderWay() throws Exception {
        // An 800 ms delay keeps the answer pending long enough for the hard flush to meet the
        // download under way.
        stub.answerDelayMs = 800;
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        idleUntil(() -> !stub.adRequests.isEmpty());
        LorvoRoAds.hardFlushAds();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertTrue(interstitial.calls.isEmpty());
        assertFalse(LorvoRoAds.isAdLoaded("unit-1", false));
    }

    @Test
    public void flushEmptiesTheCacheAndShutdownRefusesLaterLoads() throws Exception {
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        idleUntil(() -> LorvoRoAds.isAdLoaded("unit-1", false));
        LorvoRoAds.flushAds();
        // Checked without waiting, so flushAds empties the cache within the call.
        assertFalse(LorvoRoAds.isAdLoaded("unit-1", false));

        LorvoRoAds.shutdown();
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        Thread.sleep(200);
        // Still one request: the load after shutdown never reached the server.
        assertEquals(1, stub.adRequests.size());
    }

    @Test
    public void requestsCarryTheOrientationThatTheDeviceHasNow() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        LorvoRoAds.loadAd("unit-1", "video", false, interstitial);
        idleUntil(() -> !interstitial.calls.isEmpty());

        // With no qualifier the first test's request said "portrait"; "+land" turns it to
        // "landscape".
        assertTrue(stub.adRequests.get(0).contains("\"orientation\":\"landscape\""));
    }
}

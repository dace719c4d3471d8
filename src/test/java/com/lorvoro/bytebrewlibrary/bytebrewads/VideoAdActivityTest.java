/*
 * Tests the shown-ad path. Each test loads an ad for unit-1, shows it through LorvoRoAds and
 * builds VideoAdActivity from the intent that was started. It then drives the page through the
 * AdBridge registered as "AndroidBridge" and the player through exoPlayer. Robolectric's WebView
 * runs no script, so page events are made by calling the bridge directly, and what the library
 * sends the page is read from RecordingWebView.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import com.lorvoro.bytebrewlibrary.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Showing an ad: the activity that LorvoRoAds starts, its page's bridge and its player.
 */
public class VideoAdActivityTest extends AdsTestBase {

    private final Recorder host = new Recorder();
    private ActivityController<VideoAdActivity> controller;
    private VideoAdActivity activity;
    private AdBridge bridge;

    /** Loads an ad for unit-1, shows it, and builds the activity from the intent LorvoRoAds sent. */
    private void show(String adUnitId, boolean rewarded) throws Exception {
        // Always loads unit-1, so showing another ID exercises an ad that is not in the cache.
        load(rewarded);
        open(adUnitId, rewarded);
    }

    private void load(boolean rewarded) throws Exception {
        LorvoRoAds.loadAd("unit-1", "video", rewarded, host);
        idleUntil(() -> LorvoRoAds.isAdLoaded("unit-1", rewarded));
    }

    private void open(String adUnitId, boolean rewarded) {
        if (rewarded) {
            LorvoRoAds.showRewardedAd(adUnitId, host);
        } else {
            LorvoRoAds.showAd(adUnitId, host);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        activity = controller.get();
        // adWebView can be null, so the bridge is looked up only when the page exists.
        if (activity.adWebView != null) {
            bridge = (AdBridge) shadowOf(activity.adWebView).getJavascriptInterface("AndroidBridge");
        }
    }

    private void finishPageAndWaitForTheVideo() throws Exception {
        // Robolectric never finishes loading the page, so the test calls onPageFinished itself.
        shadowOf(activity.adWebView).getWebViewClient().onPageFinished(activity.adWebView, "https://ad.local/");
        idleUntil(() -> activity.exoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    private static long pageGot(String script) {
        // Counts the recorded scripts that contain the text, so a test can check how often an
        // event was sent.
        return RecordingWebView.scripts.stream().filter(s -> s.contains(script)).count();
    }

    @Test
    public void showingAnAdLoadsItsFilledPageLocksItsOrientationAndTakesItFromTheCache() throws Exception {
        show("unit-1", false);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.adWebView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<b>Game for unit-1</b><br>video ad, portrait"));
        assertTrue(page.data.contains("<img src=\"" + stub.url() + "/icon.png\""));
        assertTrue(page.data.contains("<div id=\"nativePlayerHost\""));
        assertTrue(page.data.contains("video=window.NativeVideoShim"));
        // No template tag is left unfilled.
        assertFalse(page.data.contains("<%="));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Showing takes the ad out of the cache, so each show needs a fresh load.
        assertFalse(LorvoRoAds.isAdLoaded("unit-1", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAdThatIsNotCachedGivesAnErrorAndFinishes() throws Exception {
        show("unit-2", true);
        ShadowLooper.idleMainLooper();

        // The error's adData is null, which Recorder writes as the name and message alone.
        assertEquals(List.of("onAdLoaded unit-1 true", "onAdError Unable to load ad data from cache"), host.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRewardedAdsPageEventsReachTheHostAndTheServerAndRewardOnce() throws Exception {
        show("unit-1", true);
        // No onAdStarted is expected, since this test never finishes the page load.
        bridge.adTwoSeconds();
        bridge.adClicked();
        bridge.adCompleted();
        // Runs the main-thread callbacks queued by the calls above before dismissing.
        ShadowLooper.idleMainLooper();
        bridge.adDismissed();
        idleUntil(() -> stub.events.size() == 4);

        assertEquals(List.of("onAdLoaded unit-1 true", "onAdClicked unit-1 true", "onAdCompleted unit-1 true",
                "onAdRewarded unit-1 true", "onAdDismissed unit-1 true"), host.calls);
        assertTrue(activity.isFinishing());
        // Pulls the event name out of each JSON body the stub got; for example, a body with
        // "event":"click" gives click.
        List<String> names = stub.events.stream().map(e -> e.replaceAll(".*\"event\":\"([a-z_]+)\".*", "$1")).toList();
        // Events are sent on one thread in dispatch order, so this order is fixed.
        assertEquals(List.of("view", "click", "view_completed", "closed"), names);
    }

    @Test
    public void anInterstitialOrARewardedAdClosedBeforeItEndsIsNotRewarded() throws Exception {
        show("unit-1", false);
        // Completing an interstitial gives onAdCompleted but no reward.
        bridge.adCompleted();
        bridge.adDismissed();
        // The first show took the ad from the cache, so show loads the rewarded one anew.
        show("unit-1", true);
        // Dismissed without completing, this rewarded ad gets no onAdRewarded.
        bridge.adDismissed();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("onAdLoaded unit-1 false", "onAdCompleted unit-1 false", "onAdDismissed unit-1 false",
                "onAdLoaded unit-1 true", "onAdDismissed unit-1 true"), host.calls);
    }

    @Test
    public void aPageErrorGivesAnErrorAndClosesTheAd() throws Exception {
        show("unit-1", false);
        bridge.adError("page broke");
        ShadowLooper.idleMainLooper();

        // The page's message reaches the host with the ad's identity.
        assertTrue(host.calls.contains("onAdError page broke unit-1 false"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenTheStoreFirstAndOnlyWebLinksAsBrowsable() throws Exception {
        show("unit-1", false);
        Uri store = Uri.parse("market://details?id=com.lorvoro.promo.unit1");
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.applicationInfo = new ApplicationInfo();
        storeApp.activityInfo.applicationInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        // Registers an app for the store link, so that intent resolves and is opened in place of
        // the page's own URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), storeApp);

        bridge.openUrl("https://ad.local/");
        ShadowLooper.idleMainLooper();
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());

        // The javascript: link starts nothing, and the padded https link is opened trimmed.
        bridge.openGenericUrl("javascript:alert(1)");
        bridge.openGenericUrl(" https://lorvoro.example/privacy ");
        ShadowLooper.idleMainLooper();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://lorvoro.example/privacy", web.getDataString());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Only one activity was started from the two generic links.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void thePageDrivesTheVideoAndTheMuteStateOutlivesAPause() throws Exception {
        show("unit-1", false);
        finishPageAndWaitForTheVideo();

        // Waiting for STATE_READY first means the play request has media to play.
        bridge.videoRequestPlay();
        idleUntil(() -> activity.exoPlayer.isPlaying());
        bridge.videoSetMuted(true);
        bridge.videoRequestPause();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
        assertTrue(pageGot("window.NativeVideo_onEvent({type:'muted', value:true});") > 0);

        controller.pause().resume();
        // A volume of 0 after pause and resume shows the mute was kept, not reset.
        assertEquals(0f, activity.exoPlayer.getVolume(), 0f);
    }

    @Test
    public void theVideoDrivesThePageAndStartsTheAdWhenBothAreReady() throws Exception {
        show("unit-1", false);
        View player = activity.findViewById(R.id.ad_player_view);
        finishPageAndWaitForTheVideo();
        ShadowLooper.idleMainLooper();

        // Once both the page and the video are ready, the page hears canplay, the player view
        // shows and the host gets onAdStarted.
        assertTrue(pageGot("window.NativeVideo_onEvent({type:'canplay', duration:3000});") > 0);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(host.calls.contains("onAdStarted unit-1 false"));

        bridge.videoRequestPlay();
        idleUntil(() -> pageGot("window.NativeVideo_onEvent({type:'ended'});") > 0);
        // The end of playback is sent to the page exactly once.
        assertEquals(1, pageGot("window.NativeVideo_onEvent({type:'ended'});"));
        assertTrue(pageGot("window.NativeVideo_onEvent({type:'playing'});") > 0);
        assertTrue(pageGot("window.NativeVideo_onTime(") > 0);
    }

    @Test
    public void pauseStopsTheVideoAndResumeRestartsItOnlyIfItWasPlaying() throws Exception {
        show("unit-1", false);
        finishPageAndWaitForTheVideo();
        activity.exoPlayer.play();
        idleUntil(() -> activity.exoPlayer.isPlaying());

        // Pausing drops playWhenReady, and resuming restores it because the video was playing.
        controller.pause();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
        controller.resume();
        assertTrue(activity.exoPlayer.getPlayWhenReady());

        // Home: the focus loss and the leave hint pause the player before onPause runs.
        activity.onWindowFocusChanged(false);
        // The player is already paused here, before onPause, and the later resume still restarts
        // it.
        controller.userLeaving();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
        controller.pause().resume();
        assertTrue(activity.exoPlayer.getPlayWhenReady());

        // Paused by a call rather than by the lifecycle, the player stays paused across pause and
        // resume.
        activity.exoPlayer.pause();
        controller.pause().resume();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
    }

    @Test
    public void theBackKeyNeverClosesTheAd() throws Exception {
        show("unit-1", false);
        // The back key is consumed, and onBackPressed leaves the activity open too.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLostRenderProcessOrAPlayerErrorEndsTheAd() throws Exception {
        show("unit-1", false);
        // True tells the WebView the loss was handled; the activity drops its WebView and
        // finishes.
        assertTrue(shadowOf(activity.adWebView).getWebViewClient().onRenderProcessGone(activity.adWebView, null));
        assertNull(activity.adWebView);
        assertTrue(activity.isFinishing());

        // A new load is needed since the first show took the ad; stopping the stub afterwards
        // leaves a cached ad whose video can no longer be fetched.
        load(false);
        stub.stop();
        open("unit-1", false);
        idleUntil(activity::isFinishing);
        // The player's failure reaches the host as an onAdError whose message starts with "Video
        // error".
        assertTrue(host.calls.get(host.calls.size() - 1).startsWith("onAdError Video error"));
    }
}

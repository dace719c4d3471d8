/*
 * Runs the whole rewarded flow once, from initialize to dismissal, printing each host callback
 * through Recorder. It asserts nothing and only waits on conditions. It doesn't extend
 * AdsTestBase, so it starts its own AdServerStub and stops it at the end.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static com.lorvoro.bytebrewlibrary.bytebrewads.AdsTestBase.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lorvoro.bytebrewlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServerStub;

/**
 * The README's example, kept out of the test run: a game shows a rewarded ad, against the ad
 * server's stand-in. Run: mvn -B test -Dtest=RewardedAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdExample {

    @Test
    public void showARewardedAd() throws Exception {
        AdServerStub adServer = new AdServerStub(0);
        AdsTestBase.Recorder game = new AdsTestBase.Recorder(); // prints each callback
        Application app = RuntimeEnvironment.getApplication();

        // The game's part: start the library, load a rewarded ad, show it.
        LorvoRoAds.initialize(app, adServer.url());
        LorvoRoAds.loadAd("level-end", "video", true, game);
        idleUntil(() -> LorvoRoAds.isAdLoaded("level-end", true));
        LorvoRoAds.showRewardedAd("level-end", game);

        // Android's part: open the activity. The page's part, which Robolectric's WebView can't
        // run: finish loading, then call "AndroidBridge" as the page's script would.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume.
        VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.ad_webview);
        AdBridge androidBridge = (AdBridge) shadowOf(page).getJavascriptInterface("AndroidBridge");
        // Ending the page load by hand is what lets onAdStarted arrive, as the wait below shows.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://ad.local/");
        idleUntil(() -> game.calls.contains("onAdStarted level-end true"));
        androidBridge.adTwoSeconds();
        androidBridge.adCompleted();
        // Runs the callbacks posted by completion before the ad is dismissed.
        ShadowLooper.idleMainLooper();
        androidBridge.adDismissed();
        // Waits for three events to reach the server before stopping it, since sends run on their
        // own thread.
        idleUntil(() -> adServer.events.size() == 3);
        adServer.stop();
    }
}

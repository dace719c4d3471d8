/*
 * Full-screen activity that plays one cached ad: ExoPlayer renders the video in a PlayerView while
 * a WebView shows an HTML template that drives playback through a JavaScript bridge. onCreate
 * reads the ad unit from the cache, locks orientation, builds the player and loads the page.
 * Player callbacks and AdWebViewClient meet through shared flags (videoReady, pageFinished and the
 * queued events), so the player is revealed and canplay/playing reach the page only once both
 * sides are ready. Time updates, the watchdog and loader retries run on tickHandler, which every
 * pause path clears, and finishAd ends the ad once.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.R;

import java.util.Locale;
import java.util.Objects;

public class VideoAdActivity extends Activity {

    private static final String TAG = "VideoAdActivity";

    WebView adWebView;
    ExoPlayer exoPlayer;
    private PlayerView playerView;

    /**
     * Guards onAdStarted so it runs at most once, although a reveal can be attempted from several
     * callbacks.
     */
    private volatile boolean adStartedFired = false;
    private AdData adData = null;
    private AdUnit currentAdUnit;
    /**
     * Carries the time ticker, the watchdog, the loader retries and the slow-WebView check. One
     * removeCallbacksAndMessages(null) on it cancels all of them, which is how each pause and end
     * path stops updates.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());   // main-thread callbacks
    /**
     * Interval between time updates to the page in milliseconds, giving about three updates a
     * second.
     */
    private final long TICK_MS = 300;
    /**
     * Set on the first STATE_READY only, so a later return from buffering to READY does not resend
     * canplay or start a second watchdog.
     */
    private volatile boolean sentCanPlay = false;
    /**
     * True between losing and regaining window focus; a focus gain resumes playback only when this
     * and wasPlayingBeforePause are both set.
     */
    private boolean pausedByFocusLoss = false;
    private boolean wasPlayingBeforePause = false;
    private volatile boolean finishing = false;
    /**
     * Mute choice from the page. It is reapplied as volume on reveal and in onResume, and reported
     * back to the page by injectMuteGuard.
     */
    private volatile boolean persistedMuted = false;
    volatile boolean pageFinished = false;
    private volatile boolean videoReady = false;
    /**
     * Last positive duration the player reported; safeDuration falls back to it while the player
     * reports none.
     */
    private volatile long lastKnownDurationMs = 0L;
    /**
     * Filled by player callbacks and emptied by flushJsBridge once the page has finished, so an
     * event raised before the page loads is delivered later instead of being lost.
     */
    private volatile boolean queuedCanPlayEvent = false;
    private volatile boolean queuedPlayingEvent = false;
    private volatile long queuedDurationMs = 0L;

    /**
     * Calls the page's optional load-timeout clear hook, guarded by && and try so a page without
     * it does not throw, then hides the loader.
     */
    private void clearTimeoutAndHideLoader() {
        postJs("try{window.__bb_clearLoadTimeout&&window.__bb_clearLoadTimeout()}catch(_){ }");
        hideLoaderFromJs();
    }

    /**
     * After 1.2 s, shows the player even if the page never finished, provided the video is ready
     * and playing or buffering. It does not set volume or fire the start event, as
     * maybeRevealOnReadyOnly does.
     */
    private void ensurePlayerVisibleIfWebViewSlow() {
        tickHandler.postDelayed(() -> {
            if (playerView.getVisibility() != View.VISIBLE && videoReady && exoPlayer != null &&
                    (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
                playerView.setVisibility(View.VISIBLE);
                playerView.setAlpha(1f);
            }
        }, 1200);
    }

    /**
     * The finishing flag makes this run once. The first call cancels scheduled work, stops and
     * releases the player, drops the ad unit from the cache, reports dismissal and finishes; later
     * calls from the bridge, renderer loss or errors return at once.
     */
    final void finishAd() {
        if (finishing) return;
        finishing = true;

        // Cleared before release so no queued ticker or watchdog runs against the released player.
        tickHandler.removeCallbacksAndMessages(null);

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        AdCacheManager.getInstance(this).removeAdUnit(currentAdUnit);

        LorvoRoAds.reportAdDismissed();
        finish();
    }

    /**
     * Does nothing until the page has finished and the WebView exists. It is therefore called both
     * from the page-finished callback and from the player callbacks, and whichever comes last does
     * the work. Each queued event is sent once and its flag cleared; canplay carries the duration
     * captured at READY.
     */
    final void flushJsBridge() {
        if (!pageFinished || adWebView == null) return;
        if (queuedCanPlayEvent) {
            postJs(String.format(Locale.US,
                    "window.NativeVideo_onEvent({type:'canplay', duration:%d});", queuedDurationMs));
            queuedCanPlayEvent = false;
        }
        if (queuedPlayingEvent) {
            postJs("window.NativeVideo_onEvent({type:'playing'});");
            queuedPlayingEvent = false;
        }
        clearTimeoutAndHideLoader();
    }

    /**
     * Makes two attempts: the page's own hook if it is defined, then a direct fade of the
     * loadingOverlay element to opacity 0 and display none after 200 ms. The loader therefore goes
     * even if the page lacks the hook.
     */
    final void hideLoaderFromJs() {
        postJs("try{window.__bb_hideLoader&&window.__bb_hideLoader()}catch(_){}");
        postJs(
                "(function(){var el=document.getElementById('loadingOverlay');if(!el)return;el.style.opacity='0';setTimeout(function(){el.style.display='none'},200);})();"
        );
    }

    /**
     * Schedules six hides at 0, 100, 200, 300, 400 and 500 ms, repeating the hide over half a
     * second after the video becomes ready or starts playing.
     */
    private void hideLoaderNowAndRetry() {
        for (int i = 0; i < 6; i++) {
            tickHandler.postDelayed(this::hideLoaderFromJs, i * 100);
        }
    }

    /**
     * Called when the page finishes. The muted setter is wrapped only if window.NativeVideoShim
     * exists then with a setter. The click flag is set in the capture phase and reset by
     * setTimeout 0, so only an unmute within the same click task passes.
     */
    final void injectMuteGuard() {
        // Prevent unintended auto-unmute from site code;
        // still allow when the *real* volume UI is tapped.
        postJs(
                "(function(){try{" +
                        "  var allow=false;" +
                        "  function markUI(){allow=true;setTimeout(function(){allow=false;},0);}" +
                        "  var btn=document.getElementById('volumeIconButton');" +
                        "  if(btn){btn.addEventListener('click',markUI,true);}/* capture phase */" +
                        "  if(window.NativeVideoShim){" +
                        "    var d=Object.getOwnPropertyDescriptor(window.NativeVideoShim,'muted');" +
                        "    if(d && d.set){" +
                        "      var _get=d.get, _set=d.set;" +
                        "      Object.defineProperty(window.NativeVideoShim,'muted',{" +
                        "        configurable:true, enumerable:true," +
                        "        get:function(){return _get.call(window.NativeVideoShim);}," +
                        "        set:function(v){" +
                        "          if(v===false && !allow){return;}/* swallow auto-unmute */" +
                        "          _set.call(window.NativeVideoShim,v);" +
                        "        }" +
                        "      });" +
                        "    }" +
                        "  }" +
                        "}catch(e){}})();"
        );
        // Sends the stored mute state so the page UI matches the player volume once the page has
        // loaded.
        postJs("try{window.NativeVideo_onEvent({type:'muted', value:" + (persistedMuted ? "true" : "false") + "});}catch(e){}");
    }

    /**
     * Reveals only when the page has finished and the video has reached READY. The visibility
     * check makes it act once, even though the page callback and both player callbacks call it.
     * Whichever side becomes ready second triggers it.
     */
    final void maybeRevealOnReadyOnly() {
        if (pageFinished && videoReady && playerView.getVisibility() != View.VISIBLE) {
            playerView.setVisibility(View.VISIBLE);
            playerView.setAlpha(1f);
            if (exoPlayer != null) exoPlayer.setVolume(persistedMuted ? 0f : 1f);
            tryFireOnStartEvent();
        }
    }

    /**
     * Posts onto the WebView's queue and checks for null again inside, because renderer loss can
     * null adWebView between posting and running. The script result is ignored.
     */
    final void postJs(String js) {
        if (adWebView == null) return;
        adWebView.post(() -> {
            if (adWebView != null) adWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Looks up the listener on the main thread at delivery time; if none is registered, the error
     * is dropped.
     */
    private void reportAdError(String errorMessage, AdData adData) {
        mainHandler.post(() -> {
            AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (listener != null) listener.onAdError(errorMessage, adData);
        });
    }

    /**
     * The error is posted while finishAd runs at once, so the listener hears of the error after
     * finishing has begun.
     */
    private void reportAdErrorAndFinishActivity(String errorMessage, AdData adData) {
        reportAdError(errorMessage, adData);
        finishAd();
    }

    /**
     * Returns the player's duration if positive, else the last positive value seen, else 0. For
     * example, an unknown (negative) duration before any value was seen gives 0; after 15000 has
     * been seen, an unknown duration still gives 15000.
     */
    private long safeDuration() {
        long d = exoPlayer.getDuration();
        if (d > 0) lastKnownDurationMs = d;
        return lastKnownDurationMs > 0 ? lastKnownDurationMs : 0L;
    }

    /**
     * Started on the first READY, it checks every 800 ms, or every 1000 ms while buffering. It
     * calls play() when the player is ready but not playing, or playing while the position has
     * moved no more than 250 ms since the last check. For example, last 1000 and now 1800: 1800 >
     * 1250 counts as advancing, and the check stops rescheduling itself.
     */
    private void startPlayingWatchdog() {
        // One-element array so the anonymous Runnable can keep the previous position; -1 means no
        // sample yet, so the first run never counts as advancing.
        final long[] lastPos = new long[]{-1};
        Runnable check = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer == null) return;
                int st = exoPlayer.getPlaybackState();
                boolean buffering = st == Player.STATE_BUFFERING;
                boolean ready = st == Player.STATE_READY;

                long pos = exoPlayer.getCurrentPosition();
                boolean advancing = lastPos[0] >= 0 && pos > lastPos[0] + 250;
                lastPos[0] = pos;

                // Buffering is left alone and rechecked after a second.
                if (buffering) {
                    tickHandler.postDelayed(this, 1000);
                    return;
                }
                // Because the player is prepared with playWhenReady false, this branch starts
                // playback about 800 ms after READY if the page has not called play().
                if (ready && !exoPlayer.isPlaying()) {
                    exoPlayer.play(); // nudge
                    tickHandler.postDelayed(this, 800);
                    return;
                }
                if (ready && exoPlayer.isPlaying() && !advancing) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }
                if (!advancing) {
                    tickHandler.postDelayed(this, 800);
                }
            }
        };
        tickHandler.postDelayed(check, 800);
    }

    /**
     * The check and the set of adStartedFired both happen on the main thread, so onAdStarted runs
     * once. If no listener is registered yet, the flag stays false and a later call can still fire
     * it.
     */
    private void tryFireOnStartEvent() {
        mainHandler.post(() -> {
            AdEventListener appropriateAdEventListener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (!adStartedFired && appropriateAdEventListener != null) {
                appropriateAdEventListener.onAdStarted(adData);
                adStartedFired = true;
            }
        });
    }

    /**
     * Below API 30 it uses the immersive-sticky visibility flags. From API 30 it hides the system
     * bars through WindowInsetsController, and a swipe shows them briefly. Failures are only
     * logged.
     */
    private void tryHideSystemUIBars() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            } else {
                var controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error hiding system UI bars!");
        }
    }

    /**
     * Pads the ad container by the system bar insets and passes its children insets with the
     * system bars zeroed, so content neither lies under the bars nor gets padded twice. It runs
     * again on each focus gain, since hiding the bars can change the insets.
     */
    private void tryRefreshInsets() {
        try {
            FrameLayout container = findViewById(R.id.ad_container);

            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
                int mask = WindowInsetsCompat.Type.systemBars();
                Insets sb = insets.getInsets(mask);
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                return new WindowInsetsCompat.Builder(insets)
                        .setInsets(mask, Insets.NONE)
                        .build();
            });

            ViewCompat.requestApplyInsets(container);
        } catch (Exception e) {
            Log.w(TAG, "Error refreshing insets!");
        }
    }

    /**
     * Swallows the back key at dispatch, so neither onKeyDown nor onBackPressed sees it; the ad
     * closes through finishAd instead.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() { /* no-op on < Android 13 */ }

    /**
     * Back callback for API 33 and later; its empty body consumes the back gesture. It is
     * registered in onCreate.
     */
    private final Runnable backCallback33 = new Runnable() {
        @Override
        public void run() {

        }
    };

    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while reading the ad unit reports an error and finishes. The player and its
        // listener are attached before the page loads, so early player events are queued for
        // flushJsBridge.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ad);

            tryRefreshInsets();
            tryHideSystemUIBars();

            AdCacheManager cacheManager = AdCacheManager.getInstance(this);
            if (cacheManager != null) {
                currentAdUnit = cacheManager.getAdUnit(LorvoRoAds.showingAdUnitID, LorvoRoAds.showingRewardedAd);
                if (currentAdUnit != null) {
                    adData = new AdData(currentAdUnit);
                } else {
                    reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                    return;
                }
            } else {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                return;
            }

            // Compared in lower case. A non-portrait ad locks to landscape, and uses reverse
            // landscape only when the device is in reverse landscape. A portrait ad locks to
            // portrait, and uses reverse portrait only when the device is in reverse portrait. Any
            // other detailed value leaves orientation unchanged.
            var orientation = currentAdUnit.getOrientation().toLowerCase(Locale.US);
            var preciseOrientation = cacheManager.getCurrentOrientationDetailed();
            Log.i(TAG, "Precise orientation for AdActivity: " + preciseOrientation);

            if (!orientation.equals("portrait")) {
                if (Objects.equals(preciseOrientation, "portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(preciseOrientation, "landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(preciseOrientation, "reverse-portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(preciseOrientation, "reverse-landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                if (Objects.equals(preciseOrientation, "portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(preciseOrientation, "landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(preciseOrientation, "reverse-portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (Objects.equals(preciseOrientation, "reverse-landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // Registers the empty callback so the back gesture on API 33 and later is consumed
            // too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback33::run);
            }

            FrameLayout container = findViewById(R.id.ad_container);
            // Inflated with the container only for its layout params (attachToRoot false), then
            // added explicitly.
            View adView = LayoutInflater.from(this).inflate(R.layout.ad_view, container, false);
            container.addView(adView);

            playerView = adView.findViewById(R.id.ad_player_view);
            adWebView = adView.findViewById(R.id.ad_webview);

            // keep video hidden until READY, and avoid black flash/shutter.
            playerView.setVisibility(View.INVISIBLE);
            playerView.setAlpha(0f);
            playerView.setShutterBackgroundColor(Color.BLACK);
            playerView.setUseController(false);
            playerView.setKeepScreenOn(true);

            View surface = playerView.getVideoSurfaceView();
            Log.i(TAG, "Video surface class = " + (surface == null ? "null" : surface.getClass().getName()));

            WebViewUtils.configureAdWebView(adWebView);

            if (currentAdUnit == null) throw new Exception("No ad available");
            adData = new AdData(currentAdUnit);

            exoPlayer = new ExoPlayer.Builder(this)
                    .build();
            playerView.setPlayer(exoPlayer);
            playerView.setUseController(false);

            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // With handleAudioFocus true, the player pauses itself on audio focus loss. That pause
            // reaches onIsPlayingChanged like any other pause.
            exoPlayer.setAudioAttributes(audioAttrs, /* handleAudioFocus= */ true);

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(currentAdUnit.getMediaURL())
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();

            exoPlayer.setMediaItem(mediaItem);
            // Prepared with playWhenReady false, so buffering starts now but playback waits for
            // play(), from the page bridge or from the watchdog.
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(false);

            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            exoPlayer.setVolume(1.0f);

            exoPlayer.addListener(new StablePlayerListener(new StablePlayerListener.Callbacks() {
                @Override
                public void onEvents(Player player, Player.Events events) {
                    if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                        onPlaybackStateChanged(player.getPlaybackState());
                    }
                    if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
                        onIsPlayingChanged(player.isPlaying());
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // On the first READY it records readiness and duration and queues canplay. It
                    // then tries the reveal, starts the watchdog, flushes to the page if the page
                    // has finished, and repeats the loader hide.
                    if (playbackState == Player.STATE_READY && !sentCanPlay) {
                        sentCanPlay = true;
                        videoReady = true;
                        queuedDurationMs = safeDuration();
                        queuedCanPlayEvent = true;

                        maybeRevealOnReadyOnly();
                        startPlayingWatchdog();
                        flushJsBridge();
                        hideLoaderNowAndRetry();
                    } else if (playbackState == Player.STATE_ENDED) {
                        // Ending cancels the ticker, the watchdog and pending retries, so no time
                        // update follows the ended event.
                        tickHandler.removeCallbacksAndMessages(null);
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'ended'});");
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (isPlaying) {
                        // Queued rather than sent, so a page still loading gets it on flush. The
                        // clear below also cancels the watchdog and pending loader hides before
                        // the ticker, visibility check and hide retries are scheduled afresh.
                        queuedPlayingEvent = true;

                        maybeRevealOnReadyOnly();
                        tickHandler.removeCallbacksAndMessages(null);
                        tickHandler.post(timeTicker);
                        flushJsBridge();
                        ensurePlayerVisibleIfWebViewSlow();
                        hideLoaderNowAndRetry();
                    } else {
                        // The page gets a pause event only once it has loaded; all tickHandler
                        // work, including the watchdog, stops.
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'pause'});");
                        tickHandler.removeCallbacksAndMessages(null);
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Log.e(TAG, "Exo error: ", error);
                    // Any playback error ends the ad after reporting the message with the ad data.
                    reportAdErrorAndFinishActivity("Video error: " + error.getMessage(), adData);
                }
            }));

            // Exposed to page script as AndroidBridge. The controller lets the page play, pause
            // and mute, and the runnable lets it close the ad through finishAd.
            adWebView.addJavascriptInterface(
                    new AdBridge(this,
                            LorvoRoAds.getAppropriateAdEventListener(currentAdUnit),
                            () -> finishAd(),
                            adData,
                            currentAdUnit,
                            new NativeVideoController() {
                                @Override
                                public void play() {
                                    if (exoPlayer != null) exoPlayer.play();
                                }

                                @Override
                                public void pause() {
                                    if (exoPlayer != null) exoPlayer.pause();
                                }

                                @Override
                                public void setMuted(boolean value) {
                                    // Stored so the choice survives reveal and resume, which
                                    // reapply volume from it; the page is told back so its UI
                                    // matches.
                                    persistedMuted = value;
                                    if (exoPlayer != null) exoPlayer.setVolume(value ? 0f : 1f);
                                    postJs(String.format(Locale.US,
                                            "window.NativeVideo_onEvent({type:'muted', value:%s});",
                                            value ? "true" : "false"));
                                }
                            }),
                    "AndroidBridge");

            adWebView.setWebViewClient(new AdWebViewClient(this));

            // Loaded with a fixed https base URL, which relative URLs in the template resolve
            // against; a null or blank template counts as a failure.
            String html = cacheManager.processHtmlTemplate(currentAdUnit);
            if (html != null && !html.trim().isEmpty()) {
                adWebView.loadDataWithBaseURL("https://ad.local/", html, "text/html", "utf-8", null);
            } else {
                throw new Exception("Error processing ad template");
            }

        } catch (Exception e) {
            // Every exception during setup is reported with this same message, whatever its cause,
            // and ends the ad.
            reportAdErrorAndFinishActivity("Error processing ad template", adData);
        } finally {
            // Runs on every path, success included, so the ad unit is gone from the cache once
            // this activity has started.
            AdCacheManager cacheManager = AdCacheManager.getInstance(this);
            if (cacheManager != null) {
                cacheManager.removeAdUnit(currentAdUnit);
            }
        }
    }

    /**
     * Sends position and duration while not buffering and once the page has finished, then
     * reschedules itself until a tickHandler clear or a released player stops it. For example, at
     * 4500 ms of a 15000 ms video it sends window.NativeVideo_onTime(4500,15000).
     */
    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null) {
                long pos = exoPlayer.getCurrentPosition();
                long dur = safeDuration();
                if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING && pageFinished) {
                    postJs(String.format(Locale.US, "window.NativeVideo_onTime(%d,%d);", pos, dur));
                }
                tickHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pending callbacks are cleared first so none runs against the destroyed WebView or the
        // released player.
        tickHandler.removeCallbacksAndMessages(null);
        if (adWebView != null) adWebView.destroy();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Second guard for back, in case the key reaches onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // In multi-window mode it pauses only if this window lacks focus, recording whether it was
        // playing so a focus gain can resume it.
        if (exoPlayer != null && !hasWindowFocus()) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            // The OR keeps a true that the leave hint or a focus loss already recorded. onResume
            // restarts playback only if the video is ready and was playing.
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        tickHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reapplies the stored mute first. Playback restarts only if the video had reached READY
        // and was playing before the pause, and the flag is then cleared so it is not reused.
        super.onResume();
        if (adWebView != null) adWebView.onResume();
        if (exoPlayer != null) exoPlayer.setVolume(persistedMuted ? 0f : 1f);
        if (exoPlayer != null && videoReady && wasPlayingBeforePause) {
            exoPlayer.play();
            wasPlayingBeforePause = false;
        }
    }

    /**
     * Pauses again but leaves wasPlayingBeforePause alone, so the value recorded earlier decides
     * the resume.
     */
    @Override
    protected void onStop() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden, it records play state, pauses and stops all tickHandler work, as
        // the other pause paths do.
        if (level == TRIM_MEMORY_UI_HIDDEN && exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Records play state before onPause runs, so the OR there keeps it after the player is
        // already paused.
        if (exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On a gain it refreshes insets, re-hides the bars and calls the page's optional onFocus.
        // It resumes only if the video is ready, the pause came from a focus loss and the video
        // had been playing.
        if (hasFocus) {
            tryRefreshInsets();
            tryHideSystemUIBars();

            if (adWebView != null) {
                adWebView.evaluateJavascript("try{onFocus&&onFocus()}catch(_){ }", null);
            }

            if (exoPlayer != null && videoReady && pausedByFocusLoss && wasPlayingBeforePause) {
                exoPlayer.play();
                wasPlayingBeforePause = false;
            }
            // Cleared on every gain, so a later gain without a loss in between does not resume
            // playback.
            pausedByFocusLoss = false;
        } else {
            // On a loss it records play state, pauses, calls the page's optional onBlur and
            // cancels the ticker and watchdog.
            if (exoPlayer != null) {
                wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
            }

            if (adWebView != null) {
                adWebView.evaluateJavascript("try{onBlur&&onBlur()}catch(_){ }", null);
            }
            tickHandler.removeCallbacksAndMessages(null);

            pausedByFocusLoss = true;
        }
    }
}

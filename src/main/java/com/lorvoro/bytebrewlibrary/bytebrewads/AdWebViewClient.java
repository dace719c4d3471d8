/*
 * Forwards WebView page events to the owning VideoAdActivity. When a page finishes, it makes the
 * page background transparent, marks the page ready, tries to reveal the player, installs the mute
 * guard, flushes queued video events and sends one time update. A load error hides the loader, and
 * a lost renderer tears the WebView down and ends the ad.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {
    final VideoAdActivity owner;

    AdWebViewClient(VideoAdActivity ownerActivity) { owner = ownerActivity; }

    @Override
    public void onPageFinished(WebView view, String url) {
        owner.postJs(
                "(function(){var s=document.createElement('style');" +
                        "s.textContent='html,body,.video-container,#nativePlayerHost{background:transparent!important;}';" +
                        "document.head.appendChild(s);})();"
        );

        super.onPageFinished(view, url);
        // Set before the calls below, because the reveal and the flush both return early until
        // pageFinished is true.
        owner.pageFinished = true;

        owner.maybeRevealOnReadyOnly();
        owner.injectMuteGuard();
        owner.flushJsBridge();

        // Posted so it runs after the scripts queued above. It sends the position only while
        // playing, and clamps negative values such as an unknown duration to 0.
        owner.adWebView.post(() -> {
            if (owner.exoPlayer != null) {
                long dur = Math.max(0, owner.exoPlayer.getDuration());
                long cur = Math.max(0, owner.exoPlayer.getCurrentPosition());
                if (owner.exoPlayer.isPlaying()) {
                    owner.postJs(String.format(java.util.Locale.US, "window.NativeVideo_onTime(%d,%d);", cur, dur));
                }
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        owner.hideLoaderFromJs();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
        try {
            owner.hideLoaderFromJs();
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
        } catch (Throwable t) {
            Log.e("VideoAdActivity", "Render gone cleanup", t);
        }
        // Nulled so postJs and the other owner methods skip the destroyed view. Returning true
        // tells WebView the app handled the renderer loss, so the app process is not killed.
        owner.adWebView = null;
        owner.finishAd();
        return true;
    }
}

/*
 * Sets up a WebView for an ad page that runs script and plays media.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class WebViewUtils {

    private WebViewUtils() {
    }

    /**
     * For an HTML5 ad page that drives a native video drawn under it.
     */
    static void configureAdWebView(WebView webView) {

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start video with no tap, and the transparent background lets the native
        // video drawn under the WebView show through.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}

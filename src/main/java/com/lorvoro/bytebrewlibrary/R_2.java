package com.lorvoro.bytebrewlibrary;

/**
 * The resource ids under the name that the ads package reads them by; aapt makes R itself.
 */
public final class R_2 {

    public static final class id {
        public static final int ad_container = R.id.ad_container;
        public static final int ad_player_view = R.id.ad_player_view;
        public static final int ad_webview = R.id.ad_webview;
    }

    public static final class layout {
        public static final int activity_ad = R.layout.activity_ad;
        public static final int ad_view = R.layout.ad_view;
    }
}

/*
 * The three video commands the ad page can send to the native player.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * What the ad page may do to the native video, through AdBridge.
 */
interface NativeVideoController {

    void play();

    void pause();

    void setMuted(boolean muted);
}

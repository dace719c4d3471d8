/*
 * Forwards a media3 player's events to a Callbacks owner. Only onEvents and onPlayerError are
 * overridden, so the per-change callbacks are left to the owner's own routing.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Hands the player's changes to Callbacks. State and is-playing changes reach the callbacks only
 * through onEvents, which routes them on, so each change is handled once.
 */
class StablePlayerListener implements Player.Listener {

    interface Callbacks {

        void onEvents(Player player, Player.Events events);

        void onPlaybackStateChanged(int playbackState);

        void onIsPlayingChanged(boolean isPlaying);

        void onPlayerError(@NonNull PlaybackException error);
    }

    private final Callbacks callbacks;

    StablePlayerListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Player.Listener's onPlaybackStateChanged and onIsPlayingChanged keep their empty defaults
     * here, which is what stops each change arriving twice.
     */
    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        callbacks.onEvents(player, events);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        callbacks.onPlayerError(error);
    }
}

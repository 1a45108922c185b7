/*
 * Stand-in for the ExoPlayer 1.x engine's ExoPlaybackException, which no package registry serves:
 * a playback error whose cause is the underlying failure.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }

}

/*
 * Debug logger that can be registered on a VideoPlayer as its state, info and internal-error
 * listener. startSession records a start time, and each later event is logged with the seconds
 * since then. Events logged before startSession are measured from the zero of elapsedRealtime,
 * that is from boot.
 */
package com.fenbevan.tv.video;

import android.os.SystemClock;
import android.util.Log;

import com.fenbevan.tv.video.player.VideoPlayer;

import java.util.Locale;

/**
 * Logs a player's states, loads and errors, each with the seconds since startSession().
 */
public class EventLogger implements VideoPlayer.Listener, VideoPlayer.InfoListener,
        VideoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Taken from elapsedRealtime, which keeps counting in deep sleep and is not moved by
     * wall-clock changes.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Unlike the other events, this one carries no session time.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onLoadCompleted(long durationMs) {
        Log.d(TAG, "loadCompleted [" + getSessionTimeString() + ", " + durationMs + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "rendererInitError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        // Example: a session started at 10000 ms and read at 12340 ms gives 2340 / 1000f, printed
        // as "2.34"; Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

}

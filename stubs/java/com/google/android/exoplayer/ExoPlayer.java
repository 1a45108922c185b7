/*
 * Stand-in for the ExoPlayer 1.x engine (com.google.android.exoplayer.ExoPlayer), which no package
 * registry serves. It keeps only the members this app calls and renders nothing: once prepared with
 * a duration it moves through preparing and ready, counts the position by the clock while playing,
 * and ends when the position reaches a known duration.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Duration of a stream whose end is not known, such as a live one.
     */
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    // Listeners hear every change through the main looper, never from inside the call that made it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    // The position at positionTakenAt (SystemClock.elapsedRealtime); it moves on from there only
    // while ready and playing.
    private long positionMs;
    private long positionTakenAt;

    private final Runnable endOfStream = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Preparing is reported first and ready on a later turn of the main looper.
     */
    public void prepare(long durationMs) {
        this.durationMs = durationMs;
        setState(STATE_PREPARING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            takePosition();
            this.playWhenReady = playWhenReady;
            stateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        positionTakenAt = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    public long getCurrentPosition() {
        if (playbackState != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionTakenAt;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    /**
     * Nothing is reported after this, not even changes already waiting on the looper.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setState(int state) {
        takePosition();
        playbackState = state;
        stateChanged();
    }

    private void takePosition() {
        positionMs = getCurrentPosition();
        positionTakenAt = SystemClock.elapsedRealtime();
    }

    private void stateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int playbackState = this.playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfStream);
        if (playbackState == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            handler.postDelayed(endOfStream, durationMs - positionMs);
        }
    }

}

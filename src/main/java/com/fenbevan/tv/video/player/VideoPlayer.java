package com.fenbevan.tv.video.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player of PlayerActivity and LivePlayerActivity. prepare() has the RendererBuilder load the stream
 * on a thread of its own, then hands the duration it found to the engine. Listeners hear of states
 * and errors on the main looper; while the stream loads, the state they hear is STATE_PREPARING.
 */
public class VideoPlayer implements ExoPlayer.Listener {

    public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;
    public static final int STATE_PREPARING = ExoPlayer.STATE_PREPARING;
    public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
    public static final int STATE_READY = ExoPlayer.STATE_READY;
    public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

    public interface RendererBuilder {
        /**
         * Loads the stream. Runs off the main thread.
         *
         * @return the stream's duration in ms, or ExoPlayer.UNKNOWN_TIME when it has no known end
         */
        long buildRenderers() throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    public interface TextListener {
        void onText(String text);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public interface InfoListener {
        void onLoadCompleted(long durationMs);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player = new ExoPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private boolean building;
    // A load that finishes after release() is dropped.
    private boolean released;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player.addListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The stand-in engine carries no text track, so there is never text to pass on.
     */
    public void setTextListener(TextListener listener) {
    }

    /**
     * The stand-in engine reads no ID3 frames, so there is never metadata to pass on.
     */
    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * A failed load reaches the listeners' onError as an ExoPlaybackException whose cause is the
     * load's IOException (EtvForbiddenException when the stream server answers 403).
     */
    public void prepare() {
        building = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onPlayerStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long durationMs = rendererBuilder.buildRenderers();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRenderers(durationMs);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRenderersError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void onRenderers(long durationMs) {
        if (released) {
            return;
        }
        building = false;
        infoListener.onLoadCompleted(durationMs);
        player.prepare(durationMs);
    }

    private void onRenderersError(IOException e) {
        if (released) {
            return;
        }
        building = false;
        internalErrorListener.onRendererInitializationError(e);
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, building ? STATE_PREPARING : playbackState);
        }
    }

    /**
     * The stand-in engine renders nothing, so it needs no surface.
     */
    public void setSurface(Surface surface) {
    }

    public void blockingClearSurface() {
    }

    /**
     * Nothing is rendered, so there is no video to switch off in the background.
     */
    public void setBackgrounded(boolean backgrounded) {
    }

    public PlayerControl getPlayerControl() {
        return new PlayerControl(player);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        player.release();
    }

}

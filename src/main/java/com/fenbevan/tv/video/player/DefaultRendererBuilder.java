package com.fenbevan.tv.video.player;

import android.content.Context;
import android.net.Uri;

import com.fenbevan.tv.video.DemoUtil;
import com.fenbevan.tv.video.player.upstream.EtvForbiddenException;
import com.google.android.exoplayer.ExoPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a plain media file (mp4) from its URL. The stand-in engine does not read the file, so its
 * duration stays unknown unless the caller gives it.
 */
public class DefaultRendererBuilder implements VideoPlayer.RendererBuilder {

    private final String userAgent;
    private final Uri uri;
    private final Long durationMs;

    /**
     * @param durationMs the file's duration in ms, or null when it is not known
     */
    public DefaultRendererBuilder(Context context, Uri uri, Long durationMs) {
        this.userAgent = DemoUtil.getUserAgent(context);
        this.uri = uri;
        this.durationMs = durationMs;
    }

    /**
     * Checks that the server hands out the file; its body is not read.
     */
    @Override
    public long buildRenderers() throws IOException {
        HttpURLConnection connection = openConnection(uri.toString(), userAgent);
        try {
            // Throws for any other error reply.
            connection.getInputStream().close();
        } finally {
            connection.disconnect();
        }
        return durationMs == null ? ExoPlayer.UNKNOWN_TIME : durationMs;
    }

    /**
     * Opens a GET of url. The stream server answers 403 when the stream token in the URL has
     * expired (or is unknown); that becomes an EtvForbiddenException of reason TOKEN_EXPIRED.
     */
    static HttpURLConnection openConnection(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            connection.disconnect();
            throw new EtvForbiddenException(EtvForbiddenException.TOKEN_EXPIRED);
        }
        return connection;
    }

}

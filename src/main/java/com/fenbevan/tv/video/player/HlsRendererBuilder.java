package com.fenbevan.tv.video.player;

import com.google.android.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Plays an HLS media playlist from its URL (the watch URL). The duration is the sum of the
 * playlist's #EXTINF segment durations; a live playlist, one without #EXT-X-ENDLIST, has no known
 * end.
 */
public class HlsRendererBuilder implements VideoPlayer.RendererBuilder {

    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(String userAgent, String url, String contentId) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public long buildRenderers() throws IOException {
        HttpURLConnection connection = DefaultRendererBuilder.openConnection(url, userAgent);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            double seconds = 0;
            boolean ended = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#EXTINF:")) {
                    // #EXTINF:<seconds>,<title>
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            }
            return ended ? (long) (seconds * 1000) : ExoPlayer.UNKNOWN_TIME;
        } finally {
            connection.disconnect();
        }
    }

}

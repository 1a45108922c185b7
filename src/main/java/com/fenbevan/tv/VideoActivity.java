/*
 * Plays the video whose URL arrives in the "videoUrl" extra, full screen without a title bar. Live
 * streams get no media controller, so they have no seek controls, while recorded ones get a
 * focusable CustomMediaController. Playback starts as soon as the player is prepared, and the
 * activity finishes when the video ends.
 */
package com.fenbevan.tv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class VideoActivity extends RoboActivity {
    
    @InjectView(R.id.videoView)
    VideoView videoView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videoview);
        
        Bundle extras = getIntent().getExtras();
        String videoUrl = extras.getString("videoUrl");
        boolean isLive = extras.getBoolean("live");
        
        // Stays null for live streams, and setting a null controller leaves the video without
        // playback controls.
        MediaController mediaController = null; 
        if (!isLive) {
            mediaController = new CustomMediaController(this);
            mediaController.setFocusable(true);
        }

        videoView.setVideoPath(videoUrl);
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Starts on its own once buffering is done, without waiting for a key press.
                player.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Ending the video closes this screen and returns to the one that opened it.
                finish();
            }
        });
    }
}

/*
 * Stand-in for the ExoPlayer 1.x engine's VideoSurfaceView, which no package registry serves. The
 * stand-in engine renders nothing, so this is a plain SurfaceView sized by its layout.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No video is drawn, so there is no picture shape to keep.
     */
    public void setVideoWidthHeightRatio(float widthHeightRatio) {
    }

}

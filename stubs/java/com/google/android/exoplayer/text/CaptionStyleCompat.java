/*
 * Stand-in for the ExoPlayer 1.x engine's CaptionStyleCompat, which no package registry serves. The
 * stand-in engine shows no captions, so the style carries nothing.
 */
package com.google.android.exoplayer.text;

import android.view.accessibility.CaptioningManager;

public class CaptionStyleCompat {

    private CaptionStyleCompat() {
    }

    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
        return new CaptionStyleCompat();
    }

}

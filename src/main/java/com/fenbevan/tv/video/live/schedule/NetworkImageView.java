/*
 * A Volley NetworkImageView that shows a loading thumbnail until its URL loads; both shorter
 * constructors chain to the three-argument one, so every instance gets that default.
 */
package com.fenbevan.tv.video.live.schedule;

import android.content.Context;
import android.util.AttributeSet;

import com.fenbevan.tv.R;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.setDefaultImageResId(R.drawable.loading_thumb);
    }

}

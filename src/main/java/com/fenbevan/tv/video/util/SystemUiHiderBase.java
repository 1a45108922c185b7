package com.fenbevan.tv.video.util;

import android.app.Activity;
import android.view.View;

/**
 * Base of the hiders: a listener that does nothing until one is set.
 */
public abstract class SystemUiHiderBase extends SystemUiHider {

    protected OnVisibilityChangeListener mOnVisibilityChangeListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
    }

    /**
     * The system bars are left as they are, so there is nothing to set up.
     */
    @Override
    public void setup() {
    }

    @Override
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

}

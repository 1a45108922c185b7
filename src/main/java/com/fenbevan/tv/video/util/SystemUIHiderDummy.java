/*
 * Keeps a visibility flag without touching any window or system bars, and passes each hide or show
 * call on to the base class's listener with the new value.
 */
package com.fenbevan.tv.video.util;

import android.app.Activity;
import android.view.View;

public class SystemUIHiderDummy extends SystemUiHiderBase{

    private boolean mVisible = true;

    protected SystemUIHiderDummy(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        mVisible = false;
        // The listener is called on every call, even when the flag did not change, and it must be
        // non-null at this point.
        mOnVisibilityChangeListener
                .onVisibilityChange(mVisible);
    }

    @Override
    public void show() {
        mVisible = true;
        mOnVisibilityChangeListener
                .onVisibilityChange(mVisible);
    }

}

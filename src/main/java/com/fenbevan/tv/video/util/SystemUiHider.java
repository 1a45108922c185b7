package com.fenbevan.tv.video.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides a player's controls, telling a listener of each change.
 */
public abstract class SystemUiHider {

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    /**
     * The hider handed out is SystemUIHiderDummy, which leaves the system bars alone and only keeps
     * the visible flag; anchorView and flags are not used by it.
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUIHiderDummy(activity, anchorView, flags);
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public abstract void setOnVisibilityChangeListener(OnVisibilityChangeListener listener);

}

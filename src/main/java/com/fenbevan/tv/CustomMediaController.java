/*
 * Extends the platform MediaController so that the back key also finishes the hosting activity,
 * which it takes to be the controller's context, before the normal key handling runs.
 */
package com.fenbevan.tv;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class CustomMediaController extends MediaController {

    public CustomMediaController(Context context) {
        super(context);
    }
    
    public CustomMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {   
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            ((Activity) getContext()).finish();
        }
        return super.dispatchKeyEvent(event);
    }
}

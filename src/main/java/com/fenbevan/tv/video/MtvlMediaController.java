/*
 * Extends the platform MediaController so that the Back key finishes the hosting activity instead
 * of taking the default route. Left D-pad presses are only logged, and every other key goes to the
 * default handling.
 */
package com.fenbevan.tv.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

public class MtvlMediaController extends android.widget.MediaController {
	
	public MtvlMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MtvlMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public MtvlMediaController(Context context) {
		this(context, true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent dispatchedEvent = event;
		int keyCode = event.getKeyCode();
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
        	// The view's context must be an Activity, or this cast throws; Back is consumed on
        	// both its down and up events.
        	Activity a = (Activity) getContext();
        	a.finish();
        	return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        	Log.i("MediaController", "Left!!!");
        }
		
		return super.dispatchKeyEvent(dispatchedEvent);
	}

}

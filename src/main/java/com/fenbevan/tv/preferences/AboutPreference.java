/*
 * Preference whose summary is rebuilt on each call from the app's version name and code, the
 * device SDK level and whether the UI mode is television. The context must be an Activity, because
 * it is cast to one to reach the UI mode service.
 */
package com.fenbevan.tv.preferences;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

public class AboutPreference extends Preference {

	public AboutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AboutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutPreference(Context context) {
		super(context);
	}
	
    @Override
    public CharSequence getSummary() {
    	// The package lookup is the first call in the try block, so if it fails the SDK also stays
    	// "?" and the TV suffix is dropped.
    	String versionName = "?";
    	int appVersion = -1;
    	String sdkVer = "?";
    	boolean isTv = false;
    	try {
    		Context context = getContext();
    		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        	appVersion = pInfo.versionCode;
        	versionName = pInfo.versionName;
        	sdkVer = String.valueOf(Build.VERSION.SDK_INT);
        	UiModeManager uiModeManager = (UiModeManager) ((Activity)this.getContext()).getSystemService(Context.UI_MODE_SERVICE);

        	if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
        		// Running GoogleTV
        		isTv = true;
        	}
		} catch (PackageManager.NameNotFoundException e) {
			// the "?" / -1 defaults are shown
		}
    	StringBuilder result = new StringBuilder();
    	// For version name 1.2, code 12 and SDK 19, this appends the label followed by "1.2 (12),
    	// SDK: 19".
    	result.append(String.format( "Версия приложения: %s (%s), SDK: %s", versionName, appVersion, sdkVer));
    	if (isTv) {
    		result.append(", Google TV");
    	}
		return result.toString();
    }
}

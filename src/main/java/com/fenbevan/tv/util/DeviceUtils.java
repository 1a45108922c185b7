/*
 * Static helpers that read the app's version name, the SDK level and the Settings.Secure
 * ANDROID_ID for request parameters, such as the device_id sent at sign-in.
 */
package com.fenbevan.tv.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * What the API is told about this device and app.
 */
public class DeviceUtils {

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty version instead of an exception.
            return "";
        }
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String sdkVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }
}

package com.fenbevan.tv;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for the static helpers that have none of their own.
 */
public class EtvApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}

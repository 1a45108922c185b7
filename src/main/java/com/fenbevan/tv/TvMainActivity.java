/*
 * Marks the device as a TV by storing true under "is_tv" in prefs after the parent activity has
 * been set up.
 */
package com.fenbevan.tv;

import android.content.SharedPreferences;
import android.os.Bundle;

public class TvMainActivity extends DorrilioActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_tv", true);
        editor.commit();
    }
}

package com.fenbevan.tv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen on the default SharedPreferences, opened by settingsBtn.
 */
public class FenbevanPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

package com.elronix.softphonelib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Changes reach the engine through SoftPhoneApplication's preference listener.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is saved to the default shared preferences when the user changes it.
        addPreferencesFromResource(R.xml.preferences);
    }
}

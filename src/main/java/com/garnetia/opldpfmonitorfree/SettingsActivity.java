/*
 * Shows the preference screen from R.xml.preferences, the resource DPFInfo also passes to
 * setDefaultValues, so the defaults and the edited values share keys.
 */
package com.garnetia.opldpfmonitorfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the app reads: the adapter's address, obdDelay, fastPID, use3EPid and the alert levels.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

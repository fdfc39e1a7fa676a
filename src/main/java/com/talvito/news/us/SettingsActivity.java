/*
 * Builds the settings screen from R.xml.settings, whose keys NewsApplication reads from the
 * default shared preferences, and reapplies keep-screen-on on each resume. Restoring the default
 * sources is handed off to MainActivity through an intent extra.
 */
package com.talvito.news.us;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings that NewsApplication reads, the choice of sources to download automatically,
 * and the restore of the default sources.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("restore_default_source").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                // This extra is the only thing that marks the request as a restore.
                intent.putExtra("RestoreDefaultSource", true);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task, so
                // the request lands on the main screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Closes settings; returning true marks the click as handled.
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }
}

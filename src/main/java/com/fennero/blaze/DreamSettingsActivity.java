/*
 * Hosts the settings screen: it inflates the dream_settings layout and puts a new SettingsFragment
 * into its container, replacing any fragment already there.
 */
package com.fennero.blaze;

import android.os.Bundle;

import app.fireplace.SettingsFragment;

public class DreamSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dream_settings);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dream_settings_container, new SettingsFragment())
                .commit();
    }
}

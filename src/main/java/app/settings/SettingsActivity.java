/*
 * Hosts the settings screen: on first creation it reads the account and the settings JSON from the
 * launching intent and lets a SettingsFragment built from them fill the whole content area.
 */
package app.settings;

import data.Account;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Android's entry to the settings screen. Shows a SettingsFragment for the account (extra
 * "account") and the settings JSON (extra "settings") of its intent.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the FragmentManager then restores the fragment itself;
        // replacing it again would rebuild it from the intent and drop its restored state.
        if (savedInstanceState == null) {
            Account account = (Account) getIntent().getSerializableExtra("account");
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(account, getIntent().getStringExtra("settings")))
                    .commit();
        }
    }
}

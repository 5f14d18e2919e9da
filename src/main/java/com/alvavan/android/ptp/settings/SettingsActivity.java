/*
 * Shows a preference screen from an XML resource and keeps the summary of the API server override
 * entry matching its stored text. The fragment fills the summary when it is created and again on
 * every shared preference change, and it unregisters its listener when it is destroyed.
 */
package com.alvavan.android.ptp.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.alvavan.globalstockandrewards.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(
            android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferences);
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            // The summary is filled before the listener is registered, so the first display does
            // not wait for a change.
            updateServerSummary();
            sp.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            // Pairs with the registration in onCreate.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        private void updateServerSummary() {
            Preference serverPref = findPreference("PREF_API_SERVER_OVERRIDE");
            String serverString = ((EditTextPreference) serverPref).getText();
            // The entry is cast as an EditTextPreference; null or empty text shows the 'none'
            // string resource.
            if (serverString != null && !serverString.isEmpty()) {
                serverPref.setSummary(serverString);
            } else {
                serverPref.setSummary(R.string.hiddenPref_serverOverride_none);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
            // The key is not checked, so a change to any preference refreshes this summary.
            updateServerSummary();
        }

    }
}

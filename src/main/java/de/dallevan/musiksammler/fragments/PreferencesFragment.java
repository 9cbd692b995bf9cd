/*
 * Shows the preference screen defined in an XML resource and makes the toolbar's home item act
 * like the back button. While the fragment is resumed, the host activity receives
 * shared-preference change events and clicks on seven keyed preferences. On pause, the change
 * listener is unregistered again. The host must be a PreferencesActivity that implements both
 * listener interfaces.
 */
package de.dallevan.musiksammler.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PreferencesActivity;

public final class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onOptionsItemSelected is never offered the home item.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.fragment_preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws if the fragment is hosted by any other activity.
        final PreferencesActivity preferencesActivity = (PreferencesActivity) getActivity();

        // register the listeners for the preference screen
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferencesActivity);
        // Each key must exist in the XML resource, because a missing key makes findPreference
        // return null and this call throws.
        findPreference("syncCollectionInBackground").setOnPreferenceClickListener(preferencesActivity);
        findPreference("syncMessagesInBackground").setOnPreferenceClickListener(preferencesActivity);
        findPreference("checkForUpdatesInBackground").setOnPreferenceClickListener(preferencesActivity);
        findPreference("about").setOnPreferenceClickListener(preferencesActivity);
        findPreference("clearCache").setOnPreferenceClickListener(preferencesActivity);
        findPreference("clearDatabase").setOnPreferenceClickListener(preferencesActivity);
        findPreference("versionNumber").setOnPreferenceClickListener(preferencesActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here matches the registration in onResume, so change events only reach the
        // activity between resume and pause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener((PreferencesActivity) getActivity());
    }
}

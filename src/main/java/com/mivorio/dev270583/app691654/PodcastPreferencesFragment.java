/*
 * Settings screen built from the podcast_preferences XML that keeps list preferences showing their
 * chosen entry as the summary. It sets the play-mode summary on resume. It listens to the default
 * shared preferences only between onResume and onPause, so changes made while the screen is
 * visible update the matching summary.
 */
package com.mivorio.dev270583.app691654;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != pref) pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here because the listener only reports later changes, not the value already stored.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != pref) pref.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null and other preference kinds fail instanceof, so both
        // are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}

package com.mivorio.dev270583.app691654;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the play-mode preference and refreshes a list preference's summary each time its stored
 * value changes.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Requires the preference manager that super.onCreate sets up.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);

        // Swap in the new preference screen, detaching the old one
        PreferenceManager manager = this.a_4;
        boolean changed;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            // The bind message is posted only if none is queued yet, so repeated screen swaps
            // trigger a single rebind.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The preference XML must define DEFAULT_PLAY_MODE as a ListPreference, otherwise this
        // cast fails, or onResume fails on null.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistered in onPause to match the registration in onResume, so no changes are
        // delivered while the fragment is not visible.
        if(null != pref) pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is set on each resume because changes made while paused were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(null != pref) pref.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}

/*
 * Preference fragment whose onCreatePreferences adds nothing, so the screen it shows has no
 * preferences.
 */
package com.mivorio.dev270583.app691654;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}

/*
 * Preference fragment whose final onCreatePreferences adds nothing, so it shows no preferences.
 */
package com.pelverel.lagupsssleman;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}

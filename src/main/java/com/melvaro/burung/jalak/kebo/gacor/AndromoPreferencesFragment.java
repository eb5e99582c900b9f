package com.melvaro.burung.jalak.kebo.gacor;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A {@link PreferenceFragmentCompat} that adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * An empty override, so this fragment adds no preferences.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}

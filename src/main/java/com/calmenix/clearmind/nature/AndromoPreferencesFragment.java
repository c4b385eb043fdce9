/*
 * Preference screen that adds no preferences, since its onCreatePreferences is final and empty, so
 * subclasses cannot fill it.
 */
package com.calmenix.clearmind.nature;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}

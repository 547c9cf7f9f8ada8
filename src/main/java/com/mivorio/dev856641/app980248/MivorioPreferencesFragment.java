package com.mivorio.dev856641.app980248;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The body is empty, so calling a() has no effect.
     */
    @Override
    public final void a() {
    }
}

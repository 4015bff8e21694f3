/*
 * Shows the app's settings screen: the activity puts one fragment in place of its whole content,
 * and that fragment builds its list of preferences from the preferences XML resource.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.ixrira.collectmydatasmartphone_gui.R;

/**
 * Settings read through PreferencesGlobales (default shared preferences).
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment fill the window, so no layout file is
        // inflated.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}

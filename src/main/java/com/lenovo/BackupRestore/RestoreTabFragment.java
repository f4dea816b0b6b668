package com.lenovo.BackupRestore;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The restore tab of RestoreActivity: the restore_tab_preference list.
 */
public class RestoreTabFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All rows of the tab, and where they lead, come from restore_tab_preference.
        addPreferencesFromResource(R.xml.restore_tab_preference);
    }
}

package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts MultiSelectRestoreFragment (the "listfragment" of the multi_select_restore layout), which
 * finds the delete (btn_return) and select-all (btn_cancel) buttons of this layout itself.
 */
public class MultiSelectRestoreActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_select_restore);
        ActionBar bar = getActionBar();
        if (bar != null) {
            // The mask limits the change to the home-as-up bit; other display options stay.
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Exercises deleting backups from the two list screens, using the RestoreScreensTest helpers to
 * create backups on the emulated card and to wait for list loads and deletions that finish after
 * the triggering call. Each test builds backups under the folder made in setUp and drives the
 * screen's delete path through its confirmation dialog. It then checks which files survive on disk
 * and, for the main screen, which rows remain.
 */
package com.lenovo.BackupRestore;

import static com.lenovo.BackupRestore.RestoreScreensTest.folderBackup;
import static com.lenovo.BackupRestore.RestoreScreensTest.waitFor;
import static com.lenovo.BackupRestore.RestoreScreensTest.waitForRows;
import static com.lenovo.BackupRestore.RestoreScreensTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J16, J17: deleting one backup from the long-press menu of MainActivity, and several from the
 * multi-delete screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    /**
     * Backup root on the emulated card, recreated before each test; every backup the tests create
     * goes inside it.
     */
    private File mBackup;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs before the backup folder is made, because that folder is placed under
        // device.Device.sdCard().
        device.Device.install(context);
        mBackup = new File(device.Device.sdCard(), "backup");
        mBackup.mkdirs();
    }

    @Test
    public void longPressDeleteRemovesThatBackupOnly() throws Exception {
        final File first = folderBackup(mBackup, "20240102120000", false, "Alice");
        File second = folderBackup(mBackup, "20240101120000", false, "Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until two rows are listed; index 0 must be first, the backup with the higher name,
        // which fixes which file the long-press targets.
        RestoreCheckBoxPreference row = waitForRows(main, 2).get(0);
        assertEquals(first, row.getAccociateFile());

        // The context menu names its target by adapter position, so the row's position in the root
        // adapter is looked up by identity rather than assumed to be 0.
        ListAdapter adapter = main.getPreferenceScreen().getRootAdapter();
        int position = 0;
        while (adapter.getItem(position) != row) {
            position++;
        }
        // Only the position is filled in; the view is null and the id 0, so the activity has to
        // find the row by position alone.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // Menu item with id Menu.FIRST, overriding getMenuInfo so the activity sees the
        // long-pressed position as a real context menu would supply it.
        main.onContextItemSelected(new RoboMenuItem(Menu.FIRST) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Accepts the delete confirmation; the removal is then polled for, not checked at once, so
        // the test does not depend on it finishing inside the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !first.exists();
            }
        });
        // The other backup must be untouched and, once the list reloads, be the only row left.
        assertTrue(second.exists());
        assertEquals(second, waitForRows(main, 1).get(0).getAccociateFile());
    }

    @Test
    public void multiDeleteRemovesTheCheckedBackupsOnly() throws Exception {
        File folder1 = folderBackup(mBackup, "20240102120000", false, "Alice");
        File folder2 = folderBackup(mBackup, "20240101120000", false, "Bob");
        // Third backup of a different kind: a .bk file holding only a one-line JSON header with an
        // SMS size of zero.
        File bk = write(new File(mBackup, "old.bk"), "{\"sms_size\":\"0\",\"backup_time\":\"20240103120000\"}\n");
        final MultiSelectRestoreActivity screen = Robolectric.buildActivity(MultiSelectRestoreActivity.class)
                .setup().get();
        final MultiSelectRestoreFragment fragment = (MultiSelectRestoreFragment) screen.getFragmentManager()
                .findFragmentById(R.id.listfragment);
        // The fragment fills its list after the activity is set up, so rows are read only once all
        // three appear.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RestoreScreensTest.rows(fragment.getPreferenceScreen()).size() == 3;
            }
        });
        PreferenceScreen ps = fragment.getPreferenceScreen();
        List<RestoreCheckBoxPreference> rows = RestoreScreensTest.rows(ps);
        // Clicks every row except folder2's, so folder1 and the .bk backup are the ones marked for
        // deletion.
        for (RestoreCheckBoxPreference row : rows) {
            if (!row.getAccociateFile().equals(folder2)) {
                fragment.onPreferenceTreeClick(ps, row);
            }
        }
        // The return button starts the multi-delete; its confirmation is accepted and the test
        // waits for the screen to finish before checking the disk.
        screen.findViewById(R.id.btn_return).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertFalse(folder1.exists());
        assertFalse(bk.exists());
        assertTrue(folder2.exists());
    }
}

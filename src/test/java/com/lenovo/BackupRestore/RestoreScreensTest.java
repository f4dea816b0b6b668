/*
 * Drives the backup list and the restore screens as a user would under Robolectric, with a fake
 * device's card, providers and installer and a live RestoreService. It checks the rows shown, the
 * data each restore writes, stopping a running restore, and the list after the card is unmounted.
 * Tests build backups with the static fixture helpers, open a screen from a row's intent or a
 * filename extra, wait until its restore button is enabled, then go through pressRestore, which
 * waits for the result dialog and maps its rows to string ids. waitFor alternates main-looper
 * idles with short sleeps so background threads can post back. Several helpers are static and
 * shared with PickerJobsTest.
 */
package com.lenovo.BackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.lenovo.BackupRestore.zip.ZipRestoreEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * J1, J8-J11, J14, J15: the backup list of MainActivity and the restore screens driven as a user
 * does, with the device's providers, storage and installer.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreScreensTest {
    private Context mContext;
    private File mBackup;
    /**
     * Binder of the service registered in setUp; pressRestore expects its state to be 0 once the
     * result dialog is closed.
     */
    private RestoreService.RestoreBinder mBinder;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mBackup = new File(device.Device.sdCard(), "backup");
        mBackup.mkdirs();
        mBinder = bindRestoreService(mContext);
    }

    /** The screens bind RestoreService; the test host hands them a real service's binder. */
    static RestoreService.RestoreBinder bindRestoreService(Context context) {
        // setupService creates the service; its onBind binder is registered for the service's
        // component, so every bindService to RestoreService in this application connects to that
        // same instance.
        RestoreService service = Robolectric.setupService(RestoreService.class);
        RestoreService.RestoreBinder binder = (RestoreService.RestoreBinder) service.onBind(new Intent());
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, RestoreService.class), binder);
        return binder;
    }

    @Test
    public void listsEachBackupAndRestoresItFromTheList() throws Exception {
        // One backup of each kind: a folder with two contacts and a call, a JSON-lines .bk file
        // with one SMS, and a zip with one contact.
        File folder = folderBackup(mBackup, "20240101120000", true, "Alice", "Bob");
        File bk = write(new File(mBackup, "msgs.bk"), "{\"sms_size\":\"1\",\"backup_time\":\"20240103120000\"}\n"
                + "{\"backup_type\":\"type_message\",\"_id\":\"1\",\"address\":\"5553\",\"body\":\"hello\",\"date\":\"3000\",\"type\":\"1\"}\n");
        File zip = zipBackup(new File(mBackup, "contacts.zip"), "Zed");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three rows are expected, in the order folder, .bk, zip, as the titles asserted below
        // show.
        List<RestoreCheckBoxPreference> rows = waitForRows(main, 3);
        // A folder's title is built from its name read as yyyyMMddHHmmss, shown after the
        // backup_since text in the device's date and time formats; the other two rows show their
        // file names.
        Date date = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20240101120000");
        assertEquals(mContext.getString(R.string.backup_since) + " "
                + android.text.format.DateFormat.getDateFormat(mContext).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(mContext).format(date), rows.get(0).getTitle().toString());
        assertEquals("msgs.bk", rows.get(1).getTitle().toString());
        assertEquals("contacts.zip", rows.get(2).getTitle().toString());
        File[] files = {folder, bk, zip};
        for (int i = 0; i < 3; i++) {
            // Every fixture is tiny, so each summary is the size label with the less-than-1K text,
            // then the backup's path on a new line.
            assertEquals(mContext.getString(R.string.backup_data_size) + " " + mContext.getString(R.string.less_1K)
                    + "\n" + files[i].getAbsolutePath(), rows.get(i).getSummary().toString());
        }

        // The folder holds contacts and a call log, so its result dialog has two success rows.
        assertEquals(Arrays.asList(R.string.result_success, R.string.result_success), restoreFrom(rows.get(0)));
        assertEquals(Arrays.asList("Alice", "Bob"), column(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(Arrays.asList("5561"), column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));

        assertEquals(Arrays.asList(R.string.result_success), restoreFrom(rows.get(1)));
        assertEquals(Arrays.asList("hello"), column(Uri.parse("content://sms/"), "body"));

        // Contacts are added, not replaced: after the zip restore the two earlier names remain
        // next to Zed in the name-sorted list.
        assertEquals(Arrays.asList(R.string.result_success), restoreFrom(rows.get(2)));
        assertEquals(Arrays.asList("Alice", "Bob", "Zed"), column(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts.DISPLAY_NAME));
    }

    @Test
    public void restoresOnlyThePickedContactAndTheCheckedModules() throws Exception {
        File folder = folderBackup(mBackup, "20240101120000", true, "Alice", "Bob");
        final PersonalDataRestoreActivity pd = Robolectric.buildActivity(PersonalDataRestoreActivity.class,
                new Intent().putExtra("filename", folder.getAbsolutePath())).setup().get();
        waitFor(enabled(pd));

        // contacts row: the arrow opens the contact picker; there the user unchecks Alice and returns
        rowView(pd, 0).findViewById(R.id.right_arraw_container).performClick();
        // The arrow starts the contact picker for a result; the test builds the picker from that
        // intent instead of letting it launch.
        ShadowActivity.IntentForResult request = shadowOf(pd).getNextStartedActivityForResult();
        final PickRestoreContactActivity picker = Robolectric.buildActivity(PickRestoreContactActivity.class,
                request.intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picker.getListView().getAdapter() != null && picker.getListView().getAdapter().getCount() == 2;
            }
        });
        // Position 0 is Alice; tapping it unchecks her, so only Bob is returned to the screen.
        picker.getListView().performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_return).performClick();
        shadowOf(pd).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        // call log row unchecked
        rowView(pd, 1).findViewById(R.id.item_content).performClick();
        assertEquals(Arrays.asList(R.string.result_success), pressRestore(pd));
        assertEquals(Arrays.asList("Bob"), column(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(0, column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).size());
    }

    @Test
    public void contactPickerPausedWhileReadingKeepsTheCallersPick() throws Exception {
        File folder = folderBackup(mBackup, "20240101120000", false, "Alice", "Bob");
        // Background reads go to a paused executor, so the picker's read of the backup is still
        // pending when pause and resume run.
        PausedExecutorService reads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reads);
        ActivityController<PickRestoreContactActivity> controller = Robolectric.buildActivity(
                PickRestoreContactActivity.class, new Intent().putExtra("backupFileName", folder.getAbsolutePath())
                        .putExtra("choosed_select_contacts", new long[] {1})).setup();
        controller.pause().resume();
        // runAll executes every queued read, and idle then delivers their results to the picker.
        reads.runAll();
        idle();
        controller.get().findViewById(R.id.btn_return).performClick();
        assertArrayEquals(new long[] {1},
                shadowOf(controller.get()).getResultIntent().getLongArrayExtra("select_contacts"));
    }

    @Test
    public void stoppingARunningRestoreCancelsIt() throws Exception {
        // A zip with one contact; the restore is stopped before that contact is written, so the
        // contacts table must stay empty.
        File zip = zipBackup(new File(mBackup, "contacts.zip"), "Zed");
        AllRestoreActivity screen = Robolectric.buildActivity(AllRestoreActivity.class,
                new Intent().putExtra("filename", zip.getAbsolutePath())).setup().get();
        waitFor(enabled(screen));
        screen.findViewById(R.id.restore_bt_restore).performClick();
        // The progress dialog shows as soon as restore is pressed, and its negative button asks to
        // stop.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After the stop press the latest dialog is the confirmation, whose positive button
        // cancels the restore.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, mBinder.getState());
        // the cancel comes once the engine's thread waits at the pause, before its first contact
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scans every live thread for the engine's restore thread in WAITING, which is how
                // the test knows the pause has taken hold before it confirms.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread instanceof ZipRestoreEngine.RestoreThread && thread.getState() == Thread.State.WAITING) {
                        return true;
                    }
                }
                return false;
            }
        });
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The binder state back at 0 marks the end of the cancelled job; no result dialog may show
        // and no contact may be inserted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mBinder.getState() == 0;
            }
        });
        assertNull(resultDialog());
        assertEquals(0, column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME).size());
    }

    @Test
    public void appBackupFolderRestoresItsApks() throws Exception {
        // An App folder directly under the backup root, holding two apks, is listed as one row.
        File apps = new File(mBackup, "App");
        apps.mkdirs();
        JsonRestoreTest.makeApk("com.example.one", "One", new File(apps, "one.apk"));
        JsonRestoreTest.makeApk("com.example.two", "Two", new File(apps, "two.apk"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RestoreCheckBoxPreference row = waitForRows(main, 1).get(0);
        // That row's intent opens AppRestoreActivity rather than a data restore screen.
        assertEquals(AppRestoreActivity.class.getName(), row.getIntent().getComponent().getClassName());

        assertEquals(Arrays.asList(R.string.result_success, R.string.result_success), restoreFrom(row));
        // getPackageInfo throws NameNotFoundException for a missing package, so these calls assert
        // that each apk was installed.
        mContext.getPackageManager().getPackageInfo("com.example.one", 0);
        mContext.getPackageManager().getPackageInfo("com.example.two", 0);
    }

    @Test
    public void cardUnmountEmptiesTheListToTheBackupEntries() throws Exception {
        folderBackup(mBackup, "20240101120000", false, "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(main, 1);
        // After the card is marked unmounted and the broadcast is handled, the backup row is gone
        // and only the preference keyed backup_user_data is left.
        device.Device.setSdCardMounted(false);
        // Robolectric registers the manifest's receiver with its actions only, so no card Uri
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        idle();
        PreferenceScreen ps = main.getPreferenceScreen();
        assertEquals(1, ps.getPreferenceCount());
        assertEquals("backup_user_data", ps.getPreference(0).getKey());
    }

    /** Opens the row's restore screen, presses restore and returns the result rows' texts. */
    private List<Integer> restoreFrom(RestoreCheckBoxPreference row) throws Exception {
        // Class.forName turns the row intent's component into an activity class, so the same
        // screen the row would open is built with that intent's extras.
        Intent intent = row.getIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(enabled(screen));
        return pressRestore(screen);
    }

    private List<Integer> pressRestore(Activity screen) throws Exception {
        // Shown dialogs are cleared so resultDialog and the progress scan below see only this
        // restore's dialogs.
        ShadowDialog.reset();
        screen.findViewById(R.id.restore_bt_restore).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return resultDialog() != null;
            }
        });
        ProgressDialog progress = null;
        // Of the progress dialogs shown, the last with a positive max is kept, and it must have
        // reached that max by the time the result appears.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() > 0) {
                progress = (ProgressDialog) d;
            }
        }
        assertEquals(progress.getMax(), progress.getProgress());
        AlertDialog dialog = resultDialog();
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        List<Integer> results = new ArrayList<Integer>();
        // Each result row's text is matched against these four strings; a row matching none adds
        // nothing, so the returned list can be shorter than the dialog.
        int[] ids = {R.string.result_success, R.string.result_fail, R.string.result_no_content, R.string.part_success};
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = ((TextView) adapter.getView(i, null, list).findViewById(R.id.result)).getText().toString();
            for (int id : ids) {
                if (mContext.getString(id).equals(text)) {
                    results.add(id);
                }
            }
        }
        // Closing the result dialog ends the job; the binder state must be back at 0 afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, mBinder.getState());
        return results;
    }

    /** The shown result dialog: an AlertDialog with a list, not the progress dialog. */
    static AlertDialog resultDialog() {
        // ProgressDialog extends AlertDialog, so it is excluded by type, and the list view check
        // passes over alerts that show no list.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && ((AlertDialog) d).getListView() != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static View rowView(CheckedListActivity screen, int position) {
        // Builds a fresh view for the row from the screen's adapter, so clicks on it go through
        // the adapter's own listeners.
        return screen.getListAdapter().getView(position, null, screen.getListView());
    }

    /**
     * Readiness check used throughout: the screen's restore button turns enabled.
     */
    private static Callable<Boolean> enabled(final Activity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.restore_bt_restore).isEnabled();
            }
        };
    }

    /**
     * Waits until exactly count restore rows are on the preference screen, then reads them again;
     * preferences of other types are not counted.
     */
    static List<RestoreCheckBoxPreference> waitForRows(final MainActivity main, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(main.getPreferenceScreen()).size() == count;
            }
        });
        return rows(main.getPreferenceScreen());
    }

    static List<RestoreCheckBoxPreference> rows(PreferenceScreen ps) {
        List<RestoreCheckBoxPreference> rows = new ArrayList<RestoreCheckBoxPreference>();
        for (int i = 0; i < ps.getPreferenceCount(); i++) {
            if (ps.getPreference(i) instanceof RestoreCheckBoxPreference) {
                rows.add((RestoreCheckBoxPreference) ps.getPreference(i));
            }
        }
        return rows;
    }

    static void idle() {
        // Runs the tasks already posted to the main looper; tasks posted later by background
        // threads need another call, which is why waitFor loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until the condition holds (30 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper before checking, so results posted from background
        // threads are handled; after 30000 ms the assert fails with timed out, otherwise it sleeps
        // 20 ms and checks again.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
        }
    }

    /** A folder backup <backup>/Data/<name> with these contacts and, if asked, one call. */
    static File folderBackup(File backup, String name, boolean callLog, String... contacts) throws Exception {
        // Always writes Contact/contact.vcf, an empty file when no names are given, and adds
        // Calllog/calllog.xml with one call from 5561 only when callLog is true.
        File folder = new File(backup, "Data/" + name);
        new File(folder, "Contact").mkdirs();
        write(new File(folder, "Contact/contact.vcf"), vcard(contacts));
        if (callLog) {
            new File(folder, "Calllog").mkdirs();
            write(new File(folder, "Calllog/calllog.xml"), "<CallLog><record number=\"5561\" date=\"1700000000001\""
                    + " duration=\"60\" type=\"1\" new=\"1\"/></CallLog>");
        }
        return folder;
    }

    /** A zip backup with its backup.xml and these contacts. */
    static File zipBackup(File zip, String... contacts) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("backup.xml"));
        // The descriptor's contact attribute is the number of names, matching the cards written
        // below.
        out.write(("<backup date=\"20240102120000\" contact=\"" + contacts.length + "\"/>").getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("Contact/contact.vcf"));
        out.write(vcard(contacts).getBytes("UTF-8"));
        out.close();
        return zip;
    }

    static String vcard(String... names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Each card gets the name as both N and FN and the number 555 followed by its index,
            // so two names give 5550 and 5551.
            sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\nN:;" + names[i] + ";;;\r\nFN:" + names[i] + "\r\nTEL;CELL:555" + i
                    + "\r\nEND:VCARD\r\n");
        }
        return sb.toString();
    }

    static File write(File file, String text) throws Exception {
        // Delegates to JsonRestoreTest.write and returns the file so callers can keep it.
        JsonRestoreTest.write(file, text);
        return file;
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<String>();
        // Sorted by the column itself so lists compare regardless of insert order; a null cursor
        // gives an empty list.
        Cursor c = mContext.getContentResolver().query(uri, new String[] {column}, null, null, column);
        while (c != null && c.moveToNext()) {
            values.add(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        return values;
    }
}

/*
 * Drives the restore and backup screens through their item pickers under Robolectric and checks
 * that only the item left checked reaches the simulated device. Each test builds a backup or
 * installs apps on the fake device and opens a screen. pickAllBut then taps a row's arrow, checks
 * the intent the screen started for a result, builds that picker from it, unchecks one of two rows
 * and feeds the picker's result back through receiveResult. Pressing restore or backup then runs
 * the job until a result dialog shows, and the last test swaps the AsyncTask executor for a list
 * so the app picker's loads run only when the test chooses. Waiting, idling and the backup
 * fixtures come from RestoreScreensTest.
 */
package com.lenovo.BackupRestore;

import static com.lenovo.BackupRestore.RestoreScreensTest.idle;
import static com.lenovo.BackupRestore.RestoreScreensTest.resultDialog;
import static com.lenovo.BackupRestore.RestoreScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.BackupRestore.SelectMessage.SelectRestoreMsgs;
import com.lenovo.BackupRestore.modules.AppBackupComposer;
import com.lenovo.appfeatrue.AppFeatrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * J6, J12, J13: a row's arrow opens its picker, the user leaves one of two items checked, and the
 * backup or restore then holds only that item.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
    /**
     * The Robolectric application; setUp installs the fake device on it and binds the restore
     * service to it.
     */
    private Context mContext;
    /**
     * Backup root on the simulated card; folderBackup puts folder backups under its Data
     * subfolder.
     */
    private File mBackup;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Installs the fake device on the application before any path on the card is asked for
        // below.
        device.Device.install(mContext);
        mBackup = new File(device.Device.sdCard(), "backup");
        mBackup.mkdirs();
        // Registers a live RestoreService binder so the screens' bindService calls reach a real
        // service in this test.
        RestoreScreensTest.bindRestoreService(mContext);
        // AppFeatrue keeps what it read in static fields: a non-CMCC phone (BackupScreensTest does the same)
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
    }

    @Test
    public void restoresOnlyTheMessageLeftChecked() throws Exception {
        // A folder backup with one contact and no call log; an Sms folder holding two inbox
        // messages is added beside it.
        File folder = RestoreScreensTest.folderBackup(mBackup, "20240101120000", false, "Alice");
        new File(folder, "Sms").mkdirs();
        RestoreScreensTest.write(new File(folder, "Sms/sms.vmsg"), vmsg("5551", "one") + vmsg("5552", "two"));
        PersonalDataRestoreActivity pd = openRestore(folder);

        // Row 1 is the messages row; position 0 holds the message whose body is one, so unchecking
        // it should leave only two.
        pickAllBut(pd, 1, SelectRestoreMsgs.class, 1051, 0);
        restore(pd);
        // smsBodies sorts by body, so a one-element list means only the second message was
        // inserted.
        assertEquals(Arrays.asList("two"), smsBodies());
    }

    @Test
    public void restoresOnlyTheAppLeftChecked() throws Exception {
        File folder = RestoreScreensTest.folderBackup(mBackup, "20240101120000", false, "Alice");
        new File(folder, "App").mkdirs();
        JsonRestoreTest.makeApk("com.example.one", "One", new File(folder, "App/one.apk"));
        JsonRestoreTest.makeApk("com.example.two", "Two", new File(folder, "App/two.apk"));
        PersonalDataRestoreActivity pd = openRestore(folder);

        pickAllBut(pd, 1, PickRestoreAppActivity.class, 1052, 0); // rows sorted by label: One, Two
        restore(pd);
        // userApps lists the user packages on the device, so only the apk left checked may have
        // been installed.
        assertEquals(Arrays.asList("com.example.two"), userApps());
    }

    @Test
    public void backsUpOnlyTheAppLeftChecked() throws Exception {
        BackupScreensTest.installApp(mContext, "com.example.one");
        BackupScreensTest.installApp(mContext, "com.example.two");
        final AllBackupActivity screen = Robolectric.buildActivity(AllBackupActivity.class).setup().get();
        // The test treats an enabled backup button as the sign that the screen has finished
        // loading and its rows can be read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.backup_bt_backcup).isEnabled();
            }
        });

        pickAllBut(screen, 7, PickBackupAppActivity.class, 1052, 0); // the apps row; rows sorted by label
        // Clearing the shown dialogs first keeps resultDialog from matching a dialog left over
        // from an earlier step.
        ShadowDialog.reset();
        screen.findViewById(R.id.backup_bt_backcup).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return resultDialog() != null;
            }
        });
        // The test made no folder under backup/Data, so list()[0] is the backup just written, and
        // its App folder should hold a single apk.
        File data = new File(device.Device.sdCard(), "backup/Data");
        assertEquals(Arrays.asList("com.example.two.apk"),
                Arrays.asList(new File(data, data.list()[0] + "/App").list()));
    }

    @Test
    public void appPickerKeepsTheTappedAppThroughItsLoadsByName() throws Exception {
        BackupScreensTest.installApp(mContext, "com.example.b");
        BackupScreensTest.installApp(mContext, "com.example.c");
        // Every AsyncTask the picker starts lands in this list instead of running, so the test
        // decides when each load runs and can put taps, pauses and installs between them.
        final List<Runnable> loads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable load) {
                loads.add(load);
            }
        });
        ActivityController<PickBackupAppActivity> controller =
                Robolectric.buildActivity(PickBackupAppActivity.class, new Intent()).setup();
        PickBackupAppActivity picker = controller.get();
        loads.remove(0).run(); // the list shows: b, c
        // Idling delivers the load's result to the main thread so the rows exist before the tap.
        idle();
        // Tapping position 0 (b) leaves b as the only checked app, as the result asserted below
        // shows.
        picker.getListView().performItemClick(null, 0, 0);
        runLoads(loads); // a second load of the launch would drop the tap

        controller.pause();
        // Installed while paused, so the reload on resume puts a at position 0; a picker that kept
        // its pick by position would then report a instead of b.
        BackupScreensTest.installApp(mContext, "com.example.a"); // comes first in the reloaded list
        controller.resume();
        runLoads(loads);
        // The return button writes the checked package names into select_apps_name of the result
        // intent.
        picker.findViewById(R.id.btn_return).performClick();
        assertArrayEquals(new String[] {"com.example.b"},
                shadowOf(picker).getResultIntent().getStringArrayExtra("select_apps_name"));

        // paused before its list is read, the picker still checks the caller's app
        controller = Robolectric.buildActivity(PickBackupAppActivity.class,
                new Intent().putExtra("choosed_select_apps", new String[] {"com.example.c"})).setup();
        // Pause and resume run while the launch's load is still queued; runLoads then runs that
        // load and any queued by the resume, and c must still come back checked.
        controller.pause().resume();
        runLoads(loads);
        controller.get().findViewById(R.id.btn_return).performClick();
        assertArrayEquals(new String[] {"com.example.c"},
                shadowOf(controller.get()).getResultIntent().getStringArrayExtra("select_apps_name"));
    }

    /**
     * Runs queued loads in order, idling after each so its result reaches the main thread; a load
     * queued while another runs is also run, because the loop checks the list again.
     */
    private static void runLoads(List<Runnable> loads) {
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            idle();
        }
    }

    /**
     * Opens the personal-data restore screen on a backup folder, passed as the filename extra, and
     * returns once its restore button is enabled.
     */
    private static PersonalDataRestoreActivity openRestore(File folder) throws Exception {
        final PersonalDataRestoreActivity pd = Robolectric.buildActivity(PersonalDataRestoreActivity.class,
                new Intent().putExtra("filename", folder.getAbsolutePath())).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pd.findViewById(R.id.restore_bt_restore).isEnabled();
            }
        });
        return pd;
    }

    /**
     * Taps the arrow of the screen's row, opens the picker it asks for with the request code, waits
     * for its two rows, unchecks one and hands the picker's result back to the screen.
     */
    private static void pickAllBut(ListActivity screen, int row, Class<? extends ListActivity> pickerClass,
            int requestCode, int uncheck) throws Exception {
        // Builds the row's view from the adapter and clicks its arrow container; Robolectric
        // records the resulting start-for-result instead of launching the picker.
        screen.getListAdapter().getView(row, null, screen.getListView())
                .findViewById(R.id.right_arraw_container).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(pickerClass.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        // The picker is built from the very intent the screen sent, so it reads the extras the
        // screen put there.
        final ListActivity picker = Robolectric.buildActivity(pickerClass, request.intent).setup().get();
        // The picker fills its list in the background; a count of two means both items have been
        // read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picker.getListView().getAdapter() != null && picker.getListView().getAdapter().getCount() == 2;
            }
        });
        picker.getListView().performItemClick(null, uncheck, 0);
        picker.findViewById(R.id.btn_return).performClick();
        // Hands the picker's result back as if it had finished, so the screen's onActivityResult
        // takes the selection; idle then runs anything it posted.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Clears old dialogs, presses restore and returns once a result dialog with a list is showing.
     */
    private static void restore(Activity pd) throws Exception {
        ShadowDialog.reset();
        pd.findViewById(R.id.restore_bt_restore).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return resultDialog() != null;
            }
        });
    }

    /** One inbox SMS block of Sms/sms.vmsg (JOBS.md A.3.6). */
    private static String vmsg(String address, String body) {
        // The body goes into the quoted-printable Subject line as given; plain words such as one
        // and two contain no equals sign and so read the same once decoded.
        return "BEGIN:VMSG\r\nVERSION:1.1\r\nBEGIN:VCARD\r\nTEL:" + address + "\r\nEND:VCARD\r\nBEGIN:VBODY\r\n"
                + "X-BOX:INBOX\r\nX-READ:READ\r\nX-TYPE:SMS\r\nDate:2024/01/01 12:00:00.000\r\n"
                + "Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" + body + "\r\nEND:VBODY\r\nEND:VMSG\r\n";
    }

    private List<String> smsBodies() {
        List<String> bodies = new ArrayList<String>();
        // Sorted by body so the result does not depend on the order the restore inserted the
        // messages.
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"}, null,
                null, "body");
        while (c.moveToNext()) {
            bodies.add(c.getString(0));
        }
        c.close();
        return bodies;
    }

    private List<String> userApps() {
        List<String> names = new ArrayList<String>();
        // Package names of the user apps now on the device, as AppBackupComposer reports them.
        for (ApplicationInfo info : AppBackupComposer.getUserAppInfoList(mContext)) {
            names.add(info.packageName);
        }
        return names;
    }
}

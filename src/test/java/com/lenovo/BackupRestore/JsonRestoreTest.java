/*
 * Tests restoring line-oriented .bk backups into the device's contacts, SMS, call log, calendar
 * and package providers. Each backup starts with a header object of per-type counts, followed by
 * one JSON object per record. Calendar records point at .vcs files, and app records sit beside
 * APKs that aapt builds. A test sets the module list on the RestoreService binder, starts the
 * restore and waits on a latch that the binder's end callback counts down. The listener set up in
 * setUp can cancel or pause as a module starts, depending on flags the test sets. Afterwards, the
 * provider rows are read back sorted by the checked column.
 */
package com.lenovo.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.json.JsonRestoreEngine;
import com.lenovo.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J9: restoring a .bk backup through RestoreService and json.JsonRestoreEngine into the device's
 * providers and package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRestoreTest {
    /**
     * Module codes passed as the restore selection when every kind of record in the backup is to
     * be restored; the other tests pass subsets of these.
     */
    private static final ArrayList<Integer> ALL = new ArrayList<Integer>(Arrays.asList(1, 64, 512, 8, 16));

    private Context mContext;
    private ContentResolver mResolver;
    private File mDir;
    private RestoreService.RestoreBinder mBinder;
    /**
     * mResult, mResults and mDone are written by the listener's onRestoreEnd. start() replaces the
     * latch and clears mResult before each run, so a result never carries over from an earlier
     * restore.
     */
    private Constants.RestoreResultType mResult;
    private ArrayList<ResultDialog.ResultEntity> mResults;
    private CountDownLatch mDone;
    /**
     * Read by onComposerChanged each time a module starts; the tests set them before starting a
     * restore.
     */
    private boolean mCancelOnStart;
    private boolean mPauseOnStart;
    /**
     * Written by the restore callback's thread and polled by the test thread, so it is volatile to
     * make the write visible without a lock.
     */
    private volatile Thread mPausedThread;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
        // Backups and their .vcs and APK side files are all written under <card>/backup.
        mDir = new File(device.Device.sdCard(), "backup");
        mDir.mkdirs();
        // All restores in this class go through this one binder, so the listener below sees every
        // run.
        mBinder = RestoreScreensTest.bindRestoreService(mContext);
        mBinder.setOnRestoreChangedListner(new RestoreService.OnRestoreStatusListener() {
            public void onComposerChanged(int type, int max) {
                // Spins until the binder's state leaves 0, so a cancel or pause is issued only
                // once the binder reports the restore as running.
                while ((mCancelOnStart || mPauseOnStart) && mBinder.getState() == 0) {
                    Thread.yield();
                }
                if (mCancelOnStart) {
                    mBinder.cancelRestore();
                }
                if (mPauseOnStart) {
                    // Cleared first so only the first module to start pauses; later modules pass
                    // straight through.
                    mPauseOnStart = false;
                    mBinder.pauseRestore();
                    // Records the thread running the callback, which is the restore thread. The
                    // tests then watch it reach WAITING (parked at the pause) or BLOCKED (waiting
                    // for the engine's lock).
                    mPausedThread = Thread.currentThread();
                }
            }
            public void onProgressChanged(Composer composer, int pos) {
            }
            public void onProgressChanged(Iterpreter itpr, int pos) {
            }
            public void onRestoreEnd(Constants.RestoreResultType result, ArrayList<ResultDialog.ResultEntity> list) {
                mResult = result;
                mResults = list;
                // Releases await() on the test thread; mResult and mResults are set before this so
                // they are visible once the latch opens.
                mDone.countDown();
            }
            public void onRestoreErr(IOException e) {
            }
        });
    }

    @Test
    public void restoresEveryTypeAndSkipsDuplicates() throws Exception {
        insertContact("Alice");
        ContentValues sms = new ContentValues();
        // Gives the existing message the same id as the backup's message 102. The assertions below
        // expect "two" to be added anyway and "one" to be skipped as a duplicate, leaving bodies
        // "old" and "two".
        sms.put("_id", 102); // the row id of the second message in the backup
        sms.put("address", "5550");
        sms.put("body", "old");
        sms.put("date", "1000");
        sms.put("type", "1");
        mResolver.insert(Uri.parse("content://sms/"), sms);

        assertEquals(Constants.RestoreResultType.Success, restore(writeBackup("all"), ALL));

        // The backup's " alice" (leading space, lower case) is taken as the existing Alice, so
        // only Bob is added. For the same reason only Bob's phone 5552 appears, not Alice's 5551.
        assertEquals(Arrays.asList("Alice", "Bob"),
                column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(Arrays.asList("5552"), column(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals(Arrays.asList("old", "two"), column(Uri.parse("content://sms/"), "body"));
        assertEquals(Arrays.asList("5561", "5562"), column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(Arrays.asList("Meeting 1", "Meeting 2"),
                column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE));
        assertEquals("One", mContext.getPackageManager()
                .getApplicationLabel(mContext.getPackageManager().getApplicationInfo("com.example.one", 0)).toString());
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so this
        // line alone checks that the second app was installed.
        mContext.getPackageManager().getPackageInfo("com.example.two", 0);
    }

    /** A group that is not selected is skipped; the selected group after it is restored and reported once. */
    @Test
    public void restoresSelectedGroupAfterUnselectedOne() throws Exception {
        // Codes 1 and 512 leave out the group written between them. The checks show contacts and
        // call log restored and messages untouched, with one result entry per selected group.
        assertEquals(Constants.RestoreResultType.Success,
                restore(writeBackup("part"), new ArrayList<Integer>(Arrays.asList(1, 512))));
        assertEquals(2, column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME).size());
        assertEquals(0, column(Uri.parse("content://sms/"), "body").size());
        assertEquals(Arrays.asList("5561", "5562"), column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(2, mResults.size());
    }

    /** Cancel when the first module starts, and cancel while the thread builds its modules (as it reads the list). */
    @Test
    public void cancelledRestoreStops() throws Exception {
        mCancelOnStart = true;
        File bk = writeBackup("cancel");
        assertEquals(Constants.RestoreResultType.Cancel, restore(bk, ALL));
        // Turned off so the second run is cancelled only by the list's contains override, not by
        // the listener.
        mCancelOnStart = false;
        // The restore thread calls contains on this list while it builds its modules. The first
        // such call off the main looper waits for a running state and cancels, so the cancel lands
        // mid-build.
        assertEquals(Constants.RestoreResultType.Cancel, restore(bk, new ArrayList<Integer>(ALL) {
            private boolean mCancelled;

            @Override
            public boolean contains(Object o) {
                if (!mCancelled && Looper.myLooper() != Looper.getMainLooper()) {
                    mCancelled = true;
                    while (mBinder.getState() == 0) {
                        Thread.yield();
                    }
                    mBinder.cancelRestore();
                }
                return super.contains(o);
            }
        }));
        // Neither cancelled run may leave any contact, message or call log row behind.
        assertEquals(0, column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME).size());
        assertEquals(0, column(Uri.parse("content://sms/"), "body").size());
        assertEquals(0, column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).size());

        // a cancel while the thread waits at a pause restores nothing more
        mBinder.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(512)));
        mPauseOnStart = true;
        start(bk);
        // WAITING means the restore thread is parked inside the pause, so the cancel below reaches
        // it while it waits.
        while (mPausedThread == null || mPausedThread.getState() != Thread.State.WAITING) {
            Thread.yield();
        }
        mBinder.cancelRestore();
        assertEquals(Constants.RestoreResultType.Cancel, await());
        assertEquals(0, column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).size());
    }

    /** A resume made as the thread sees the pause (it waits for the engine's lock, held here) still lets it finish. */
    @Test
    public void resumeAsThePauseIsSeenFinishes() throws Exception {
        File bk = writeBackup("pause");
        mBinder.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(512)));
        // Reads the engine singleton's lock by reflection. Holding it makes the paused restore
        // thread block, and the resume is sent while it is BLOCKED on that lock.
        Object lock = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(JsonRestoreEngine.class, "sSelfInstance"), "mLock");
        mPauseOnStart = true;
        synchronized (lock) {
            start(bk);
            while (mPausedThread == null || mPausedThread.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // The resume is issued before the lock is released, i.e. before the thread can enter
            // its wait. The run must still end with Success and both call log rows.
            mBinder.continueRestore();
        }
        assertEquals(Constants.RestoreResultType.Success, await());
        assertEquals(Arrays.asList("5561", "5562"), column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
    }

    /** startRestore with a module list restores those modules, not the list set before. */
    @Test
    public void startWithModuleListRestoresThoseModules() throws Exception {
        JsonRestoreEngine engine = JsonRestoreEngine.getInstance(mContext, null);
        engine.setOnRestoreEndListner(new JsonRestoreEngine.OnJsonRestoreDoneListner() {
            public void onJsonFinishRestore(Constants.RestoreResultType type) {
                mResult = type;
                mDone.countDown();
            }
        });
        // This earlier list selects 64; startRestore's own list (512) must win. So call log rows
        // appear and no SMS rows do.
        engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(64)));
        mDone = new CountDownLatch(1);
        engine.startRestore(writeBackup("list").getAbsolutePath(), Arrays.asList(512));
        assertEquals(Constants.RestoreResultType.Success, await());
        assertEquals(Arrays.asList("5561", "5562"), column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(0, column(Uri.parse("content://sms/"), "body").size());
    }

    /** Not a backup; a backup with one line cut short before the next; one with a line that is no object. */
    @Test
    public void malformedFileFails() throws Exception {
        File bk = new File(mDir, "broken.bk");
        // Three bad inputs, each expected to give Fail: text that is no JSON header, a record cut
        // off mid-key before the next line, and a JSON array where a record object belongs.
        write(bk, "this is not a backup\n[1, 2]\n");
        assertEquals(Constants.RestoreResultType.Fail, restore(bk, ALL));
        write(bk, "{\"sms_size\":\"2\"}\n{\"backup_type\":\"type_message\",\"_id\":\"101\",\"addr\n"
                + "{\"backup_type\":\"type_message\",\"_id\":\"102\",\"address\":\"5552\",\"body\":\"two\",\"date\":\"2000\",\"type\":\"2\"}\n");
        assertEquals(Constants.RestoreResultType.Fail, restore(bk, ALL));
        write(bk, "{\"sms_size\":\"2\"}\n[1, 2]\n");
        assertEquals(Constants.RestoreResultType.Fail, restore(bk, ALL));
    }

    /**
     * Calendar entries with vCalendar 1.0 and RFC 5545 rules, restored on a phone in New York, keep
     * their interval, end, weekday positions and (for an all-day series) DURATION alone; adding an
     * event without attendees succeeds and replacing a missing one fails.
     */
    @Test
    public void restoresCalendarRules() throws Exception {
        // Each pair is the RRULE written into the .vcs and the rrule the calendar provider is
        // expected to hold after the restore.
        String[][] rules = {
                {"W2 MO TU #5", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TU;COUNT=5;WKST=MO"},
                {"W1 20240331T000000Z", "FREQ=WEEKLY;UNTIL=20240331T000000Z;WKST=MO"},
                {"MP1 1+ MO #0", "FREQ=MONTHLY;BYDAY=1MO;WKST=MO"},
                {"MD1 #0", "FREQ=MONTHLY;BYMONTHDAY=1;WKST=MO"},
                {"FREQ=MONTHLY;INTERVAL=2;BYDAY=2MO", "FREQ=MONTHLY;INTERVAL=2;BYDAY=2MO;WKST=MO"},
                {"FREQ=MONTHLY;BYDAY=MO;BYSETPOS=2", "FREQ=MONTHLY;BYDAY=2MO;WKST=MO"},
                {"FREQ=DAILY;UNTIL=20240110", "FREQ=DAILY;UNTIL=20240110T000000Z;WKST=MO"},
                {"FREQ=DAILY;UNTIL=20240310T023000Z", "FREQ=DAILY;UNTIL=20240310T023000Z;WKST=MO"},
                {"FREQ=WEEKLY;BYDAY=MO\r\nx-ALLDAY:1", "FREQ=WEEKLY;BYDAY=MO;WKST=MO"}};
        File bk = new File(mDir, "rules.bk");
        StringBuilder sb = new StringBuilder("{\"calendar_size\":\"" + rules.length + "\",\"backup_time\":\"20240101120000\"}\n");
        ArrayList<String> expected = new ArrayList<String>();
        for (int i = 0; i < rules.length; i++) {
            File vcs = new File(mDir, "rule" + i + ".vcs");
            // Rules 0 to 7 are timed events from 10:00 to 11:00 UTC; rule 8 is midnight to
            // midnight. Every event after the first also carries a DALARM.
            write(vcs, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:r" + i
                    + "\r\nDTSTART:20240101T" + (i < 8 ? "100000Z\r\nDTEND:20240101T110000Z" : "000000Z\r\nDTEND:20240102T000000Z")
                    + "\r\nRRULE:" + rules[i][0] + (i > 0 ? "\r\nDALARM:20240101T095000Z" : "")
                    + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
            sb.append("{\"backup_type\":\"type_calendar\",\"filePath\":\"" + vcs.getAbsolutePath() + "\"}\n");
            // Expected row, as "title rrule dtend duration". For i = 0 this gives "r0
            // FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TU;COUNT=5;WKST=MO null P3600S". Single-digit titles
            // keep this order equal to the query's sort by title.
            expected.add("r" + i + " " + rules[i][1] + (i < 8 ? " null P3600S" : " null P2D"));
        }
        write(bk, sb.toString());
        TimeZone zone = TimeZone.getDefault();
        // Restores as a phone in New York; the finally block puts the old default zone back so
        // later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(Constants.RestoreResultType.Success,
                    restore(bk, new ArrayList<Integer>(Arrays.asList(8))));
        } finally {
            TimeZone.setDefault(zone);
        }
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(CalendarContract.Events.CONTENT_URI,
                new String[] {"title", "rrule", "dtend", "duration"}, null, null, "title");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        c.close();
        assertEquals(expected, rows);

        CalendarManager manager = new CalendarManager();
        CalendarItem item = new CalendarItem();
        item.setTitle("Lunch");
        // An item with only a title and no attendees can be added.
        assertTrue(manager.addItem(item, mResolver));
        item.setKey("999");
        // No event has key 999, so replacing it must report false.
        assertFalse(manager.modifyItem(item, mResolver));
    }

    /**
     * Sets the module selection and then starts the restore, so the run uses this list.
     */
    private Constants.RestoreResultType restore(File bk, ArrayList<Integer> modules) throws InterruptedException {
        mBinder.setRestoreModelList(modules);
        start(bk);
        return await();
    }

    /** Starts through RestoreService, with the module list set beforehand. */
    private void start(File bk) {
        mDone = new CountDownLatch(1);
        mResult = null;
        assertTrue(mBinder.startRestore(bk.getAbsolutePath()));
    }

    /**
     * Waits in 20 ms slices and idles the main looper between them so posts to the main thread can
     * run. After 30 seconds it returns whatever mResult holds, possibly null, so the assertion
     * fails instead of the test hanging.
     */
    private Constants.RestoreResultType await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!mDone.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    /** Two records of each type: contacts, messages, call log, calendar, apps; the first contact and SMS duplicate. */
    private File writeBackup(String name) throws Exception {
        File bk = new File(mDir, name + ".bk");
        File apps = new File(mDir, name);
        apps.mkdirs();
        // The header gives a count of 2 for each of the five record types, matching the records
        // appended below.
        StringBuilder sb = new StringBuilder("{\"contact_size\":\"2\",\"sms_size\":\"2\",\"calllog_size\":\"2\","
                + "\"calendar_size\":\"2\",\"app_size\":\"2\",\"backup_time\":\"20240101120000\"}\n");
        sb.append("{\"backup_type\":\"type_contact\",\"id\":\"1\",\"displayName\":\" alice\",\"phones\":[{\"number\":\"5551\",\"type\":\"2\"}]}\n");
        sb.append("{\"backup_type\":\"type_contact\",\"id\":\"2\",\"displayName\":\"Bob\",\"phones\":[{\"number\":\"5552\",\"type\":\"2\"}],"
                + "\"emails\":[{\"address\":\"bob@example.org\",\"type\":\"1\"}],\"addresses\":[{\"address\":\"1 Main St\",\"type\":\"1\"}]}\n");
        sb.append("{\"backup_type\":\"type_message\",\"_id\":\"101\",\"address\":\"5551\",\"body\":\"one\",\"date\":\"1000\",\"type\":\"1\",\"read\":\"1\"}\n");
        sb.append("{\"backup_type\":\"type_message\",\"_id\":\"102\",\"address\":\"5552\",\"body\":\"two\",\"date\":\"2000\",\"type\":\"2\"}\n");
        for (int i = 1; i <= 2; i++) {
            // Call i gets date "170000000000" + i and number "556" + i. For example, i = 1 gives
            // 1700000000001 and "5561".
            sb.append("{\"backup_type\":\"type_calllog\",\"date\":\"170000000000" + i + "\",\"number\":\"556" + i
                    + "\",\"duration\":\"60\",\"new\":\"1\",\"name\":\"Caller\",\"type\":\"1\",\"numbertype\":\"2\"}\n");
        }
        for (int i = 1; i <= 2; i++) {
            File vcs = new File(mDir, name + i + ".vcs");
            write(vcs, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY;CHARSET=UTF-8:Meeting " + i
                    + "\r\nDTSTART:2024010" + i + "T100000Z\r\nDTEND:2024010" + i + "T110000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
            sb.append("{\"backup_type\":\"type_calendar\",\"filePath\":\"" + vcs.getAbsolutePath() + "\"}\n");
        }
        String[][] pkgs = {{"com.example.one", "One"}, {"com.example.two", "Two"}};
        for (String[] pkg : pkgs) {
            // APKs go into a folder named after the backup, next to the .bk file.
            makeApk(pkg[0], pkg[1], new File(apps, pkg[0] + ".apk"));
            sb.append("{\"backup_type\":\"type_app\",\"name\":\"" + pkg[0] + "\",\"source dir\":\"/data/app/" + pkg[0]
                    + ".apk\",\"data_dir\":\"/data/data/" + pkg[0] + "\",\"label\":\"" + pkg[1] + "\",\"is_in_sdcard\":\"0\"}\n");
        }
        write(bk, sb.toString());
        return bk;
    }

    /**
     * Builds a minimal APK holding only a manifest with the package name and label. It needs aapt
     * on the PATH and framework-res.apk at the path shown. The exit code must be 0, and the
     * temporary manifest and its folder are deleted afterwards.
     */
    public static void makeApk(String pkg, String label, File apk) throws Exception {
        File manifest = new File(apk.getParentFile(), pkg + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\"><application android:label=\"" + label + "\"/></manifest>");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        manifest.delete();
        manifest.getParentFile().delete();
    }

    public static void write(File file, String text) throws IOException {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private void insertContact(String name) {
        // The new raw contact's id is the last segment of the returned Uri; the name row is linked
        // to it through RAW_CONTACT_ID.
        Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Returns one column's values sorted by that column, so assertions can compare fixed lists. A
     * null cursor yields an empty list.
     */
    private ArrayList<String> column(Uri uri, String column) {
        ArrayList<String> values = new ArrayList<String>();
        Cursor c = mResolver.query(uri, new String[] {column}, null, null, column);
        while (c != null && c.moveToNext()) {
            values.add(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        return values;
    }
}

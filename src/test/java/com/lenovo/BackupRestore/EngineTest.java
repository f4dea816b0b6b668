/*
 * Round-trips data through the backup and restore engines: each test seeds content providers, card
 * files or installed packages, runs a backup, empties the sources, restores from the new folder
 * and compares provider columns or file contents. startBackup and restore reset the shared result
 * fields and create a fresh latch, register a done listener that stores the final result in mEnd
 * and releases the latch, and start the engine. await then pumps the main looper until the latch
 * is released. The reporter collects per-module end results keyed by module type, per-item restore
 * results and error messages, and can cancel both engines as a composer starts.
 */
package com.lenovo.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.lenovo.BackupRestore.BackupEngine.BackupResultType;
import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.modules.ContactBackupComposer;
import com.lenovo.BackupRestore.modules.NoteBookBackupComposer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J2, J3, J8, J14: BackupEngine writes a timestamped folder backup and RestoreEngine brings it back
 * into emptied providers, module group by module group.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Note and note-type tables of the notepad provider that the notebook module backs up and
     * restores.
     */
    static final Uri NOTES = Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes");
    static final Uri TYPES = Uri.parse("content://com.lenovo.notepad.provider.NotePad/type_note");

    Context mContext;
    ContentResolver mResolver;
    /**
     * Last end result per module type from onEnd; cleared at the start of every backup or restore
     * run, so assertions see only the latest run.
     */
    final Map<Integer, BackupResultType> mResults = new ConcurrentHashMap<Integer, BackupResultType>();
    /**
     * One entry per finished item, in the order reported; cleared only by restore, and appended
     * under the reporter's lock.
     */
    final List<Boolean> mOneResults = new ArrayList<Boolean>();
    /**
     * Messages of reported IOExceptions; never cleared within a test, so it holds every error from
     * all of that test's runs.
     */
    final List<String> mErrors = new ArrayList<String>();
    /**
     * Final result of the latest run, set by the done listener just before it releases the latch.
     */
    volatile RestoreResultType mEnd;
    /**
     * When set, the first composer to start cancels whichever engine is running.
     */
    volatile boolean mCancelOnStart;
    /**
     * Replaced by each run helper before the engine starts; the done listeners count down
     * whichever latch the field holds when they are called.
     */
    CountDownLatch mDone;

    final ProgressReporter mReporter = new ProgressReporter() {
        public void onStart(Iterpreter iter) {
        }
        public void onErr(IOException e) {
            mErrors.add(e.getMessage());
        }
        public void onEnd(Iterpreter iter, BackupResultType result) {
        }
        public void onOneFinished(Iterpreter iter, boolean success) {
        }
        public void onStart(Composer composer) {
            // Cancels both engines because the same reporter serves backup and restore runs and
            // the callback does not say which one is running.
            if (mCancelOnStart) {
                BackupEngine.getInstance(mContext, this).cancel();
                RestoreEngine.getInstance(mContext, this).cancel();
            }
        }
        public void onEnd(Composer composer, BackupResultType result) {
            // Keyed by the composer's module type, which can differ from the selected module
            // numbers: selecting 1 and 64 yields entries under 1, 2 and 4.
            mResults.put(composer.getModuleType(), result);
        }
        public synchronized void onOneFinished(Composer composer, boolean success) {
            mOneResults.add(success);
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
    }

    /** Contacts and SMS come back; a restore hands the picked contact and SMS positions to the composers. */
    @Test
    public void contactsAndMessagesComeBack() throws Exception {
        // Two raw contacts, each with a name row and a phone row of type 2, plus one SMS per
        // contact; SMS i gets date 1000*(i+1) and type i+1, so types 1 and 2.
        String[] names = {"Ann", "Ben"};
        for (int i = 0; i < 2; i++) {
            Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
            long id = Long.parseLong(raw.getLastPathSegment());
            ContentValues name = new ContentValues();
            name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, names[i]);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, name);
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555" + i);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, phone);
            ContentValues sms = new ContentValues();
            sms.put("address", "555" + i);
            sms.put("body", "message " + i);
            sms.put("date", 1000 * (i + 1));
            sms.put("type", i + 1);
            sms.put("read", 1);
            mResolver.insert(Uri.parse("content://sms/"), sms);
        }
        BackupEngine engine = BackupEngine.getInstance(mContext, mReporter);
        // Presets the module list and the item params for module 1 on the engine; backup is then
        // given null so it keeps them.
        engine.setBackupModelList(new ArrayList<Integer>(Arrays.asList(1, 64)));
        engine.setBackupItemParam(1, new ArrayList<String>(Arrays.asList("phone")));
        // The cast makes the varargs array itself null rather than an array holding one null.
        File folder = backup((Integer[]) null);
        assertEquals(BackupResultType.Success, mResults.get(1));
        assertEquals(BackupResultType.Success, mResults.get(2));
        // With this data the entry under type 4 ends EmptyData while 1 and 2 succeed.
        assertEquals(BackupResultType.EmptyData, mResults.get(4));
        mResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        mResolver.delete(Uri.parse("content://sms/"), null, null);

        // A full restore of the same two modules brings back both contacts and both messages, in
        // insertion order since column sorts by _id.
        assertEquals(RestoreResultType.Success, restore(folder, null, 1, 64));
        assertEquals(Arrays.asList("Ann", "Ben"), column(ContactsContract.Contacts.CONTENT_URI, "display_name"));
        assertEquals(Arrays.asList("message 0", "message 1"), column(Uri.parse("content://sms/"), "body"));
        assertEquals(Arrays.asList("1", "2"), column(Uri.parse("content://sms/"), "type"));

        mResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        mResolver.delete(Uri.parse("content://sms/"), null, null);
        RestoreEngine restore = RestoreEngine.getInstance(mContext, mReporter);
        restore.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(1, 64)));
        // Selective restore: item param "1" for module 1 and SMS position "0" pick the second
        // contact and the first message; restore is then called without modules so this selection
        // stays in force.
        restore.setRestoreItemParam(1, new ArrayList<String>(Arrays.asList("1")));
        restore.setRestoreItemMsgs(new ArrayList<String>(Arrays.asList("0")), null);
        restore.setRestoreMsgList(new ArrayList<Integer>(Arrays.asList(0)));
        assertEquals(RestoreResultType.Success, restore(folder, null));
        assertEquals(Arrays.asList("Ben"), column(ContactsContract.Contacts.CONTENT_URI, "display_name"));
        assertEquals(Arrays.asList("message 0"), column(Uri.parse("content://sms/"), "body"));
    }

    @Test
    public void calendarAndCallLogComeBack() throws Exception {
        // Two events one day apart: event 1 has a fixed DTEND, while event 2 recurs and has a PT1H
        // duration instead; each gets a reminder of 10*i minutes and a call-log entry lasting 60*i
        // seconds.
        for (int i = 1; i <= 2; i++) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, 1);
            event.put(CalendarContract.Events.TITLE, "Meeting " + i);
            event.put(CalendarContract.Events.DTSTART, 1704103200000L + i * 86400000L);
            if (i == 1) {
                event.put(CalendarContract.Events.DTEND, 1704106800000L + i * 86400000L);
            } else {
                event.put(CalendarContract.Events.DURATION, "PT1H");
                event.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=3");
            }
            event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            Uri uri = mResolver.insert(CalendarContract.Events.CONTENT_URI, event);
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, uri.getLastPathSegment());
            reminder.put(CalendarContract.Reminders.MINUTES, 10 * i);
            reminder.put(CalendarContract.Reminders.METHOD, 1);
            mResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "555" + i);
            call.put(CallLog.Calls.DATE, 1700000000000L + i);
            call.put(CallLog.Calls.DURATION, 60 * i);
            call.put(CallLog.Calls.TYPE, i);
            call.put(CallLog.Calls.CACHED_NAME, "Caller " + i);
            mResolver.insert(CallLog.Calls.CONTENT_URI, call);
        }

        File folder = backup(8, 512);
        // The backup folder is named by exactly 14 digits.
        assertTrue(folder.getName().matches("\\d{14}"));
        assertEquals(BackupResultType.Success, mResults.get(8));
        assertEquals(BackupResultType.Success, mResults.get(512));
        mResolver.delete(CalendarContract.Events.CONTENT_URI, null, null);
        mResolver.delete(CallLog.Calls.CONTENT_URI, null, null);

        assertEquals(RestoreResultType.Success, restore(folder, null, 8, 512));
        // The restore reports under module type 8 as well, through the same onEnd callback.
        assertEquals(BackupResultType.Success, mResults.get(8));
        assertEquals(Arrays.asList("Meeting 1", "Meeting 2"), column(CalendarContract.Events.CONTENT_URI, "title"));
        assertEquals(Arrays.asList(String.valueOf(1704103200000L + 86400000L), String.valueOf(1704103200000L + 2 * 86400000L)),
                column(CalendarContract.Events.CONTENT_URI, "dtstart"));
        // Rule and duration come back in another form than inserted: WKST=MO is appended and PT1H
        // is written as P3600S; event 1, which had neither, keeps nulls.
        assertEquals(Arrays.asList(null, "FREQ=DAILY;COUNT=3;WKST=MO"), column(CalendarContract.Events.CONTENT_URI, "rrule"));
        assertEquals(Arrays.asList(null, "P3600S"), column(CalendarContract.Events.CONTENT_URI, "duration"));
        assertEquals(Arrays.asList("10", "20"), column(CalendarContract.Reminders.CONTENT_URI, "minutes"));
        assertEquals(Arrays.asList("5551", "5552"), column(CallLog.Calls.CONTENT_URI, "number"));
        assertEquals(Arrays.asList("Caller 1", "Caller 2"), column(CallLog.Calls.CONTENT_URI, "name"));
        assertEquals(Arrays.asList("60", "120"), column(CallLog.Calls.CONTENT_URI, "duration"));
    }

    @Test
    public void picturesAndMusicComeBack() throws Exception {
        File dcim = new File(device.Device.internalCard(), "DCIM");
        File songs = new File(device.Device.internalCard(), "Songs");
        for (int i = 1; i <= 2; i++) {
            // Each media row points at a file written on the internal card, so the restored files
            // can be compared with the text written here.
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(dcim, "p" + i + ".jpg"), "picture " + i);
            addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(songs, "s" + i + ".mp3"), "song " + i);
        }
        File folder = backup(32, 128);
        assertEquals(BackupResultType.Success, mResults.get(32));
        assertEquals(BackupResultType.Success, mResults.get(128));
        mResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        mResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);

        assertEquals(RestoreResultType.Success, restore(folder, null, 32, 128));
        // Pictures come back into the restore path and folder named by string resources on the
        // internal card; music comes back into the public Music directory.
        File pictures = new File(new File(device.Device.internalCard(), mContext.getString(R.string.picture_restore_path)),
                mContext.getString(R.string.picture_folder));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        for (int i = 1; i <= 2; i++) {
            assertEquals("picture " + i, read(new File(pictures, "p" + i + ".jpg")));
            assertEquals("song " + i, read(new File(music, "s" + i + ".mp3")));
            // Every restored file must also have been handed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(pictures, "p" + i + ".jpg").getAbsolutePath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(music, "s" + i + ".mp3").getAbsolutePath()));
        }
    }

    @Test
    public void notebookComesBack() throws Exception {
        // Image file for the notebook that the backup must carry and the restore must put back at
        // the same path.
        File img = new File(device.Device.internalCard(), ".lenovonotepad/img/n.png");
        write(img, "image");
        for (int i = 1; i <= 2; i++) {
            ContentValues note = new ContentValues();
            note.put("title", "Note " + i);
            // The <, > and & characters check that they survive the round trip through the
            // notebook output, a notebook.xml file.
            note.put("note", "text <" + i + "> & more");
            note.put("created", 1000 * i);
            note.put("modified", 2000 * i);
            note.put("notetype_id", 1);
            mResolver.insert(NOTES, note);
        }
        ContentValues type = new ContentValues();
        type.put("notetype", "Work");
        type.put("notetype_num", 2);
        mResolver.insert(TYPES, type);

        File folder = backup(256);
        assertEquals(BackupResultType.Success, mResults.get(256));
        mResolver.delete(NOTES, null, null);
        mResolver.delete(TYPES, null, null);
        img.delete();

        assertEquals(RestoreResultType.Success, restore(folder, null, 256));
        assertEquals(Arrays.asList("Note 1", "Note 2"), column(NOTES, "title"));
        assertEquals(Arrays.asList("text <1> & more", "text <2> & more"), column(NOTES, "note"));
        assertEquals(Arrays.asList("Work"), column(TYPES, "notetype"));
        assertEquals("image", read(img));

        // A picture that can't be unpacked (a file stands where its folder goes) makes the notebook a part success.
        img.delete();
        // A plain file now stands where the img folder goes, so writing the picture fails; the
        // run's overall result is not checked, only the module's PartSuccess.
        img.getParentFile().delete();
        write(img.getParentFile(), "not a folder");
        restore(folder, null, 256);
        assertEquals(BackupResultType.PartSuccess, mResults.get(256));
    }

    /** Apps are backed up as App/<package>.apk (not this app) and reinstalled, one result per app. */
    @Test
    public void appsComeBack() throws Exception {
        String[] pkgs = {"com.example.one", "com.example.two"};
        // Built APKs are kept in a cache folder and registered with the shadow package manager,
        // with sourceDir pointing at each file.
        File store = new File(mContext.getCacheDir(), "installed");
        store.mkdirs();
        for (String pkg : pkgs) {
            File apk = new File(store, pkg + ".apk");
            JsonRestoreTest.makeApk(pkg, pkg, apk);
            PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            info.applicationInfo.sourceDir = apk.getPath();
            shadowOf(mContext.getPackageManager()).installPackage(info);
        }
        File folder = backup(16);
        assertEquals(BackupResultType.Success, mResults.get(16));
        File apps = new File(folder, "App");
        // apps.list() order is unspecified, hence the sort before comparing.
        assertEquals(Arrays.asList("com.example.one.apk", "com.example.two.apk"), Arrays.asList(sorted(apps.list())));
        for (String pkg : pkgs) {
            // With the packages removed, the later getPackageInfo calls throw unless the restore
            // reinstalled them, so that loop is itself an assertion.
            shadowOf(mContext.getPackageManager()).removePackage(pkg);
        }

        // Picked APKs are listed in reverse order; both must install, each reporting true.
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(
                new File(apps, "com.example.two.apk").getPath(), new File(apps, "com.example.one.apk").getPath()));
        assertEquals(RestoreResultType.Success, restore(folder, picked, 16));
        assertEquals(Arrays.asList(true, true), mOneResults);
        for (String pkg : pkgs) {
            mContext.getPackageManager().getPackageInfo(pkg, 0);
        }
    }

    /** A module with nothing to back up ends EmptyData and leaves no module folder. */
    @Test
    public void emptyModuleEndsEmptyData() throws Exception {
        // Nothing was seeded, so every module reports EmptyData, yet the run as a whole still ends
        // Success as backup() asserts.
        File folder = backup(1, 64, 8, 512);
        for (int type : new int[] { 1, 2, 4, 8, 512 }) {
            assertEquals(BackupResultType.EmptyData, mResults.get(type));
        }
        assertFalse(new File(folder, "Calendar").exists());
    }

    /** Output files that cannot be written: contacts, whose every entity fails, end Fail; the notebook's write error is reported. */
    @Test
    public void unwritableOutputIsFailOrReported() throws Exception {
        // One raw contact with no data rows and one note, so both composers have something to
        // write.
        mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues note = new ContentValues();
        note.put("title", "Note");
        mResolver.insert(NOTES, note);
        File folder = new File(mContext.getCacheDir(), "blocked");
        // Directories are created at the exact output file paths, so opening them as files fails.
        new File(folder, "Contact/contact.vcf").mkdirs();
        new File(folder, "Notebook/notebook.xml").mkdirs();
        // Drives each composer by hand: reporter, params and parent folder before init, then
        // onStart, entities until isAfterLast, then onEnd.
        for (Composer composer : new Composer[] {new ContactBackupComposer(mContext), new NoteBookBackupComposer(mContext)}) {
            composer.setReporter(mReporter);
            composer.setParams(new ArrayList<String>(Arrays.asList("phone")));
            composer.setParentFolderPath(folder.getPath());
            composer.init();
            composer.onStart();
            while (!composer.isAfterLast()) {
                composer.composeOneEntity();
            }
            composer.onEnd();
        }
        // Contacts report Fail through onEnd; the notebook's failure is checked through an error
        // naming notebook.xml, with the error list as the failure message.
        assertEquals(BackupResultType.Fail, mResults.get(1));
        assertTrue(mErrors.toString(), mErrors.toString().contains("notebook.xml"));
    }

    /** Cancel stops both engines with Cancel: the backup leaves no folder, the restore writes nothing. */
    @Test
    public void cancelStopsEngines() throws Exception {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5551");
        mResolver.insert(CallLog.Calls.CONTENT_URI, call);
        mCancelOnStart = true;
        // startBackup rather than backup, since backup asserts Success; cancelling at the first
        // composer must end Cancel and remove the new folder.
        BackupEngine engine = startBackup(512);
        assertEquals(RestoreResultType.Cancel, mEnd);
        assertFalse(new File(engine.getBackupFolderPath()).exists());

        mCancelOnStart = false;
        // A normal backup is needed first, so cancelling is switched off, then back on just for
        // the restore.
        File folder = backup(512);
        mResolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        mCancelOnStart = true;
        assertEquals(RestoreResultType.Cancel, restore(folder, null, 512));
        // No call-log row may appear after the cancelled restore.
        assertEquals(0, column(CallLog.Calls.CONTENT_URI, "number").size());
    }

    /** With modules null, the module list and params set on the engine beforehand are used. */
    File backup(Integer... modules) throws InterruptedException {
        BackupEngine engine = startBackup(modules);
        // Fails the test unless the whole run ended Success.
        assertEquals(RestoreResultType.Success, mEnd);
        return new File(engine.getBackupFolderPath());
    }

    /** As the backup screens drive the engine; returns once it has finished. */
    BackupEngine startBackup(Integer... modules) throws InterruptedException {
        // Reset before starting so the results and the latch belong to this run only.
        mResults.clear();
        mDone = new CountDownLatch(1);
        BackupEngine engine = BackupEngine.getInstance(mContext, mReporter);
        engine.setOnBackupDoneListner(new BackupEngine.OnBackupDoneListner() {
            public void onFinishBackup(RestoreResultType result) {
                mEnd = result;
                mDone.countDown();
            }
        });
        // Null leaves the module list already set on the engine in place.
        if (modules != null) {
            engine.setBackupModelList(new ArrayList<Integer>(Arrays.asList(modules)));
        }
        // The engine must accept the request before the wait begins.
        assertTrue(engine.startBackup());
        await();
        return engine;
    }

    /** As RestoreService drives the engine for a path that is neither .bk nor .zip; with no modules, the selection set beforehand is used. */
    RestoreResultType restore(File folder, ArrayList<String> apps, Integer... modules) throws InterruptedException {
        mResults.clear();
        mOneResults.clear();
        mDone = new CountDownLatch(1);
        RestoreEngine engine = RestoreEngine.getInstance(mContext, mReporter);
        // App picks for module 16 are set only with an explicit module list; a call without
        // modules keeps every earlier selection, apps included.
        if (modules.length > 0) {
            engine.setRestoreModelList(new ArrayList<Integer>(Arrays.asList(modules)));
            engine.setRestoreItemParam(16, apps);
        }
        engine.setOnRestoreEndListner(new RestoreEngine.OnRestoreDoneListner() {
            public void onFinishRestore(RestoreResultType result) {
                mEnd = result;
                mDone.countDown();
            }
        });
        engine.startRestore(folder.getAbsolutePath());
        await();
        return mEnd;
    }

    void await() throws InterruptedException {
        // Polls the latch in 20 ms slices and idles the main looper between them, so work posted
        // to the main thread can run; after 60 seconds it returns normally without failing by
        // itself.
        long end = System.currentTimeMillis() + 60000;
        while (!mDone.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<String>();
        // Rows are sorted by _id, so the lists compare in insertion order.
        Cursor c = mResolver.query(uri, new String[] {name}, null, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    void addMedia(Uri table, File file, String content) throws IOException {
        write(file, content);
        ContentValues values = new ContentValues();
        // Only the DATA path column is set on the new row.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        mResolver.insert(table, values);
    }

    static String[] sorted(String[] names) {
        // Sorts in place and returns the same array.
        Arrays.sort(names);
        return names;
    }

    static void write(File file, String text) throws IOException {
        // Parent folders are created first, so tests can write to paths whose folders don't exist
        // yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}

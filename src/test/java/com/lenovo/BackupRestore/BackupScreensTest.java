/*
 * Drives the backup screens under Robolectric as a user would, by clicking buttons, rows and
 * arrows, and checks the files each backup leaves. Each test first puts data into the content
 * providers and the package manager. The test then presses backup and waits for the result dialog,
 * and reads the one new folder under the chosen storage's backup/Data. Work runs on background
 * threads and delayed main-looper tasks, so every check goes through waitFor, which advances the
 * looper and sleeps in turn. Picker results are handed back by hand, and holding a provider's
 * database in a transaction stalls a screen mid-load at a known point.
 */
package com.lenovo.BackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.BackupRestore.SelectMessage.FolderViewList;
import com.lenovo.appfeatrue.AppFeatrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * J2, J3, J4, J5, J7: the backup screens as a user drives them, with BackupEngine writing to the
 * device's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {
    /**
     * The Robolectric application; every add helper writes through mResolver, which is taken from
     * it.
     */
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Called before any data is added or any storage path is read.
        device.Device.install(mContext);
        mResolver = mContext.getContentResolver();
        // AppFeatrue keeps what it read in static fields; each test starts as a non-CMCC phone.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
    }

    @After
    public void tearDown() {
        // The CMCC test switches AppFeatrue on, so the flag is put back for the tests that run
        // after it.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
    }

    @Test
    public void backsUpEveryModuleIntoATimestampedFolder() throws Exception {
        addContact("Alice");
        addContact("Bob");
        addSms(1, "InboxHi");
        addSms(2, "SentHi");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/b.jpg");
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/a.mp3");
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/b.mp3");
        addEvent("Dentist");
        addEvent("Concert");
        addNote("groceries");
        addNote("ideas");
        addCall("5550101");
        addCall("5550102");
        installApp(mContext, "com.example.one");
        installApp(mContext, "com.example.two");

        // Two items of each of the seven data kinds plus two apps, all backed up from the default
        // storage.
        AllBackupActivity activity = open(AllBackupActivity.class);
        File folder = backup(activity, new File(device.Device.sdCard(), "backup/Data"));

        // A backup lands in a folder named by exactly 14 digits.
        assertTrue(folder.getName().matches("\\d{14}"));
        String vcf = read(new File(folder, "Contact/contact.vcf"));
        assertTrue(vcf.contains("Alice") && vcf.contains("Bob"));
        String vmsg = read(new File(folder, "Sms/sms.vmsg"));
        assertTrue(vmsg.contains(qp("InboxHi")) && vmsg.contains(qp("SentHi")));
        // Both picture files were copied; the same holds for the two music files below.
        assertEquals(2, new File(folder, "Picture").list().length);
        assertEquals(2, new File(folder, "Music").list().length);
        String vcs = read(new File(folder, "Calendar/calendar.vcs"));
        assertTrue(vcs.contains("Dentist") && vcs.contains("Concert"));
        String notes = read(new File(folder, "Notebook/notebook.xml"));
        assertTrue(notes.contains("groceries") && notes.contains("ideas"));
        String calls = read(new File(folder, "Calllog/calllog.xml"));
        assertTrue(calls.contains("5550101") && calls.contains("5550102"));
        assertTrue(new File(folder, "App/com.example.one.apk").isFile());
        assertTrue(new File(folder, "App/com.example.two.apk").isFile());
        // OK on the result dialog closes the screen, so the main list rescans and shows it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickersSelectOneContactAndTheInboxSms() throws Exception {
        addContact("Alice");
        addContact("Bob");
        addSms(1, "InboxHi");
        addSms(2, "SentHi");
        AllBackupActivity activity = open(AllBackupActivity.class);

        // contacts: the phone row of the first picker, then one contact of the second
        Intent choose = clickArrow(activity, 0);
        // With no SIM contacts the chooser has one row, the phone, and its picker lists both
        // contacts.
        ChooseContactBackupActivity chooser = start(ChooseContactBackupActivity.class, choose, 1);
        Intent pick = clickArrow(chooser, 0);
        PickBackupContactActivity picker = start(PickBackupContactActivity.class, pick, 2);
        picker.findViewById(R.id.btn_cancel).performClick(); // clear the "all" selection
        idle();
        // Row 0 is Alice, since the file below keeps Alice and drops Bob.
        clickItem(picker, 0);
        picker.findViewById(R.id.btn_select_group_ok).performClick();
        returnResult(picker, chooser, pick);
        chooser.findViewById(R.id.btn_return).performClick();
        returnResult(chooser, activity, choose);

        // messages: the SMS row, then only the inbox message
        choose = clickArrow(activity, 1);
        // The message chooser and its picker each show two rows; the picker's rows are the two
        // messages.
        ChooseMsgBackupActivity msgChooser = start(ChooseMsgBackupActivity.class, choose, 2);
        pick = clickArrow(msgChooser, 0);
        FolderViewList msgPicker = start(FolderViewList.class, pick, 2);
        msgPicker.findViewById(R.id.btn_cancel).performClick(); // clear the "all" selection
        idle();
        clickItem(msgPicker, 0); // the inbox rows come first
        msgPicker.findViewById(R.id.btn_return).performClick();
        returnResult(msgPicker, msgChooser, pick);
        msgChooser.findViewById(R.id.btn_return).performClick();
        returnResult(msgChooser, activity, choose);

        // Each picker's choice shows in the main list as one of two items.
        assertTrue(rowText(activity, 0).contains("(1/2)"));
        assertTrue(rowText(activity, 1).contains("(1/2)"));
        File folder = backup(activity, new File(device.Device.sdCard(), "backup/Data"));
        String vcf = read(new File(folder, "Contact/contact.vcf"));
        assertTrue(vcf.contains("Alice"));
        assertFalse(vcf.contains("Bob"));
        String vmsg = read(new File(folder, "Sms/sms.vmsg"));
        assertTrue(vmsg.contains(qp("InboxHi")));
        assertFalse(vmsg.contains(qp("SentHi")));
    }

    @Test
    public void contactChooserDropsTheRowOfARemovedSim() throws Exception {
        addContact("Alice");
        addContact("Sam", 1);
        addContact("Tom", 2);
        AllBackupActivity activity = open(AllBackupActivity.class);
        // A contact on the phone, on SIM 1 and on SIM 2 gives three rows, with SIM 1 at row 1.
        ChooseContactBackupActivity chooser = start(ChooseContactBackupActivity.class, clickArrow(activity, 0), 3);
        assertTrue(rowText(chooser, 1).startsWith(mContext.getString(R.string.contact_in_sim1)));

        // SIM 1 comes out: its contacts go, and the next chooser shows SIM 2 alone
        mResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "indicate_phone_or_sim_contact = 1", null);
        chooser = start(ChooseContactBackupActivity.class, clickArrow(activity, 0), 2);
        // The reopened chooser has two rows, and SIM 2 moves up to row 1 with its one contact.
        assertEquals(mContext.getString(R.string.contact_in_sim2) + " (1/1)", rowText(chooser, 1));
    }

    @Test
    public void pickersTakeATapWhileTheyReload() throws Exception {
        addContact("Alice");
        addContact("Bob");
        addSms(1, "InboxHi");
        addSms(2, "SentHi");

        // contacts: the reload of a resume waits at the contacts query while the test holds the database
        ActivityController<PickBackupContactActivity> contacts = Robolectric.buildActivity(
                PickBackupContactActivity.class, new Intent().putExtra("contact_from", 1)).setup();
        waitForRows(contacts.get(), 2);
        // The provider's own database; an open transaction on it makes the picker's background
        // query wait.
        SQLiteDatabase db = ReflectionHelpers.getField(mResolver.acquireContentProviderClient(
                ContactsContract.AUTHORITY).getLocalContentProvider(), "mDb");
        contacts.pause();
        db.beginTransaction();
        contacts.resume();
        // Clicks are made only once the loader thread is surely blocked inside ReadContactTask, so
        // the tap falls mid-reload.
        waitFor(parkedIn("ReadContactTask"));
        clickItem(contacts.get(), 0);
        // The tap counted during the reload: the OK button shows one selected contact.
        assertTrue(buttonText(contacts.get(), R.id.btn_select_group_ok).endsWith("(1)"));
        db.endTransaction();
        waitFor(loadingDone());

        // messages: a resume's inbox answer comes in; the sent box is asked for 10 ms later
        ActivityController<FolderViewList> messages = Robolectric.buildActivity(FolderViewList.class,
                new Intent().putExtra("is_select_all_msgs", true).putExtra("is_select_single_msgs", true)).setup();
        waitForRows(messages.get(), 2);
        ListView list = messages.get().getListView();
        ListAdapter shown = list.getAdapter();
        messages.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // After 10 ms the reload has not yet replaced the adapter, so the click hits the old list
        // while the sent box is still pending.
        assertSame(shown, list.getAdapter());
        list.performItemClick(row(messages.get(), 0), 0, 0);
        assertTrue(buttonText(messages.get(), R.id.btn_return).endsWith("(1)"));
        waitFor(loadingDone());

        // paused before its first read, the message picker still checks the caller's pick
        SQLiteDatabase sms = ReflectionHelpers.getField(mResolver.acquireContentProviderClient("sms").getLocalContentProvider(), "mDb");
        // Holding the SMS database stops the first read, so pause and resume come before any rows
        // exist.
        sms.beginTransaction();
        messages = Robolectric.buildActivity(FolderViewList.class, new Intent().putExtra("is_select_single_msgs", true)
                .putExtra("choosed_select_smsinbox_msg", new long[] {1})).setup();
        messages.pause().resume();
        sms.endTransaction();
        waitForRows(messages.get(), 2);
        waitFor(loadingDone());
        messages.get().findViewById(R.id.btn_return).performClick();
        // The caller's preselected inbox id 1 survives the early pause and comes back in the
        // result.
        assertArrayEquals(new long[] {1}, shadowOf(messages.get()).getResultIntent().getLongArrayExtra("select_smsinbox_msgs"));
    }

    @Test
    public void uncheckingEveryModuleTurnsTheBackupButtonOff() throws Exception {
        addContact("Alice");
        addSms(1, "InboxHi");
        AllBackupActivity activity = open(AllBackupActivity.class);
        View backupButton = activity.findViewById(R.id.backup_bt_backcup);
        assertTrue(backupButton.isEnabled());

        // Contacts and SMS are the only modules with data here; unchecking both leaves nothing to
        // back up.
        row(activity, 0).findViewById(R.id.item_content).performClick();
        row(activity, 1).findViewById(R.id.item_content).performClick();
        assertFalse(backupButton.isEnabled());
    }

    @Test
    public void internalStorageChoiceWritesToPhoneStorage() throws Exception {
        addContact("Alice");
        AllBackupActivity activity = open(AllBackupActivity.class);
        activity.findViewById(R.id.internal_card).performClick();
        // Choosing phone storage is stored as BUILDIN in the default preferences.
        assertEquals(AbstractBackupActivity.BUILDIN, PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(AbstractBackupActivity.USE_STORAGE, null));

        File folder = backup(activity, new File(device.Device.internalCard(), "backup/Data"));
        assertTrue(read(new File(folder, "Contact/contact.vcf")).contains("Alice"));
        // Nothing is written to the card, not even the data folder.
        assertFalse(new File(device.Device.sdCard(), "backup/Data").exists());
    }

    @Test
    public void cmccScreensBackUpPersonalDataAndAppsApart() throws Exception {
        // The operator property OP01 makes AppFeatrue treat the phone as CMCC once it is
        // refreshed.
        ShadowSystemProperties.override("ro.operator.optr", "OP01");
        AppFeatrue.refresh(mContext);
        addContact("Alice");
        installApp(mContext, "com.example.one");

        PersonalDataBackupActivity personal = open(PersonalDataBackupActivity.class);
        // Seven rows, one per personal data kind, and apps go to their own screen.
        assertEquals(7, personal.getListView().getAdapter().getCount()); // no apps row
        File folder = backup(personal, new File(device.Device.sdCard(), "backup/Data"));
        assertTrue(read(new File(folder, "Contact/contact.vcf")).contains("Alice"));
        assertFalse(new File(folder, "App").exists());

        AppBackupActivity apps = open(AppBackupActivity.class);
        File app = backup(apps, new File(device.Device.sdCard(), "backup/App"));
        // The app backup writes its APK straight into backup/App, as the folder's one entry.
        assertEquals("com.example.one.apk", app.getName());
    }

    @Test
    public void fullCardGivesTheNoticeAndNoBackup() throws Exception {
        addContact("Alice");
        AllBackupActivity activity = open(AllBackupActivity.class);
        // The card fills up after the screen has loaded its counts, so only the press of backup
        // sees it.
        device.Device.setSdCardFreeBytes(0);
        activityClick(activity, R.id.backup_bt_backcup);
        assertEquals(mContext.getString(R.string.sdcard_is_full), ShadowToast.getTextOfLatestToast());
        // list() returns null because the data folder was never created.
        assertNull(new File(device.Device.sdCard(), "backup/Data").list());
    }

    @Test
    public void pulledCardCancelsABackupToItButNotOneToPhoneStorage() throws Exception {
        addContact("Alice");
        addCall("5550101");
        // The backup waits at the call log while the test holds its database; the card goes meanwhile.
        SQLiteDatabase callLog = ReflectionHelpers.getField(
                mResolver.acquireContentProviderClient(CallLog.AUTHORITY).getLocalContentProvider(), "mDb");
        final AllBackupActivity activity = open(AllBackupActivity.class);
        activityClick(activity, R.id.internal_card);
        callLog.beginTransaction();
        // Cleared so that awaitResult takes only this run's dialogs.
        ShadowDialog.reset();
        activityClick(activity, R.id.backup_bt_backcup);
        setCardMounted(false);
        callLog.endTransaction();
        File folder = awaitResult(new File(device.Device.internalCard(), "backup/Data"));
        assertTrue(read(new File(folder, "Contact/contact.vcf")).contains("Alice"));
        // A backup to phone storage ignores the unmounted card: it finishes, and no toast is
        // shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        setCardMounted(true);
        activityClick(activity, R.id.external_card);
        callLog.beginTransaction();
        activityClick(activity, R.id.backup_bt_backcup);
        setCardMounted(false);
        callLog.endTransaction();
        // On the card, the unmount stops the run, which is seen as the progress dialog closing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.getProgressDialog().isShowing();
            }
        });
        assertEquals(mContext.getString(R.string.sdcard_removed), ShadowToast.getTextOfLatestToast());
        // The data folder stays but holds no backup folder.
        assertEquals(0, new File(device.Device.sdCard(), "backup/Data").list().length);
    }

    // The screens

    private <T extends Activity> T open(Class<T> cls) throws Exception {
        // setup takes the screen through create, start and resume before the wait below.
        final T activity = Robolectric.buildActivity(cls).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.backup_bt_backcup).isEnabled(); // the counts are in
            }
        });
        return activity;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent, int rows) throws Exception {
        // Waits until the list shows exactly the given number of rows; any other count keeps it
        // waiting until waitFor times out.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        waitForRows((ListActivity) controller.get(), rows);
        return controller.get();
    }

    private static void waitForRows(final ListActivity activity, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A missing adapter counts as not ready, so the check never throws while a screen
                // is still loading.
                return activity.getListView().getAdapter() != null && activity.getListView().getAdapter().getCount() == rows;
            }
        });
    }

    /** True once a thread running the named code waits (here: for the database the test holds). */
    private static Callable<Boolean> parkedIn(final String code) {
        // Scans every live thread's stack. A match is a thread that is not RUNNABLE (blocked or
        // waiting) and has any frame whose text contains the given name.
        return new Callable<Boolean>() {
            public Boolean call() {
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    if (t.getKey().getState() != Thread.State.RUNNABLE && Arrays.toString(t.getValue()).contains(code)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static Callable<Boolean> loadingDone() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Needs some dialog to have been shown since the last reset; the latest one then
                // decides.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        };
    }

    private static String buttonText(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses backup and waits for the result dialog; returns the one new backup folder. */
    private File backup(Activity activity, File dataFolder) throws Exception {
        // Without the reset an earlier run's result dialog would satisfy awaitResult at once.
        ShadowDialog.reset();
        activityClick(activity, R.id.backup_bt_backcup);
        return awaitResult(dataFolder);
    }

    /** Waits for the running backup's result dialog; returns the one new backup folder. */
    private File awaitResult(File dataFolder) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The result dialog is the first showing dialog that is not a ProgressDialog,
                // which means the progress dialog has been replaced.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        String[] names = dataFolder.list();
        assertNotNull(names);
        // Exactly one entry is expected, so each backup in a test must be the first into its data
        // folder.
        assertEquals(1, names.length);
        return new File(dataFolder, names[0]);
    }

    /** Puts the SD card in or takes it out, with the broadcast the system sends. */
    private void setCardMounted(boolean mounted) {
        // The device state changes before the broadcast, so receivers that read it see the new
        // state.
        device.Device.setSdCardMounted(mounted);
        mContext.sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED));
        // Delivers the broadcast and runs whatever it posts.
        idle();
    }

    private static void activityClick(Activity activity, int id) {
        // Idling runs the work the click posted to the main looper.
        activity.findViewById(id).performClick();
        idle();
    }

    private static View row(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // Builds a fresh row view from the adapter instead of using the one on screen; clicks on
        // it act only through listeners that getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // Returns an empty string while the list is missing or shorter than asked, so polling and
        // compares do not throw.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= position) {
            return "";
        }
        return ((android.widget.TextView) row(activity, position).findViewById(R.id.item_text)).getText().toString();
    }

    /** Taps a row's arrow and returns the picker it starts. */
    private static Intent clickArrow(ListActivity activity, int position) {
        row(activity, position).findViewById(R.id.right_arraw_container).performClick();
        idle();
        // Takes the intent off the started-activity queue; the assert fails when the tap started
        // nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void clickItem(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // Passes the adapter's item id so listeners that use the id see the real row.
        list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Hands a finished picker's result to the screen that started it, as the system does. */
    private static void returnResult(Activity picker, Activity caller, Intent request) {
        ShadowActivity shadow = shadowOf(picker);
        // The picker must have finished itself; its result code and data then reach the caller's
        // onActivityResult under the request's code.
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static void idle() {
        // Runs only the tasks due now; the looper clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each advancing the looper clock by 20 ms and sleeping 20 ms of real
        // time so background threads can run. That gives about 10 s of each before the
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            // some screens post their queries with a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // The device's data

    private void addContact(String name) {
        // -1 stores the contact on the phone.
        addContact(name, -1);
    }

    /** A contact stored on the phone (-1) or on SIM 1 or 2. */
    private void addContact(String name, int sim) {
        ContentValues values = new ContentValues();
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // This column tells phone contacts (-1) from SIM 1 or 2, which the contact chooser groups
        // by.
        values.put("indicate_phone_or_sim_contact", sim);
        Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        values = new ContentValues();
        // The new raw contact's id is the last segment of the URI the insert returns.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private void addSms(int type, String body) {
        ContentValues values = new ContentValues();
        values.put("address", "5550100");
        values.put("body", body);
        // Adding the type keeps an inbox and a sent message apart even when both are inserted in
        // the same millisecond.
        values.put("date", System.currentTimeMillis() + type);
        // Type 1 is the inbox and type 2 the sent box.
        values.put("type", type);
        values.put("read", 1);
        mResolver.insert(Uri.parse("content://sms"), values);
    }

    private void addMedia(Uri uri, String path) throws IOException {
        File file = new File(device.Device.sdCard(), path);
        file.getParentFile().mkdirs();
        // The file holds its own path, so each copied file has distinct contents.
        write(file, path);
        ContentValues values = new ContentValues();
        // DATA points at the real file, which is where the backup copies media from.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        mResolver.insert(uri, values);
    }

    private void addEvent(String title) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, 1400000000000L);
        // A one-hour event: the end is 3,600,000 ms after the start.
        values.put(CalendarContract.Events.DTEND, 1400003600000L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        mResolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private void addNote(String text) {
        ContentValues values = new ContentValues();
        values.put("title", text);
        values.put("note", text);
        values.put("created", 1400000000000L);
        values.put("modified", 1400000000000L);
        // Title and body get the same text, so the notebook check matches either one.
        mResolver.insert(Uri.parse("content://com.lenovo.notepad.provider.NotePad/notes"), values);
    }

    private void addCall(String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, 1400000000000L);
        values.put(CallLog.Calls.DURATION, 30);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        mResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    static void installApp(Context context, String packageName) throws IOException {
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        write(apk, packageName);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // sourceDir points at that file, giving the app backup an APK to copy.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        // Package-private so that other tests in this package can install apps the same way.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // Replaces any earlier contents of the file.
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** sms.vmsg keeps the bodies quoted-printable. */
    private static String qp(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Every byte is encoded, letters too: "Hi" gives "=48=69". The check therefore matches
            // only bodies written in that form.
            builder.append(String.format("=%02X", b));
        }
        return builder.toString();
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

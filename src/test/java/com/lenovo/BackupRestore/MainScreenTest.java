/*
 * Drives MainActivity, AboutActivity, SDCardReceiver and BackupFileScanner under Robolectric as a
 * user would. Backups of each kind are written under <card>/backup with helpers from
 * RestoreScreensTest. The main screen is flattened by waitForScreen into strings, "# title" for a
 * category and "title -> activity path" for an entry. Operator and model are switched through
 * ShadowSystemProperties and ShadowBuild. AppFeatrue's static cache is reset before and after each
 * test so that each test re-reads them.
 */
package com.lenovo.BackupRestore;

import static com.lenovo.BackupRestore.RestoreScreensTest.folderBackup;
import static com.lenovo.BackupRestore.RestoreScreensTest.idle;
import static com.lenovo.BackupRestore.RestoreScreensTest.waitFor;
import static com.lenovo.BackupRestore.RestoreScreensTest.write;
import static com.lenovo.BackupRestore.RestoreScreensTest.zipBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.widget.TextView;

import com.lenovo.BackupRestore.utils.BackupFileScanner;
import com.lenovo.appfeatrue.AppFeatrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J1 (the main list's categories in both layouts, the card-change toast), J18 (About), J24 (LeSync
 * menu item) and J25 (leaving the app), driven through MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The intent action the LeSync menu item starts; an activity with a filter for it must exist
     * before the item shows.
     */
    private static final String LESYNC = "com.lenovo.leos.cloud.sync.intent.action.LAUNCH";
    private Context mContext;
    private File mBackup;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        device.Device.install(mContext);
        mBackup = new File(device.Device.sdCard(), "backup");
        mBackup.mkdirs();
        // AppFeatrue keeps what it read in static fields; each test starts as a non-CMCC phone.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
    }

    @After
    public void tearDown() {
        // Reset again after the test, since tests here change the operator and call
        // AppFeatrue.refresh, which fill the cache.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
    }

    @Test
    public void nonCmccListPutsEachBackupKindUnderItsCategory() throws Exception {
        // A header-only .bk with a message count of 0 and a fixed backup time.
        File bk = write(new File(mBackup, "old.bk"), "{\"sms_size\":\"0\",\"backup_time\":\"20240103120000\"}\n");
        File apps = appBackup();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The expected entries, built in the same format waitForScreen produces.
        String backupEntry = s(R.string.backup_user_data) + " -> AllBackupActivity";
        String appRow = since(apps.lastModified()) + " -> AppRestoreActivity " + apps;
        String bkRow = "old.bk -> AllRestoreActivity " + bk;
        // Without folder backups the app category comes first.
        assertEquals(Arrays.asList(backupEntry, "# " + s(R.string.have_backup_app_data_record), appRow,
                "# " + s(R.string.backup_list), bkRow), waitForScreen(controller.get(), 5));

        // After folder and zip backups are added, pause and resume rescan the card. The
        // backup_list category then comes before the app category, with the folder, .bk and .zip
        // entries under it.
        File folder = folderBackup(mBackup, "20240101120000", false, "Alice");
        File zip = zipBackup(new File(mBackup, "contacts.zip"), "Zed");
        // The folder's title is built from the time in its name, parsed in the default zone and
        // formatted by since().
        long folderTime = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20240101120000").getTime();
        controller.pause().resume();
        assertEquals(Arrays.asList(backupEntry, "# " + s(R.string.backup_list),
                since(folderTime) + " -> PersonalDataRestoreActivity " + folder, bkRow,
                "contacts.zip -> AllRestoreActivity " + zip,
                "# " + s(R.string.have_backup_app_data_record), appRow), waitForScreen(controller.get(), 7));
    }

    @Test
    public void cmccListShowsBothBackupEntriesAndEmptyCategories() throws Exception {
        // Operator OP01 selects the CMCC layout. With no backups it shows two backup entries and
        // both record categories, each holding a single empty_data row: 7 entries.
        ShadowSystemProperties.override("ro.operator.optr", "OP01");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> top = Arrays.asList("# " + s(R.string.backup_data),
                s(R.string.backup_personal_data) + " -> PersonalDataBackupActivity",
                s(R.string.backup_app) + " -> AppBackupActivity", "# " + s(R.string.have_backup_app_data_record));
        List<String> expected = new ArrayList<String>(top);
        expected.addAll(Arrays.asList(s(R.string.empty_data), "# " + s(R.string.have_backup_personal_data_record),
                s(R.string.empty_data)));
        assertEquals(expected, waitForScreen(controller.get(), 7));

        File apps = appBackup();
        File folder = folderBackup(mBackup, "20240101120000", false, "Alice");
        File bk = write(new File(mBackup, "old.bk"), "{\"sms_size\":\"0\",\"backup_time\":\"20240103120000\"}\n");
        File zip = zipBackup(new File(mBackup, "contacts.zip"), "Zed");
        // After the rescan, the personal category lists the folder by its raw timestamp. A
        // separate json history category holds the .bk and .zip entries, making 10 entries.
        controller.pause().resume();
        expected = new ArrayList<String>(top);
        expected.addAll(Arrays.asList(s(R.string.backup_app_data_preference_title) + " -> AppRestoreActivity " + apps,
                "# " + s(R.string.have_backup_personal_data_record),
                "20240101120000 -> PersonalDataRestoreActivity " + folder,
                "# " + s(R.string.backup_json_data_history), "old.bk -> AllRestoreActivity " + bk,
                "contacts.zip -> AllRestoreActivity " + zip));
        assertEquals(expected, waitForScreen(controller.get(), 10));
    }

    @Test
    public void aboutShowsTheVersionAndTheServiceTexts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.about).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.about));
        // Choosing About must start AboutActivity; that intent is then used to build the activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        // The version line is the prefix text, the package's versionName and the suffix text;
        // versionName must not be empty for this to check anything.
        assertEquals(s(R.string.File_AboutInfoPre) + version + s(R.string.File_AboutInfoSuffix), text(about, R.id.AboutInfo));
        assertEquals(s(R.string.File_CustomerService), text(about, R.id.customerService));
        assertEquals(s(R.string.File_CompanyNet), text(about, R.id.CompanyNet));
        assertTrue(((TextView) about.findViewById(R.id.CompanyNet)).getMovementMethod() instanceof LinkMovementMethod);

        // The CU operator gets its own customer-service text; a ROW model hides the About item.
        ShadowSystemProperties.override("ro.operator.optr", "OP02");
        about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(s(R.string.File_CustomerService_CU), text(about, R.id.customerService));
        // The menu is rebuilt after each change so visibility reflects the new model and operator.
        ShadowBuild.setModel("Phone ROW");
        assertFalse(menu(main).findItem(R.id.about).isVisible());
        // A CMCC phone shows no About item, whatever its model.
        ShadowBuild.setModel("Phone");
        ShadowSystemProperties.override("ro.operator.optr", "OP01");
        // AppFeatrue caches its CMCC reading, so it is refreshed after the operator changes.
        AppFeatrue.refresh(mContext);
        assertFalse(menu(main).findItem(R.id.about).isVisible());
    }

    @Test
    public void leSyncItemShowsOnlyWhenTheSyncAppIsInstalledAndOpensIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No activity handles the LeSync action yet, so the item is hidden.
        assertFalse(menu(main).findItem(R.id.lesync).isVisible());

        ComponentName sync = new ComponentName("com.example.sync", "com.example.sync.Launch");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(sync);
        IntentFilter filter = new IntentFilter(LESYNC);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(sync, filter);
        // startActivity finds only the activities of the DEFAULT category.
        assertFalse(menu(main).findItem(R.id.lesync).isVisible());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.lesync).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.lesync));
        // Selecting the item starts an intent with the LeSync action.
        assertEquals(LESYNC, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void exitAndTheHomeButtonCloseTheApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onOptionsItemSelected(menu(main).findItem(R.id.exit));
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, the activity's card listener must no longer be registered with the
        // receiver singleton.
        List<?> listeners = ReflectionHelpers.getField(SDCardReceiver.getInstance(), "mListenerList");
        assertFalse(listeners.contains(main.mSDCardListener));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Home (up) button id alone is enough to finish the activity.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(main.isFinishing());
    }

    @Test
    public void cardChangeShowsAToast() throws Exception {
        folderBackup(mBackup, "20240101120000", false, "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first scan to list the folder backup; no toast may show from start-up
        // alone.
        RestoreScreensTest.waitForRows(main, 1);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Robolectric registers the manifest's SDCardReceiver with its actions only (its scheme
        // "file" is dropped), so the broadcasts go without the card's Uri to reach it.
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        idle();
        assertEquals(s(R.string.sdcard_swap_insert), ShadowToast.getTextOfLatestToast());
        // The mount starts a new scan; let it finish before the card goes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The scan shows a dialog while it runs; a hidden dialog means the scan has ended.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        // The card is marked unmounted before the broadcast so the receiver sees it gone.
        device.Device.setSdCardMounted(false);
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        idle();
        assertEquals(s(R.string.sdcard_swap_remove), ShadowToast.getTextOfLatestToast());
    }

    /** A scan started again after quitScan stays the running one when the cancelled scan before it ends. */
    @Test
    public void restartedScanStaysRunningWhenTheOldOneEnds() throws Exception {
        final AtomicReference<Thread> first = new AtomicReference<Thread>();
        final CountDownLatch release = new CountDownLatch(1);
        BackupFileScanner scanner = new BackupFileScanner(new ContextWrapper(mContext) {
            @Override
            public Object getSystemService(String name) {
                // the second scan waits here until the first has ended
                if (!first.compareAndSet(null, Thread.currentThread()) && first.get() != Thread.currentThread()) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.getSystemService(name);
            }
        }, null);
        // The first scan thread to call getSystemService records itself; any later scan thread
        // blocks until release opens.
        scanner.startScan();
        while (first.get() == null) {
            Thread.yield();
        }
        // Cancels the first scan and starts a second one, which blocks in getSystemService. Once
        // the first thread has ended, the scanner must still report a running scan.
        scanner.quitScan();
        scanner.startScan();
        first.get().join();
        assertTrue(scanner.isScanning());
        // Unblocks the second scan so its thread can finish.
        release.countDown();
    }

    /** A non-empty app backup folder <card>/backup/App with a fixed modification time. */
    private File appBackup() throws Exception {
        File apps = new File(mBackup, "App");
        apps.mkdirs();
        write(new File(apps, "com.example.one.apk"), "not really an apk");
        // A fixed modification time gives the app entry a stable title through since().
        apps.setLastModified(1700000000000L);
        return apps;
    }

    /** The title of a folder or app backup made at this time. */
    private String since(long time) {
        Date date = new Date(time);
        // Uses the context's date and time formats, as the main screen does for folder and app
        // backup titles.
        return s(R.string.backup_since) + " " + android.text.format.DateFormat.getDateFormat(mContext).format(date)
                + " " + android.text.format.DateFormat.getTimeFormat(mContext).format(date);
    }

    /** The options menu as the activity builds and prepares it. */
    private static Menu menu(MainActivity main) {
        // A fresh menu each time, so item visibility reflects the current operator, model and
        // installed apps.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs the scan until the screen holds this many entries; then each as "# category" or "title -> target path". */
    private static List<String> waitForScreen(final MainActivity main, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getPreferenceScreen().getPreferenceCount() == count;
            }
        });
        List<String> screen = new ArrayList<String>();
        PreferenceScreen ps = main.getPreferenceScreen();
        for (int i = 0; i < count; i++) {
            Preference p = ps.getPreference(i);
            String line = (p instanceof PreferenceCategory ? "# " : "") + p.getTitle();
            Intent intent = p.getIntent();
            if (intent != null) {
                // Drops the package prefix so expected strings name only the activity class, then
                // appends the intent's filename extra when present.
                line += " -> " + intent.getComponent().getClassName().replace("com.lenovo.BackupRestore.", "");
                if (intent.getStringExtra("filename") != null) {
                    line += " " + intent.getStringExtra("filename");
                }
            }
            screen.add(line);
        }
        return screen;
    }

    private String s(int id) {
        return mContext.getString(id);
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}

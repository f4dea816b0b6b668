/*
 * Tests the update client end to end against a local SusServer. Each test gets a fresh server
 * whose base URL is published through the system property named by HttpUtil.SERVER_PROPERTY;
 * tearDown finishes SUS, stops the server and clears the property. Tests click the about screen's
 * check-update button, then pump the main looper while polling for started activities or toasts,
 * because results arrive asynchronously. Test APKs are built with aapt from a generated manifest
 * and random assets, so their version codes and sizes are controlled. Dialog tests drive the
 * notices' countdowns by advancing the main looper's clock.
 */
package com.lenovo.lps.sus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.BackupRestore.AboutActivity;
import com.lenovo.BackupRestore.MainActivity;
import com.lenovo.BackupRestore.R;
import com.lenovo.appfeatrue.AppFeatrue;
import com.lenovo.lps.sus.control.SUSCustdefNotificationActivity;
import com.lenovo.lps.sus.control.SUSNotificationActivity;
import com.lenovo.lps.sus.control.SUSPromptActivity;
import com.lenovo.lps.sus.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import susserver.SusServer;

/** The update client (J19-J23): the about screen's "check update" button against the stand-in update server, the
 * self-hiding notices, and the shutdown when the main screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    /**
     * TemporaryFolder gives each generated APK its own directory and removes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SusServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device.Device.install(app);
        server = new SusServer(0);
        // This property points the update client at this test's server; tearDown clears it again.
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // SUS.finish ends any update run a test left behind before the server is stopped.
        SUS.finish();
        server.stop();
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
    }

    @Test
    public void newerVersionIsPromptedAndDownloadedWithResume() throws Exception {
        // A version code one above the installed app makes this a newer version; the version name
        // is what the prompt must display.
        File apk = apk(installedVersionCode() + 1, "9.9 beta");
        server.addApk(apk, "fixes");
        clickCheckUpdate();

        Robolectric.buildActivity(SUSPromptActivity.class, awaitStarted(SUSPromptActivity.class.getName())).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        String info = ((TextView) prompt.findViewById(R.id.SUS_newversioninfo)).getText().toString();
        assertTrue(info, info.contains("9.9 beta"));
        CompoundButton neverPrompt = (CompoundButton) prompt.findViewById(R.id.usersettings_newverprompt_checkbox);
        assertFalse(neverPrompt.isChecked());
        // The "never prompt" tick is stored, and the second prompt below must show it already
        // checked.
        neverPrompt.performClick();

        // The connection breaks half way; the failure prompt continues the download.
        server.cutNextDownloadAt(apk.length() / 2);
        // The download is cut at half the APK's length, so accepting the prompt starts a download
        // that fails part way and opens the failure notice.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SUSCustdefNotificationActivity failed = Robolectric.buildActivity(SUSCustdefNotificationActivity.class,
                awaitStarted(SUSCustdefNotificationActivity.class.getName())).setup().get();
        failed.findViewById(R.id.SUS_NOTIFICATION_CONTINUEBUTTON).performClick();

        // The finished file is handed to the installer as an ACTION_VIEW intent; its data path is
        // compared byte for byte with the served APK.
        Intent install = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The resumed request fetched only the missing part.
        assertEquals(apk.length(), server.bytesServed());
        // Completion is reported with a toast, and no update run stays active.
        assertEquals(app.getString(R.string.SUS_MSG_DOWNLOADCOMPLETE), ShadowToast.getTextOfLatestToast());
        assertFalse(SUS.isVersionUpdateStarted());

        // The next, larger version has a URL of its own, so the finished download of this one is not
        // resumed into it; its prompt shows the stored "never prompt" setting.
        File next = apk(installedVersionCode() + 2, "10.0 with a longer version name");
        // Guards the premise of the comment above: the second APK must be larger than the first.
        assertTrue(next.length() > apk.length());
        server.addApk(next, "");
        clickCheckUpdate();
        Robolectric.buildActivity(SUSPromptActivity.class, awaitStarted(SUSPromptActivity.class.getName())).setup();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CompoundButton) prompt.findViewById(R.id.usersettings_newverprompt_checkbox)).isChecked());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        install = awaitStarted(Intent.ACTION_VIEW);
        assertArrayEquals(Files.readAllBytes(next.toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionGivesLatestVersionMessage() throws Exception {
        // An APK with the installed version code is not newer, so the check ends with the
        // latest-version toast and never starts an update run.
        server.addApk(apk(installedVersionCode(), "same"), "");
        clickCheckUpdate();
        awaitToast(R.string.SUS_MSG_LATESTVERSION);
        assertFalse(SUS.isVersionUpdateStarted());
    }

    @Test
    public void unreachableServerGivesFailureMessage() throws Exception {
        // The server is stopped before the click, so the request fails and must end in the
        // network-unavailable toast.
        server.stop();
        clickCheckUpdate();
        awaitToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
    }

    /** J22: the update notices hide themselves after their countdown, also after one was closed with BACK
     * half way; the failure notice's close button shuts it. */
    @Test
    public void notificationDialogsHideThemselves() {
        // The first notice is closed with BACK after 1.5 s and destroyed; the next instance must
        // still count down and hide on its own.
        ActivityController<SUSNotificationActivity> closed = Robolectric.buildActivity(SUSNotificationActivity.class)
                .setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        closed.pause().stop().destroy();

        SUSNotificationActivity updating = Robolectric.buildActivity(SUSNotificationActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // On a fresh notice the remaining-time view shows 2 after 1.5 s; 4 s more is enough for it
        // to dismiss the dialog and finish the activity.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME))
                .getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isShowing());
        assertTrue(updating.isFinishing());

        ActivityController<SUSCustdefNotificationActivity> closedFailed = Robolectric.buildActivity(
                SUSCustdefNotificationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Here BACK goes to the activity rather than the dialog, as it did above.
        closedFailed.get().onBackPressed();
        closedFailed.pause().stop().destroy();
        SUSCustdefNotificationActivity failed = Robolectric.buildActivity(SUSCustdefNotificationActivity.class)
                .setup().get();
        // The failure notice is still open at 3 s and finishing by 5 s, so its auto-hide fires in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(failed.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(failed.isFinishing());
        failed = Robolectric.buildActivity(SUSCustdefNotificationActivity.class).setup().get();
        // The abort button finishes the activity at once, without waiting for the countdown.
        failed.findViewById(R.id.SUS_NOTIFICATION_ABORTUPDATEBUTTON).performClick();
        assertTrue(failed.isFinishing());
    }

    /** J23: closing the main screen (non-CMCC) stops an update run that the about screen started. */
    @Test
    public void closingTheAppStopsTheUpdateClient() throws Exception {
        // Forces the static flag to false, the case this test covers, and drops the cached
        // AppFeatrue instance.
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIsCmcc", false);
        ReflectionHelpers.setStaticField(AppFeatrue.class, "mIncetance", null);
        server.addApk(apk(installedVersionCode() + 1, "9.9"), "");
        clickCheckUpdate();
        // Waiting for the prompt's intent shows that the run started; the prompt activity itself
        // is never built.
        awaitStarted(SUSPromptActivity.class.getName());
        assertTrue(SUS.isVersionUpdateStarted());
        // Setting up and destroying MainActivity alone must end the update run.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(SUS.isVersionUpdateStarted());
    }

    private int installedVersionCode() throws Exception {
        // Test APK version codes are set relative to this installed value.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    /** An APK of this app's package with that version and 64 KB of random content. */
    private File apk(int versionCode, String versionName) throws Exception {
        // Each APK gets its own temporary folder, so the manifest, assets and output never clash
        // between calls.
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + app.getPackageName() + "\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"" + versionName + "\"/>").getBytes("UTF-8"));
        File assets = new File(dir, "assets");
        assets.mkdir();
        byte[] blob = new byte[65536];
        // Seeding Random with the version code makes the blob repeatable for a version and
        // different between versions.
        new Random(versionCode).nextBytes(blob);
        FileOutputStream out = new FileOutputStream(new File(assets, "blob"));
        out.write(blob);
        out.close();
        File apk = new File(dir, "update.apk");
        // aapt is looked up on the PATH and packages the manifest and assets against the framework
        // resources at that path; a nonzero exit code fails the test.
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return apk;
    }

    private void clickCheckUpdate() {
        // A fresh AboutActivity is set up for every check.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.checkUpdate).performClick();
    }

    /** Runs the main looper until an activity of that class (or action) is started. */
    private Intent awaitStarted(String classOrAction) throws InterruptedException {
        // Up to 300 rounds of idling plus 50 ms sleeps, about 15 s, before the wait fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each round drains every started intent, and those matching neither the action nor
            // the component class are dropped, so an earlier unrelated start cannot satisfy a
            // later wait.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (classOrAction.equals(intent.getAction()) || (intent.getComponent() != null
                        && classOrAction.equals(intent.getComponent().getClassName()))) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    private void awaitToast(int resId) throws InterruptedException {
        String expected = app.getString(resId);
        // Polls up to 200 times, about 10 s, idling the looper until the latest toast has the
        // expected text; the final assert reports the mismatch if it never appears.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Stand-in for the phone's package installer service behind a PackageInstaller session: the APK written
 * into the session is read (PackageManager.getPackageArchiveInfo) on commit and installed, so
 * PackageManager lists the package afterwards, and the session's status receiver hears STATUS_SUCCESS
 * with the package name (STATUS_FAILURE_INVALID when the written file is not an APK). Registered as a
 * Robolectric shadow in src/test/resources/robolectric.properties.
 */
package device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.Session.class)
public class DeviceInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream mApk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        // All writes append to one buffer, name and offset ignored; a real session keeps a file
        // per name.
        return mApk;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            File apk = File.createTempFile("session", ".apk", context.getDir("app", 0));
            FileOutputStream out = new FileOutputStream(apk);
            mApk.writeTo(out);
            out.close();
            info = pm.getPackageArchiveInfo(apk.getPath(), 0);
            if (info != null) {
                info.applicationInfo.sourceDir = apk.getPath();
                info.applicationInfo.publicSourceDir = apk.getPath();
                shadowOf(pm).installPackage(info);
            }
        } catch (IOException e) {
            info = null;
        }
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, (Integer) ReflectionHelpers.getField(this, "sessionId"))
                .putExtra(PackageInstaller.EXTRA_STATUS,
                        info != null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID);
        if (info != null) {
            status.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
        }
        try {
            // Sent before commit returns; a phone reports later.
            statusReceiver.sendIntent(context, 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            // the app that committed has gone
        }
    }
}

/*
 * Stand-in for the phone's package installer service behind a PackageInstaller session: the APK written
 * into the session is read (PackageManager.getPackageArchiveInfo) on commit and installed, so
 * PackageManager lists the package afterwards, and the session's status receiver hears STATUS_SUCCESS
 * (STATUS_FAILURE when the written file is not an APK). Registered as a Robolectric shadow in
 * src/test/resources/robolectric.properties.
 */
package device;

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
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        final OutputStream session = super.openWrite(name, offsetBytes, lengthBytes);
        return new OutputStream() {
            @Override
            public void write(int b) {
                mApk.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                mApk.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                session.close();
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = null;
        try {
            File apk = File.createTempFile("session", ".apk");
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
        if (info != null) {
            super.commit(statusReceiver);
        } else {
            ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
            ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
            installer.setSessionFails((Integer) ReflectionHelpers.getField(this, "sessionId"));
        }
    }
}

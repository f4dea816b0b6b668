package scratchhelpers;

import android.content.Context;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        device.Device.install(c);
        File apk = new File(c.getCacheDir(), "one.apk");
        com.lenovo.BackupRestore.JsonRestoreTest.makeApk("com.example.one", "One", apk);
        System.out.println("SCRATCH len=" + apk.length());
        PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        System.out.println("SCRATCH info=" + pi + " " + (pi == null ? null : pi.packageName));
        final int[] code = {0};
        ApkInstaller.installPackage(c, Uri.fromFile(apk), new IPackageInstallObserver.Stub() {
            public void packageInstalled(String p, int r) { System.out.println("SCRATCH observed " + p + " " + r); code[0] = r; }
        }, 0, "com.example.one");
        for (int i = 0; i < 50 && code[0] == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("SCRATCH code=" + code[0]);
        System.out.println("SCRATCH installed=" + c.getPackageManager().getPackageInfo("com.example.one", 0));
    }
}

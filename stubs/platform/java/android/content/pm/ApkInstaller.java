/*
 * Stand-in for the removed hidden PackageManager.installPackage(Uri, IPackageInstallObserver, int, String)
 * and PackageManager.INSTALL_EXTERNAL. It does the device's part: reads the APK, reports a failure code
 * when the file is missing or is not an APK, else hands it to the host's installer (a PackageInstaller
 * session) and reports that installer's result, with the package name, to the observer.
 */
package android.content.pm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {
    public static final int INSTALL_EXTERNAL = 0x00000008;
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
    private static final String ACTION_STATUS = "android.content.pm.ApkInstaller.STATUS";
    private static HandlerThread sThread;

    public static void installPackage(Context context, Uri apk, IPackageInstallObserver observer, int flags,
            String pkgName) {
        File file = new File(apk.getPath());
        PackageInfo info = file.isFile() ? context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0) : null;
        if (info == null) {
            report(observer, pkgName, INSTALL_FAILED_INVALID_APK);
            return;
        }
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(info.packageName);
            if ((flags & INSTALL_EXTERNAL) != 0) {
                params.setInstallLocation(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
            }
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(file);
            OutputStream out = session.openWrite("base.apk", 0, file.length());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            session.fsync(out);
            out.close();
            in.close();
            String action = ACTION_STATUS + sessionId;
            context.getApplicationContext().registerReceiver(new StatusReceiver(observer, info.packageName),
                    new IntentFilter(action), null, handler(), Context.RECEIVER_NOT_EXPORTED);
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            session.close();
        } catch (Exception e) {
            report(observer, pkgName, INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    private static synchronized Handler handler() {
        if (sThread == null) {
            sThread = new HandlerThread("ApkInstaller");
            sThread.start();
        }
        return new Handler(sThread.getLooper());
    }

    private static void report(IPackageInstallObserver observer, String pkgName, int code) {
        try {
            observer.packageInstalled(pkgName, code);
        } catch (RemoteException e) {
            // the observer is in this process
        }
    }

    private static class StatusReceiver extends BroadcastReceiver {
        private final IPackageInstallObserver mObserver;
        private final String mPkgName;

        StatusReceiver(IPackageInstallObserver observer, String pkgName) {
            mObserver = observer;
            mPkgName = pkgName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            context.unregisterReceiver(this);
            // Any status other than success, including a broadcast with no status extra, is
            // reported here as INSTALL_FAILED_INTERNAL_ERROR, unlike the platform's
            // installPackage, which passes specific failure codes such as
            // INSTALL_FAILED_INSUFFICIENT_STORAGE to the observer.
            report(mObserver, mPkgName,
                    status == PackageInstaller.STATUS_SUCCESS ? INSTALL_SUCCEEDED : INSTALL_FAILED_INTERNAL_ERROR);
        }
    }
}

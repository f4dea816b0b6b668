/*
 * Reinstalls backed-up apps one at a time. For each parsed AppInfo it looks for
 * <folder>/<package>.apk, starts an install through ApkInstaller, then blocks the calling thread
 * until the install observer reports back. The observer posts an INSTALL_FINISH message with the
 * return code and package name to the UI handler, sets installFinish and wakes waitForResult
 * through mLock. Each install therefore completes before the next entry is handled.
 */
package com.lenovo.BackupRestore.json.app;

import android.content.Context;
import android.content.pm.ApkInstaller;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IEntityParseredHandler;

import java.io.File;

public class InstallAppHandler implements IEntityParseredHandler {
    private Context mContext;

    private Handler mUiHander;

    private String mAppFolderPath;

    @Override
    public void onEntityBegin(BackupEntity.EntityType e) {
    }

    /**
     * Message code sent to the UI handler once per install; arg1 carries the install return code
     * and obj the package name.
     */
    public static final int INSTALL_FINISH = 501;

    /**
     * Set by the observer and cleared by waitForResult; a result that arrives before the wait
     * starts still releases it, because the loop checks this flag before waiting.
     */
    private boolean installFinish = false;

    private Object mLock = new Object();

    @Override
    public void onEntityParsed(IEntity obj) {
        if (obj instanceof AppInfo && mContext != null) {
            AppInfo app = (AppInfo) obj;
            if (app == null) {
                return;
            }
            String pkgName = app.getPkgName();
            // Package names that contain a path separator are skipped, so the name cannot lead the
            // apk path out of mAppFolderPath; for example "../x" is rejected.
            if (pkgName != null && (pkgName.indexOf('/') >= 0 || pkgName.indexOf(File.separatorChar) >= 0)) {
                return;
            }
            PackageManager pkgManager = mContext.getPackageManager();
            File apkFile = new File(generateApkFilePath(app));
            // An entry whose apk file is absent is skipped, and no result is awaited for it.
            if (apkFile.exists()) {
                int installFlag = 0;
                // Replace-existing lets the restore install over an app already on the device; the
                // storage flag then picks external or internal from the saved isInSdCard value.
                installFlag |= PackageManager.INSTALL_REPLACE_EXISTING;
                if (app.getIsInSdCard() == 1) {
                    installFlag |= ApkInstaller.INSTALL_EXTERNAL;
                } else {
                    installFlag |= PackageManager.INSTALL_INTERNAL;
                }
                ApkInstaller.installPackage(mContext, Uri.fromFile(apkFile), new PackageInstallObserver(app.getPkgName()), installFlag, app.getPkgName());
                // Block until the observer reports the install result
                waitForResult();
            }
        }
    }

    /**
     * A new binder callback is made for each install; it reports the package name it was built
     * with, not the packageName the system passes in.
     */
    private class PackageInstallObserver extends IPackageInstallObserver.Stub {
        private String mPkgName;

        public PackageInstallObserver(String pkgName) {
            super();
            mPkgName = pkgName;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            if (mUiHander != null) {
                Message mesg = mUiHander.obtainMessage(INSTALL_FINISH);
                mesg.arg1 = returnCode;
                mesg.obj = mPkgName;
                mUiHander.sendMessage(mesg);

            }
            installFinish = true;
            // The wake-up runs on a new thread that takes mLock, so the callback returns without
            // waiting to acquire the lock.
            Thread notify = new Thread() {
                public void run() {
                    synchronized (mLock) {
                        mLock.notify();
                    }
                }
            };
            notify.start();
        }
    }

    /**
     * Waits on mLock until installFinish is set, then resets it so the next install waits again;
     * an interrupt ends the wait early and only prints a stack trace.
     */
    public void waitForResult() {
        try {
            synchronized (mLock) {
                while (!installFinish) {
                    mLock.wait();
                }
                installFinish = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public InstallAppHandler(Context context, String appFolderPath, Handler uiHanlder) {
        this.mContext = context;
        this.mAppFolderPath = appFolderPath;
        this.mUiHander = uiHanlder;
    }

    /**
     * Joins the folder and package name with a single slash, e.g. "/backup/apps" and "com.a" give
     * "/backup/apps/com.a.apk"; a null package name gives "/backup/apps/.apk".
     */
    private String generateApkFilePath(AppInfo app) {
        String filePath = "";
        if (app != null) {
            String pkgName = app.getPkgName();
            if (pkgName == null) {
                pkgName = "";
            }
            StringBuilder builder = new StringBuilder(mAppFolderPath);
            if (!mAppFolderPath.endsWith("/")) {
                builder.append("/");
            }
            builder.append(pkgName);
            builder.append(".apk");
            filePath = builder.toString();
        }
        return filePath;
    }

    @Override
    public void onEntityEnd(BackupEntity.EntityType e) {
    }

}

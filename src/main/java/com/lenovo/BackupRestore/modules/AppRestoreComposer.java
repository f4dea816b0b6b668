/*
 * Restores apps through the Composer cycle. init fills mApkList, then isAfterLast and
 * implementComposeOneEntity walk it with mIdx, and onEnd deletes an extracted PC-sync zip. Each
 * entry goes to install, which starts an asynchronous install and blocks the calling thread on
 * mLock until InstallObserver, called by the installer, records the result code. mApkZip decides
 * how entries are read: when it is set, each entry name is unpacked from that zip into the cache,
 * installed, then deleted.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.content.pm.ApkInstaller;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.lenovo.BackupRestore.utils.BackupZip;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs backed-up APKs one at a time through the installer and reports each app's result.
 * The APKs are the params (absolute paths, in their order), else every APK in App/ of the backup
 * folder (or in the folder itself, for a backup/App folder). From a zip: its App/*.apk entries,
 * or the APKs of the application.zip inside a PC-sync zip, each unpacked to the cache first.
 */
public class AppRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/AppRestoreComposer";
    /**
     * Serves both as the entry name looked for inside a backup zip and as the file name of its
     * extracted copy in the cache.
     */
    private static final String PC_SYNC_APP_ZIP = "application.zip";
    /**
     * Absolute file paths when mApkZip is null; otherwise entry names inside mApkZip.
     */
    private List<String> mApkList;
    /** The zip the entries of mApkList are in; null when they are files. */
    private String mApkZip;
    private int mIdx;
    /**
     * Guards mInstallFinish and mInstallCode, which the composing thread reads and the installer
     * callback writes.
     */
    private final Object mLock = new Object();
    /**
     * Set to false before each install and to true by the callback.
     */
    private boolean mInstallFinish;
    private int mInstallCode;

    public AppRestoreComposer(Context context) {
        super(context);
    }

    public int getModuleType() {
        return 16;
    }

    public int getCount() {
        int count = mApkList == null ? 0 : mApkList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init() {
        // Reset so a second init starts over with an empty list.
        mIdx = 0;
        mApkZip = null;
        mApkList = new ArrayList<String>();
        if (mParams != null) {
            // Explicit paths are taken as given and in order; no zip or folder is searched.
            mApkList.addAll(mParams);
        } else if (ModuleFiles.isZip(mParentFolderPath)) {
            try {
                // An application.zip entry inside the zip marks a PC-sync backup.
                List<String> inner = BackupZip.GetFileList(mParentFolderPath, false, true, PC_SYNC_APP_ZIP);
                if (inner.isEmpty()) {
                    mApkZip = mParentFolderPath;
                    // Plain backup zip: only APKs directly under App/ match, with a
                    // case-insensitive extension. "App/foo.APK" matches; "App/sub/foo.apk" does
                    // not.
                    mApkList.addAll(BackupZip.GetFileList(mApkZip, false, true, "App/[^/]+\\.[aA][pP][kK]"));
                } else {
                    // PC-sync zip: application.zip is extracted to the cache and becomes the
                    // source, and any .apk entry in it matches.
                    mApkZip = new File(mContext.getCacheDir(), PC_SYNC_APP_ZIP).getPath();
                    BackupZip.unZipFile(mParentFolderPath, PC_SYNC_APP_ZIP, mApkZip);
                    mApkList.addAll(BackupZip.GetFileList(mApkZip, false, true, ".*\\.[aA][pP][kK]"));
                }
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                // A zip read failure fails init, after the error has been reported when a reporter
                // is set.
                return false;
            }
        } else if (mParentFolderPath != null) {
            File folder = new File(mParentFolderPath, "App");
            if (!folder.isDirectory()) {
                // With no App subfolder, the parent folder itself is searched, which covers a
                // parent that already is a backup/App folder.
                folder = new File(mParentFolderPath);
            }
            ArrayList<File> apks = FileUtils.getAllApkFileInFolder(folder);
            if (apks != null) {
                for (File apk : apks) {
                    mApkList.add(apk.getAbsolutePath());
                }
            }
        }
        return true;
    }

    public boolean isAfterLast() {
        return mApkList == null || mIdx >= mApkList.size();
    }

    protected boolean implementComposeOneEntity() {
        // mIdx advances before any work, so a failed entry is skipped rather than retried.
        String item = mApkList.get(mIdx++);
        File apk = new File(item);
        if (mApkZip != null) {
            // The entry is unpacked under its bare file name, replacing any earlier cache file of
            // that name.
            apk = new File(mContext.getCacheDir(), apk.getName());
            try {
                BackupZip.unZipFile(mApkZip, item, apk.getPath());
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
                return false;
            }
        }
        boolean result = install(apk);
        if (mApkZip != null) {
            // Only the temporary cache copy is deleted, whether or not the install worked; APKs
            // read straight from a folder are kept.
            apk.delete();
        }
        MyLogger.logD(CLASS_TAG, "install " + item + ": " + result);
        return result;
    }

    /**
     * Hands the APK to the installer and waits for its answer.
     */
    private boolean install(File apk) {
        synchronized (mLock) {
            // Cleared before starting, so a result left from the previous install is not taken as
            // this one's.
            mInstallFinish = false;
        }
        // INSTALL_REPLACE_EXISTING lets an app that is already installed be replaced.
        ApkInstaller.installPackage(mContext, Uri.fromFile(apk), new InstallObserver(),
                PackageManager.INSTALL_REPLACE_EXISTING, FileUtils.getNameWithoutExt(apk.getName()));
        synchronized (mLock) {
            // The loop handles spurious wakeups, and it skips waiting if the callback has already
            // set the flag.
            while (!mInstallFinish) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait at once, and the app counts as failed.
                    return false;
                }
            }
            // Any code other than INSTALL_SUCCEEDED counts as a failure.
            return mInstallCode == ApkInstaller.INSTALL_SUCCEEDED;
        }
    }

    private class InstallObserver extends IPackageInstallObserver.Stub {
        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            // Runs on the installer's callback thread; notifyAll wakes the thread blocked in
            // install.
            synchronized (mLock) {
                mInstallCode = returnCode;
                mInstallFinish = true;
                mLock.notifyAll();
            }
        }
    }

    public void onEnd() {
        super.onEnd();
        // Only the extracted application.zip is removed; when mApkZip is the backup zip itself, it
        // is left alone.
        if (mApkZip != null && !mApkZip.equals(mParentFolderPath)) {
            new File(mApkZip).delete();
        }
    }
}

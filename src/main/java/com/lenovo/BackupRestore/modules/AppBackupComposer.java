package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the APKs of the user's apps (all, or the package names in the params) to
 * <package>.apk in App/ of the backup folder; CMCC builds keep apps apart, in
 * SDCardUtils.getAppsBackupPath (<card>/backup/App).
 */
public class AppBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/AppBackupComposer";
    private List<ApplicationInfo> mAppList;
    private int mIdx;
    private File mFolder;

    public AppBackupComposer(Context context) {
        super(context);
    }

    /**
     * The installed apps a user can back up: not system apps, not this app, and not system or
     * vendor APKs whose code lives in an .odex beside them.
     */
    public static List<ApplicationInfo> getUserAppInfoList(Context context) {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        // Flag 0 asks for no extra package information.
        List<ApplicationInfo> allApps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo appInfo : allApps) {
            // This app itself is never backed up; its package name is matched case-insensitively.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && appInfo.packageName != null
                    && !appInfo.packageName.equalsIgnoreCase(context.getPackageName())
                    && !FileUtils.isIgnoreSystemVendorOdexApk(appInfo.sourceDir)) {
                result.add(appInfo);
            }
        }
        return result;
    }

    public int getModuleType() {
        // Same type 16 as AppRestoreComposer, which pairs the two.
        return 16;
    }

    public int getCount() {
        int count = mAppList == null ? 0 : mAppList.size();
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    public boolean init() {
        mIdx = 0;
        mAppList = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo appInfo : getUserAppInfoList(mContext)) {
            // Null params means all user apps. Listed names that are not installed user apps are
            // dropped silently.
            if (mParams == null || mParams.contains(appInfo.packageName)) {
                mAppList.add(appInfo);
            }
        }
        return true;
    }

    public boolean isAfterLast() {
        return mAppList == null || mIdx >= mAppList.size();
    }

    protected boolean implementComposeOneEntity() {
        // The index advances before any check, so a failing app is counted and skipped rather than
        // retried.
        ApplicationInfo appInfo = mAppList.get(mIdx++);
        // mFolder is null when onStart had no apps or no path, and then every app counts as
        // failed.
        if (mFolder == null || appInfo.sourceDir == null || !new File(appInfo.sourceDir).isFile()) {
            return false;
        }
        // Naming the file after the package lets restore pass the name without ".apk" to the
        // installer.
        return ModuleFiles.copyFile(new File(appInfo.sourceDir), new File(mFolder, appInfo.packageName + ".apk"), mReporter);
    }

    public void onStart() {
        super.onStart();
        // The folder is only created when there is something to back up.
        if (getCount() > 0) {
            String folder = AppFeatrue.IsCmcc(mContext) ? SDCardUtils.getAppsBackupPath(mContext)
                    : mParentFolderPath + File.separator + "App";
            // Checked because the apps path can be null.
            if (folder != null) {
                mFolder = new File(folder);
                mFolder.mkdirs();
            }
        }
    }
}

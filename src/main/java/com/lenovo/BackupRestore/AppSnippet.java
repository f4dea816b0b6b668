package com.lenovo.BackupRestore;

import android.graphics.drawable.Drawable;

/**
 * One application row of the app pickers: icon, label and package. On restore the entry is read
 * from an APK file and getFileName() is that APK's absolute path.
 */
public class AppSnippet {
    private Drawable mIcon;
    private CharSequence mName;
    private String mPackageName;
    private String mFileName;

    /**
     * For installed apps; getFileName() then stays null.
     */
    public AppSnippet(Drawable icon, CharSequence label, String packageName) {
        mIcon = icon;
        mName = label;
        mPackageName = packageName;
    }

    /**
     * For an APK file; fileName is the path AppRestoreActivity passes to RestoreService.
     */
    public AppSnippet(Drawable icon, CharSequence label, String packageName, String fileName) {
        this(icon, label, packageName);
        mFileName = fileName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public CharSequence getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getFileName() {
        return mFileName;
    }
}

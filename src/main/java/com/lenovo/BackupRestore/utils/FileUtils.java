/*
 * Mostly stateless static helpers, each working only on its arguments. The one shared state is
 * sContactOps, a static pool of Contacts provider operations. restoreContact2phone adds to it and
 * applies it once it is large, and restoreLessContact2Phone applies whatever remains. A contact
 * restore therefore calls restoreContact2phone for each contact and then restoreLessContact2Phone
 * once at the end. Because the pool is a single static list, everything queued by any caller goes
 * into the same batch.
 */
package com.lenovo.BackupRestore.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.lenovo.BackupRestore.AppSnippet;
import com.lenovo.BackupRestore.BackupEngine;
import com.lenovo.BackupRestore.R;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.json.contact.property.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers shared by the screens, the scanners and the restore engines: file sizes and
 * names, APK entries, JSON/ContentValues helpers and the batched contact insert of the .bk
 * restore.
 */
public class FileUtils {
    private static final String TAG = "BackupRestore/FileUtils";

    /**
     * The action whose resolving activities getLeSyncExist checks for.
     */
    private static final String LESYNC_LAUNCH_ACTION = "com.lenovo.leos.cloud.sync.intent.action.LAUNCH";

    /** Contacts provider operations are applied once the pool holds this many. */
    private static final int MAX_CONTACT_OPS_IN_ONE_BATCH = 400;

    /**
     * Raw contact rows and their data rows are queued here. Data rows refer to their raw contact
     * by its index in this list, so the list is emptied only as a whole.
     */
    private static ArrayList<ContentProviderOperation> sContactOps = new ArrayList<ContentProviderOperation>();

    /**
     * Sums the lengths of every file under the folder, recursively. A null or missing path gives
     * 0, and a folder that cannot be listed adds 0.
     */
    public static long computeAllFileSizeInFolder(File file) {
        long size = 0;
        if (file == null || !file.exists()) {
            return size;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += computeAllFileSizeInFolder(f);
            }
        }
        return size;
    }

    /**
     * Children are deleted first because File.delete removes only empty folders. The result
     * reflects only the delete of the top file or folder.
     */
    public static boolean deleteFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFileOrFolder(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * Empties the folder but keeps the folder itself.
     */
    public static void deleteFoldsAllFile(String dirPath) {
        if (dirPath == null) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFileOrFolder(f);
            }
        }
    }

    public static int getAlertDialogWarningIcon(Context context) {
        return android.R.drawable.ic_dialog_alert;
    }

    public static ArrayList<File> getAllApkFileInFolder(File folder) {
        // A path that is not a folder gives null, while a folder with no APKs gives an empty list.
        if (folder == null || !folder.isDirectory()) {
            return null;
        }
        ArrayList<File> apkList = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                String ext = getExt(f);
                // The extension is compared case-insensitively, so "X.APK" counts. Subfolders are
                // not searched.
                if (f.isFile() && ext != null && ext.equalsIgnoreCase("apk")) {
                    apkList.add(f);
                }
            }
        }
        return apkList;
    }

    /**
     * Reads label, icon and package of an APK file; null when the file cannot be parsed.
     */
    public static AppSnippet getAppSnippet(Context context, String apkPath) throws XmlPullParserException, IOException {
        if (context == null || apkPath == null || !new File(apkPath).isFile()) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, 0);
        // An archive the package manager cannot parse yields null here.
        if (pkgInfo == null || pkgInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        // the archive's resources are found through these paths
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return new AppSnippet(appInfo.loadIcon(pm), appInfo.loadLabel(pm), pkgInfo.packageName, apkPath);
    }

    public static String getDisplaySize(long bytes, Context context) {
        // For example, 1536 bytes gives "1.5" in file_size_kb, and 1048576 gives "1.0" in
        // file_size_mb. Locale.US keeps the dot as the decimal separator.
        if (bytes < 1024) {
            return context.getString(R.string.less_1K);
        } else if (bytes < 1024 * 1024) {
            return context.getString(R.string.file_size_kb, String.format(Locale.US, "%.1f", bytes / 1024.0));
        }
        return context.getString(R.string.file_size_mb, String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0)));
    }

    public static String getExt(File file) {
        if (file == null) {
            return null;
        }
        return getExt(file.getName());
    }

    public static String getExt(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // Null when there is no dot, when the last dot is in a folder name ("a.b/c"), or when the
        // name ends in a dot. For "x.tar.gz" the result is "gz".
        if (dot < 0 || dot < fileName.lastIndexOf('/') || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    public static String getNameWithoutExt(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A path with no dot in its last segment is returned unchanged; "/system/app/X.apk"
        // becomes "/system/app/X".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    public static String getLabel(Context context, ApplicationInfo appInfo) {
        CharSequence label = appInfo.loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    /**
     * Whether an app answers the sync app's launch action, the one the R.id.lesync menu item sends.
     */
    public static boolean getLeSyncExist(Context context) {
        Intent intent = new Intent(LESYNC_LAUNCH_ACTION);
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which an
        // implicit startActivity needs.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The internal card, which holds the notepad's media folders.
     */
    public static String getLenovoNotepadRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static JSONObject getObjFromJson(JSONObject jsonObj, String key) {
        if (jsonObj == null) {
            return null;
        }
        return jsonObj.optJSONObject(key);
    }

    public static String getValueFromJson(JSONObject jsonObj, String key) {
        // isNull is true both for a missing key and for a JSON null, so both give null rather than
        // the text "null".
        if (jsonObj == null || key == null || jsonObj.isNull(key)) {
            return null;
        }
        return jsonObj.optString(key, null);
    }

    /**
     * Each array element is unpacked into a new T; elements that fail to unpack are dropped.
     * Never null.
     */
    public static <T extends IUnpackable> ArrayList<T> getValuesArrayFromJson(JSONObject jsonObj, String key, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<T>();
        // A missing key or a non-array value gives an empty list.
        JSONArray array = jsonObj == null ? null : jsonObj.optJSONArray(key);
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            if (element == null) {
                continue;
            }
            try {
                // newInstance needs a public no-argument constructor on T. When it fails, the
                // element is logged and skipped.
                T t = clazz.newInstance();
                // Each element is passed to unpack as its JSON text.
                if (t.unpack(element.toString())) {
                    list.add(t);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Result codes of ResultDialog.ResultEntity: 0 success, -1 fail, 1 no content, 2 part success.
     */
    public static int getResultEntityResultFromBackupResult(BackupEngine.BackupResultType result) {
        if (result == BackupEngine.BackupResultType.Success) {
            return 0;
        } else if (result == BackupEngine.BackupResultType.EmptyData) {
            return 1;
        } else if (result == BackupEngine.BackupResultType.PartSuccess) {
            return 2;
        }
        // Any other result, including null, maps to -1.
        return -1;
    }

    public static String getStringFromCursor(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Checking the index avoids calling getString(-1) when the cursor lacks the column.
        if (index < 0) {
            return null;
        }
        return cursor.getString(index);
    }

    public static boolean isChineseLanguage() {
        // Only the language code is compared, so every Chinese region counts.
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }

    public static boolean isEmptyFolder(File file) {
        if (file == null || !file.isDirectory()) {
            return false;
        }
        // A folder that cannot be listed counts as empty.
        String[] names = file.list();
        return names == null || names.length == 0;
    }

    /**
     * A system or vendor APK that was odexed: its classes live in the .odex beside it, so the APK
     * alone cannot be reinstalled.
     */
    public static boolean isIgnoreSystemVendorOdexApk(String sourceDir) {
        if (sourceDir == null || !(sourceDir.startsWith("/system/") || sourceDir.startsWith("/vendor/"))) {
            return false;
        }
        // For example, "/system/app/X.apk" is ignored when "/system/app/X.odex" exists.
        return new File(getNameWithoutExt(sourceDir) + ".odex").exists();
    }

    /**
     * Whether the backup keeps its messages in the vMessage file Sms/sms.vmsg: an entry of the zip,
     * or a file under the backup folder.
     */
    public static boolean isMtkOldSmsData(String restorePath) {
        if (restorePath == null) {
            return false;
        }
        String ext = getExt(restorePath);
        // A .zip path is opened as an archive, and an archive that cannot be opened counts as
        // lacking the file. Any other path is treated as a backup folder.
        if (ext != null && ext.equalsIgnoreCase("zip")) {
            try {
                // The escaped dot makes the pattern match only the entry named exactly
                // Sms/sms.vmsg.
                return !BackupZip.GetFileList(restorePath, false, true, "Sms/sms\\.vmsg").isEmpty();
            } catch (IOException e) {
                return false;
            }
        }
        return new File(restorePath, "Sms/sms.vmsg").exists();
    }

    public static InputStream openAppSdFileInputStream(String path) throws IOException {
        if (path == null || !new File(path).isFile()) {
            // A missing path gives null instead of throwing. The caller owns the stream and must
            // close it.
            return null;
        }
        return new FileInputStream(path);
    }

    public static void putNotNullContentValues(ContentValues values, String key, String value) {
        // A null value is skipped, so any value already under the key stays.
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putNotNullJsonArray(JSONObject jsonObj, String key, JSONArray value) {
        if (value != null) {
            try {
                jsonObj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void putNotNullJsonObj(JSONObject jsonObj, String key, JSONObject value) {
        if (value != null) {
            try {
                jsonObj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void putNotNullJsonValue(JSONObject jsonObj, String key, String value) {
        if (value != null) {
            try {
                jsonObj.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a raw contact and its data rows; the pool is applied once it is large enough, the
     * rest by restoreLessContact2Phone.
     */
    public static boolean restoreContact2phone(Contact contact, Context context) {
        if (contact == null || context == null) {
            return false;
        }
        // The raw contact's position in the pool is taken before it is added. Its data rows use
        // this position as a back reference to read the new RAW_CONTACT_ID; for example, with 398
        // queued operations the raw contact sits at 398.
        int rawContactIndex = sContactOps.size();
        // A null account name and type store the contact without an account. Yield points let the
        // provider commit between contacts during a long batch.
        sContactOps.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withYieldAllowed(true).build());
        HashMap<Uri, ArrayList<ContentValues>> insertMap = contact.prepareInsert();
        for (Map.Entry<Uri, ArrayList<ContentValues>> entry : insertMap.entrySet()) {
            for (ContentValues values : entry.getValue()) {
                sContactOps.add(ContentProviderOperation.newInsert(entry.getKey())
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValues(values).build());
            }
        }
        // The size is checked only after the whole contact is queued, so a contact's operations
        // are never split across batches and a batch can go past 400. The return value covers the
        // entire batch, including other contacts' operations.
        if (sContactOps.size() >= MAX_CONTACT_OPS_IN_ONE_BATCH) {
            return applyContactBatch(context);
        }
        return true;
    }

    public static void restoreLessContact2Phone(Context context) {
        // Must run after the last contact, or a final pool under 400 operations is never applied.
        applyContactBatch(context);
    }

    private static boolean applyContactBatch(Context context) {
        if (sContactOps.isEmpty()) {
            return true;
        }
        boolean ret = true;
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, sContactOps);
        } catch (Exception e) {
            ret = false;
            MyLogger.logE(TAG, "applyContactBatch fail: " + e.getMessage());
        } finally {
            // The pool is cleared even on failure, so a failed batch is dropped as a whole and
            // later back-reference indexes start again from 0.
            sContactOps.clear();
        }
        return ret;
    }
}

/*
 * Scans backup folders on internal and external storage on a background thread and reports what it
 * finds to a Handler. startScan starts a ScanThread, whose run gathers personal data under
 * backup/Data, .bk files from two BackupAndRestore/backup and backup folders, .zip files from
 * several external folders, and one app entry per backup/App folder. Each file becomes a
 * BackupFilePreview, and each list is sorted newest first. The map of lists goes out as one
 * message, sent under mLock, so quitScan or setHandler can stop it or send it elsewhere.
 * mIsCanceled is checked between steps so a cancelled scan stops early and sends nothing.
 */
package com.lenovo.BackupRestore.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BackupFileScanner {
    private static final String CLASS_TAG = "BackupRestore/BackupFileScanner";
    /**
     * Receives the result message; may be replaced by setHandler while a scan runs, so it is
     * written and read under mLock.
     */
    private Handler mHandler;
    /**
     * Serialises handler replacement, quitScan and the thread's final send.
     */
    private Object mLock = new Object();
    private Context mContext = null;
    /**
     * Non-null from startScan until quitScan or the end of run clears it; isScanning reports
     * exactly this.
     */
    private ScanThread mScanThread ;

    public BackupFileScanner(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        // A null handler is only logged; scans still run, but their result is dropped unless
        // setHandler supplies one before the send.
        if(null == mHandler){
            MyLogger.logE(CLASS_TAG,"constuctor maybe failed!cause mHandler is null");
        }
    }

    public void setHandler(Handler handler) {
        synchronized (mLock) {
            mHandler = handler;
        }
    }

    /**
     * Reads mScanThread without the lock, so the answer can lag behind a concurrent quitScan or
     * thread exit.
     */
    public boolean isScanning() {
        if (mScanThread != null)
            return true;
        else
            return false;
    }

    /**
     * Replaces the reference without cancelling a thread already running; that older thread still
     * finishes and sends unless cancelled.
     */
    public void startScan() {
        mScanThread = new ScanThread();
        mScanThread.start();
    }

    /**
     * Cancelling under mLock means either the thread has already sent its message, or it will see
     * mIsCanceled and send nothing.
     */
    public void quitScan() {
        synchronized (mLock) {
            if (mScanThread != null) {
                mScanThread.cancel();
                mScanThread = null;
                MyLogger.logV(CLASS_TAG, "quitScan");
            }
        }
    }

    private class ScanThread extends Thread {
        /**
         * Set from the caller's thread and read by the scan thread without volatile or the lock,
         * so the scan may notice it late; the final send re-checks it under mLock.
         */
        boolean mIsCanceled = false;

        public void cancel() {
            mIsCanceled = true;
        }

        /**
         * Returns null for a null or empty array or on cancel; otherwise keeps every entry that
         * FileUtils does not consider an empty folder.
         */
        private File[] filterFile(File[] fileList) {
            File[] resultFiles = null;
            if (fileList == null)
                return resultFiles;
            if (fileList.length == 0)
                return resultFiles;
            List<File> fileArray = new ArrayList<File>();
            if (fileArray == null)
                return resultFiles;

            for (File temp : fileList) {
                if (mIsCanceled)
                    break;
                boolean emptyFolder = FileUtils.isEmptyFolder(temp);
                if (!emptyFolder) {
                    fileArray.add(temp);
                }
            }
            if (!mIsCanceled) {
                resultFiles = fileArray.toArray(new File[0]);
            }
            return resultFiles;
        }

        /**
         * Returns null for a null path, a cancelled scan, or a folder that is missing, unreadable
         * or empty.
         */
        private File[] scanBackupFiles(String path) {
            File[] resultFiles = null;
            if ((path == null)||(mIsCanceled)) {
                return resultFiles;
            }
            File folderFile = new File(path);
            if (folderFile == null || !folderFile.exists()) {
                return resultFiles;
            }
            File[] fileList = folderFile.listFiles();
            if (fileList == null || fileList.length == 0) {
                return resultFiles;
            }
            resultFiles = filterFile(fileList);
            return resultFiles;
        }

        /**
         * Has no exists check; listFiles gives null for a missing folder, so that case still
         * returns null, while an empty folder gives an empty list.
         */
        private List<File> filterFileWithPath(String path) {
            List<File> longFiles = null;
            if (path == null) {
                return longFiles;
            }
            if (path.isEmpty()) {
                return longFiles;
            }
            File folderFile = new File(path);
            File[] fileList = folderFile.listFiles();
            if (fileList == null) {
                return longFiles;
            }
            longFiles = new ArrayList<File>();
            if (longFiles == null) {
                return longFiles;
            }

            for (File temp : fileList) {
                if (mIsCanceled)
                    break;
                if (FileUtils.isEmptyFolder(temp)) {
                    continue;
                }
                longFiles.add(temp);
            }
            // A cancelled pass returns null instead of a partial list, so callers add nothing from
            // it.
            if (mIsCanceled) {
                longFiles = null;
            }
            return longFiles;
        }

        /**
         * Lists one folder and keeps files with extension bk (any case) that are at least 16 bytes
         * long and not empty folders. Returns null for a null, empty, missing, unreadable or empty
         * folder, or when cancelled.
         */
        private List<File> filterJsonFileWithPath(String path) {
            List<File> longFiles = null;
            if (path == null) {
                return longFiles;
            }
            if (path.isEmpty()) {
                return longFiles;
            }
            File folderFile = new File(path);
            if (folderFile == null || !folderFile.exists()) {
                return longFiles;
            }
            File[] fileList = folderFile.listFiles();
            if (fileList == null) {
                return longFiles;
            }
            if (fileList.length == 0) {
                return longFiles;
            }
            longFiles = new ArrayList<File>();
            if (longFiles == null) {
                return longFiles;
            }
            for (File temp : fileList) {
                if (mIsCanceled)
                    break;
                if (temp == null)
                    continue;
                if (FileUtils.isEmptyFolder(temp)) {
                    continue;
                }
                String ext = FileUtils.getExt(temp);
                if (temp.length() >= 16 && ext != null && ext.equalsIgnoreCase("bk")) {
                    longFiles.add(temp);
                }
            }
            if (mIsCanceled) {
                longFiles = null;
            }
            return longFiles;
        }

        private File[] scanAllJsonBackupFiles() {
            File[] backupFiles = null;
            List<File> comBackupFiles = new ArrayList<File>();
            if(comBackupFiles == null){
                return backupFiles;
            }
            String internalCardPath = SDCardUtils.getInternelCardPath(mContext);
            String externalCardPath = SDCardUtils.getExternelCardPath(mContext);
            List<File> tempbackuplist = null;
            String commonBackupFile = null;

            if (internalCardPath != null && !mIsCanceled) {
                commonBackupFile = internalCardPath + File.separator + "BackupAndRestore"+File.separator+"backup";
                tempbackuplist = filterJsonFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);

                }

            }

            if (externalCardPath != null && !mIsCanceled) {
                commonBackupFile = externalCardPath + File.separator + "BackupAndRestore"+File.separator + "backup";
                tempbackuplist = filterJsonFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);
                }
            }

            if (internalCardPath != null && !mIsCanceled) {
                commonBackupFile = internalCardPath + File.separator + "backup";
                tempbackuplist = filterJsonFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);
                }

            }


            if (externalCardPath != null && !mIsCanceled) {
                commonBackupFile = externalCardPath + File.separator+"backup";
                tempbackuplist = filterJsonFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);
                }
            }
            // The order of the four folders above is kept here, though generateBackupFileItems
            // later re-sorts by backup time.
            backupFiles  = comBackupFiles.toArray(new File[0]);
            return backupFiles;
        }

        private File[] scanJsonBackupFiles() {
            return scanAllJsonBackupFiles();
        }

        /**
         * Like the bk filter but for zip files; entries shorter than 16 bytes are dropped before
         * the empty-folder check, so the later length test never fails.
         */
        private List<File> filterZipFileWithPath(String path) {
            List<File> longFiles = null;
            if (path == null) {
                return longFiles;
            }
            if (path.isEmpty()) {
                return longFiles;
            }
            File folderFile = new File(path);
            if (folderFile == null || !folderFile.exists()) {
                return longFiles;
            }
            File[] fileList = folderFile.listFiles();
            if (fileList == null) {
                return longFiles;
            }
            if (fileList.length == 0) {
                return longFiles;
            }
            longFiles = new ArrayList<File>();
            if (longFiles == null) {
                return longFiles;
            }
            for (File temp : fileList) {
                if (mIsCanceled)
                    break;
                if (temp == null)
                    continue;
                if (temp.length() < 16) {
                    continue;
                }
                if (FileUtils.isEmptyFolder(temp)) {
                    continue;
                }
                String ext = FileUtils.getExt(temp);
                if (temp.length() >= 16 && ext != null && ext.equalsIgnoreCase("zip")) {
                    longFiles.add(temp);
                }
            }
            if (mIsCanceled) {
                longFiles = null;
            }
            return longFiles;
        }

        /**
         * Returns null only when there is no external card path, which makes run leave zipData out
         * of the map. Otherwise an array is returned, possibly empty.
         */
        private File[] scanZipBackupFiles() {
            File[] backupFiles = null;
            String zipStoragePath = SDCardUtils.getExternelCardPath(mContext);
            String zipDataStoragePath;
            if (zipStoragePath == null)
                return backupFiles;

            List<File> comBackupFiles = new ArrayList<File>();
            if(comBackupFiles == null){
                return backupFiles;
            }
            List<File> tempbackuplist = null;
            String commonBackupFile = null;


            // With external path X, the folders read are X/.backup, X/backup/Data, X/backup/App
            // and X/backup, in that order.
            commonBackupFile = zipStoragePath + File.separator + ".backup";
            if (commonBackupFile != null && !mIsCanceled) {
                tempbackuplist = filterZipFileWithPath(commonBackupFile);
                if (tempbackuplist != null) {
                    comBackupFiles.addAll(tempbackuplist);
                }

            }


            // zipStoragePath now holds X/backup, and the App folder and the final scan of X/backup
            // itself are built from it.
            zipStoragePath = zipStoragePath + File.separator + "backup";
            commonBackupFile = zipStoragePath + File.separator + "Data";
            if (commonBackupFile != null && !mIsCanceled) {
                tempbackuplist = filterZipFileWithPath(commonBackupFile);
                if (tempbackuplist != null) {
                    comBackupFiles.addAll(tempbackuplist);
                }
            }

            zipDataStoragePath = zipStoragePath + File.separator + "App";
            if (zipDataStoragePath != null && !mIsCanceled) {
                tempbackuplist = filterZipFileWithPath(zipDataStoragePath);
                if (tempbackuplist != null) {
                    comBackupFiles.addAll(tempbackuplist);
                }
            }

            zipDataStoragePath = zipStoragePath;
            if (zipDataStoragePath != null && !mIsCanceled) {
                tempbackuplist = filterZipFileWithPath(zipDataStoragePath);
                if (tempbackuplist != null) {
                    comBackupFiles.addAll(tempbackuplist);
                }
            }

            backupFiles  = comBackupFiles.toArray(new File[0]);
            return backupFiles;

        }

        // Empty or zero-sized backups found here are deleted from storage.
        private List<File> filterPersonalFileWithPath(String path) {
            List<File> longFiles = null;
            if (path == null) {
                return longFiles;
            }
            if (path.isEmpty()) {
                return longFiles;
            }
            File folderFile = new File(path);
            if (folderFile == null || !folderFile.exists()) {
                return longFiles;
            }
            File[] fileList = folderFile.listFiles();
            if (fileList == null) {
                return longFiles;
            }
            if (fileList.length == 0) {
                return longFiles;
            }
            longFiles = new ArrayList<File>();
            if (longFiles == null) {
                return longFiles;
            }

            // Deletions already done stay on disk even if a cancel later turns the return value
            // into null.
            for (File temp : fileList) {
                if (mIsCanceled)
                    break;

                if (null == temp)
                    continue;

                if (FileUtils.isEmptyFolder(temp)) {
                    FileUtils.deleteFileOrFolder(temp);
                    continue;
                }

                // An entry that is not an empty folder but whose files total zero bytes is also
                // deleted rather than listed.
                if (0 == FileUtils.computeAllFileSizeInFolder(temp)) {
                    FileUtils.deleteFileOrFolder(temp);
                    continue;
                }
                longFiles.add(temp);

            }
            if (mIsCanceled) {
                longFiles = null;
            }
            return longFiles;
        }

        /**
         * Reads backup/Data on the internal card, then on the external card. It returns an array
         * even when both paths are null, and while scanning it deletes empty or zero-sized entries
         * it finds.
         */
        private File[] scanAllBackupFiles() {
            File[] backupFiles = null;
            List<File> comBackupFiles = new ArrayList<File>();
            String internalCardPath = SDCardUtils.getInternelCardPath(mContext);
            String externalCardPath = SDCardUtils.getExternelCardPath(mContext);
            List<File> tempbackuplist = null;
            String commonBackupFile = null;
            if (internalCardPath != null && !mIsCanceled) {
                commonBackupFile = internalCardPath + File.separator+"backup"+File.separator+"Data";
               tempbackuplist = filterPersonalFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);
                }

            }

            if (externalCardPath != null && !mIsCanceled) {
                commonBackupFile = externalCardPath + File.separator + "backup"+File.separator + "Data";
                tempbackuplist = filterPersonalFileWithPath(commonBackupFile);
                if(tempbackuplist != null){
                    comBackupFiles.addAll(tempbackuplist);
                }
            }




            backupFiles  = comBackupFiles.toArray(new File[0]);


             return backupFiles;
        }
        private File[] scanPersonalBackupFiles() {
            return scanAllBackupFiles();
        }

        @Override
        public void run() {
            // Personal data is scanned first, so its deletions happen before the bk, zip and app
            // scans.
            File[] personalBackupFiles = scanPersonalBackupFiles();
            // Keys: personalData (always present), jsonData (always present since that scan never
            // returns null), zipData (only with an external path), appData (only if either card
            // path exists). After a cancel a present key can map to null.
            HashMap<String, List<BackupFilePreview>> fileMap = new HashMap<String, List<BackupFilePreview>>();
            List<BackupFilePreview> personalDatas = generateBackupFileItems(personalBackupFiles);
            // The zip scan that follows also lists X/backup/App on the external card, so .zip
            // files there appear in zipData as well as in appData.
            File[] jsonBackupFiles = scanJsonBackupFiles();
            if(jsonBackupFiles != null){
                List<BackupFilePreview> JsonDatas = generateBackupFileItems(jsonBackupFiles);
                fileMap.put("jsonData",JsonDatas);
            }

            File[] zipBackupFiles = scanZipBackupFiles();

            if(zipBackupFiles != null){
                List<BackupFilePreview> ZipDatas = generateBackupFileItems(zipBackupFiles);
                fileMap.put("zipData",ZipDatas);
            }

            fileMap.put("personalData",personalDatas);

            // The app-backup section below does not check mIsCanceled; after a cancel it still
            // runs and may delete folder contents, and only the send is suppressed.
            String internalCardPath = SDCardUtils.getInternelCardPath(mContext);
            String externalCardPath = SDCardUtils.getExternelCardPath(mContext);
            String commonBackupFile =null;
            if (internalCardPath != null) {
                commonBackupFile = new String(internalCardPath+File.separator+"backup"+File.separator+"App");
            }

            List<BackupFilePreview> appItems = null;
            // The whole App folder becomes a single preview item, not one per file inside it.
            if(commonBackupFile != null){
                File commonBackupFolderFile = new File(commonBackupFile);
                if(appItems == null){
                    appItems = new ArrayList<BackupFilePreview>();
                }
                if(commonBackupFolderFile.exists()){
                    if (!FileUtils.isEmptyFolder(commonBackupFolderFile)) {
                        BackupFilePreview item = new BackupFilePreview(mContext, commonBackupFolderFile);
                        if (item != null) {
                            // A zero size makes the contents of the folder be deleted instead of
                            // listing it as a backup.
                            if(0 == item.getFileSize()){
                                FileUtils.deleteFoldsAllFile(commonBackupFile);
                            }else {
                                appItems.add(item);
                            }

                        }
                    }
                }
            }
            String externalcommonBackupFile =null;

            if (externalCardPath != null) {
                externalcommonBackupFile = new String(externalCardPath+File.separator+"backup"+File.separator+"App");
            }
            // Same handling for the external card; both items go into the same appItems list,
            // internal first.
            if(externalcommonBackupFile != null){
                File commonBackupFolderFile = new File(externalcommonBackupFile);
                if(appItems == null){
                    appItems = new ArrayList<BackupFilePreview>();
                }
                if(commonBackupFolderFile.exists()){
                    if (!FileUtils.isEmptyFolder(commonBackupFolderFile)) {
                        BackupFilePreview item = new BackupFilePreview(mContext, commonBackupFolderFile);
                        if (item != null) {
                            if(0 == item.getFileSize()){
                                FileUtils.deleteFoldsAllFile(externalcommonBackupFile);
                            }else {
                                appItems.add(item);
                            }
                        }
                    }


                }

            }


            // appItems is created whenever either path is non-null, so the appData value put here
            // is never null.
            if(commonBackupFile != null || externalcommonBackupFile != null){
                fileMap.put("appData",appItems);
            }
            // The send is guarded by mLock so it cannot interleave with setHandler or quitScan;
            // a cancel that took the lock first suppresses the message entirely.
            synchronized (mLock) {
                if (!mIsCanceled) {
                    if (mHandler != null) {
                        // The message has what value 1282 and the whole map as obj; the Handler's
                        // own thread receives it.
                        Message msg = mHandler.obtainMessage(1282, fileMap);
                        mHandler.sendMessage(msg);
                    }
                }
            }
            // Cleared only while it still names this thread, so an older cancelled thread finishing
            // leaves the reference of a scan started after quitScan alone.
            if (mScanThread == this) {
                mScanThread = null;
            }
        }

        /**
         * Returns null for null input or a cancelled scan, so a cancel at any point makes the map
         * value null rather than partial. Null entries are skipped.
         */
        private List<BackupFilePreview> generateBackupFileItems(File[] files) {
            if (files == null || mIsCanceled) {
                return null;
            }
            List<BackupFilePreview> result = new ArrayList<BackupFilePreview>();
            if (result == null) {
                return result;
            }
            for (File item : files) {
                if(mIsCanceled)
                    break;
                if(null == item)
                   continue;
                BackupFilePreview backupFile = new BackupFilePreview(mContext ,item);
                if (backupFile != null) {
                    result.add(backupFile);
                }
            }
            // Sorting is skipped when cancelled because the list is discarded anyway.
            if (!mIsCanceled) {
                sort(result);
            } else {
                result = null;
            }
            return result;
        }

        // Newest backups first.
        private void sort(List<BackupFilePreview> backupFileList) {

            // Sorts in place, descending by getBackupTimeMS. With object1 at 2000 and object2 at
            // 1000 the result is -1, so the newer object1 comes first. Equal times compare as 0,
            // and Collections.sort keeps equal items in their folder order.
            Collections.sort(backupFileList, new Comparator<BackupFilePreview>() {
                @Override
                public int compare(BackupFilePreview object1, BackupFilePreview object2) {
                    int result = 0;
                    // A null element compares equal to anything, so nulls stay where they are.
                    if (object1 == null || object2 == null) {
                        result = 0;
                    } else {
                        long dateLeft = object1.getBackupTimeMS();
                        long dateRight = object2.getBackupTimeMS();
                        if (dateLeft != dateRight) {
                            result = (dateRight < dateLeft) ? -1 : 1;
                        } else {
                            result = 0;
                        }
                    }

                    return result;
                }
            });


        }
    }

}

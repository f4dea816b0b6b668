package com.lenovo.BackupRestore;

import android.content.Context;

import com.lenovo.BackupRestore.modules.AppBackupComposer;
import com.lenovo.BackupRestore.modules.CalendarBackupComposer;
import com.lenovo.BackupRestore.modules.CallLogBackupComposer;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.modules.ContactBackupComposer;
import com.lenovo.BackupRestore.modules.MmsBackupComposer;
import com.lenovo.BackupRestore.modules.MusicBackupComposer;
import com.lenovo.BackupRestore.modules.NoteBookBackupComposer;
import com.lenovo.BackupRestore.modules.PictureBackupComposer;
import com.lenovo.BackupRestore.modules.SmsBackupComposer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs the backup composers of the selected modules into a new folder
 * <card>/backup/Data/<yyyyMMddHHmmss> (an apps-only backup on CMCC builds: into <card>/backup/App),
 * one module after another on a worker thread. Each
 * module's result reaches the ProgressReporter through Composer.onEnd; the run ends with
 * Success or Cancel.
 */
public class BackupEngine extends ComposerEngine {
    private static final String CLASS_TAG = "BackupRestore/BackupEngine";

    public enum BackupResultType {
        Success, Fail, EmptyData, PartSuccess
    }

    public interface OnBackupDoneListner {
        void onFinishBackup(RestoreResultType result);
    }

    private static BackupEngine sSelfInstance;

    private ArrayList<String> mSmsInboxParams;
    private ArrayList<String> mSmsSentParams;
    private ArrayList<String> mMmsInboxParams;
    private ArrayList<String> mMmsSentParams;
    /** The run writes into the existing backup/App folder rather than a new folder of its own. */
    private boolean mIsAppsFolder;
    private OnBackupDoneListner mBackupDoneListner;

    private BackupEngine(Context context, ProgressReporter reporter) {
        super(context, reporter, false);
    }

    /**
     * Later calls keep the one engine but swap in the new context and reporter, so a running
     * backup reports to the newest screen.
     */
    public static synchronized BackupEngine getInstance(Context context, ProgressReporter reporter) {
        if (null == sSelfInstance) {
            sSelfInstance = new BackupEngine(context, reporter);
        } else {
            sSelfInstance.mContext = context;
            sSelfInstance.mReporter = reporter;
        }
        return sSelfInstance;
    }

    public void setOnBackupDoneListner(OnBackupDoneListner l) {
        mBackupDoneListner = l;
    }

    /**
     * Module codes: 1, 2, 4, 8, 16, 32, 64 (SMS and MMS), 128, 256, 512. Clears the params of an
     * earlier run, so the params are set after this call.
     */
    public void setBackupModelList(ArrayList<Integer> modelList) {
        mModuleList = modelList;
        mParasMap.clear();
        mSmsInboxParams = null;
        mSmsSentParams = null;
        mMmsInboxParams = null;
        mMmsSentParams = null;
    }

    public void setBackupItemParam(int modelType, ArrayList<String> paramList) {
        mParasMap.put(modelType, paramList);
    }

    public void setBackupMsgParams(ArrayList<String> smsInbox, ArrayList<String> smsSent,
            ArrayList<String> mmsInbox, ArrayList<String> mmsSent) {
        mSmsInboxParams = smsInbox;
        mSmsSentParams = smsSent;
        mMmsInboxParams = mmsInbox;
        mMmsSentParams = mmsSent;
    }

    public String getBackupFolderPath() {
        return mFolder;
    }

    /**
     * Creates the timestamped folder under the chosen card's backup/Data (for an apps-only backup
     * on CMCC builds: backup/App) and starts the worker. Returns false while a backup runs, with
     * no module selected, or when the folder cannot be made.
     */
    public boolean startBackup() {
        // A second start during a run is refused instead of replacing the module list.
        if (isRunning() || mModuleList == null || mModuleList.size() == 0) {
            return false;
        }
        // CMCC builds keep apps apart, in <card>/backup/App, where AppBackupComposer writes them
        mIsAppsFolder = AppFeatrue.IsCmcc(mContext) && mModuleList.size() == 1 && mModuleList.get(0) == 16;
        String dataPath = mIsAppsFolder ? SDCardUtils.getAppsBackupPath(mContext)
                : SDCardUtils.getPersonalDataBackupPath(mContext);
        // Null when no backup storage is available.
        if (dataPath == null) {
            MyLogger.logE(CLASS_TAG, "startBackup: no storage");
            return false;
        }
        // The name has 14 digits and changes once a second, so two starts in the same second get
        // the same name and the second fails at mkdirs.
        File folder = mIsAppsFolder ? new File(dataPath)
                : new File(dataPath, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // mkdirs is false for an existing folder: the shared apps folder may exist, but a data
        // folder never reuses an earlier backup's folder.
        if (!folder.mkdirs() && !(mIsAppsFolder && folder.isDirectory())) {
            MyLogger.logE(CLASS_TAG, "startBackup: cannot create " + folder);
            return false;
        }
        // Set before start() so getBackupFolderPath gives this run's folder.
        mFolder = folder.getAbsolutePath();
        start();
        return true;
    }

    public void continueBackup() {
        resume();
    }

    @Override
    protected void setupComposer() {
        // Composers are added in module list order; duplicate codes add their composers twice.
        for (int model : mModuleList) {
            switch (model) {
                case 1:
                    addComposer(new ContactBackupComposer(mContext), model);
                    break;
                case 2:
                    addComposer(new SmsBackupComposer(mContext), model);
                    break;
                case 4:
                    addComposer(new MmsBackupComposer(mContext), model);
                    break;
                case 64:
                    // Code 64 adds both message composers under one module code.
                    addComposer(new SmsBackupComposer(mContext), model);
                    addComposer(new MmsBackupComposer(mContext), model);
                    break;
                case 8:
                    addComposer(new CalendarBackupComposer(mContext), model);
                    break;
                case 16:
                    addComposer(new AppBackupComposer(mContext), model);
                    break;
                case 32:
                    addComposer(new PictureBackupComposer(mContext), model);
                    break;
                case 128:
                    addComposer(new MusicBackupComposer(mContext), model);
                    break;
                case 256:
                    addComposer(new NoteBookBackupComposer(mContext), model);
                    break;
                case 512:
                    addComposer(new CallLogBackupComposer(mContext), model);
                    break;
                default:
                    // An unknown code is skipped; the other modules still run.
                    MyLogger.logE(CLASS_TAG, "unknown module " + model);
                    break;
            }
        }
    }

    @Override
    protected void addComposer(Composer composer, int model) {
        // Every composer gets the message params, not only SMS and MMS; they are null unless set
        // after setBackupModelList.
        composer.setBackupMsgParams(mSmsInboxParams, mSmsSentParams, mMmsInboxParams, mMmsSentParams);
        super.addComposer(composer, model);
    }

    /** A cancelled backup is incomplete, so its new folder does not stay as a backup. */
    @Override
    protected void onCancelled() {
        // The apps folder also holds earlier app backups, so only a timestamped folder is deleted.
        if (!mIsAppsFolder) {
            FileUtils.deleteFileOrFolder(new File(mFolder));
        }
    }

    @Override
    protected void onFinish(RestoreResultType result) {
        MyLogger.logD(CLASS_TAG, "backup end: " + result);
        if (mBackupDoneListner != null) {
            mBackupDoneListner.onFinishBackup(result);
        }
    }
}

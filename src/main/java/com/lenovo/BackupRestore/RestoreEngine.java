package com.lenovo.BackupRestore;

import android.content.Context;

import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;

/**
 * Restores a folder backup (backup/Data/<yyyyMMddHHmmss>, or a backup/App folder) through the
 * module restore composers, one module after another on a worker thread, handing each composer
 * the items picked for it.
 */
public class RestoreEngine extends ComposerEngine {
    private static final String CLASS_TAG = "BackupRestore/RestoreEngine";

    /**
     * One engine per process, so a run started from one screen continues when another takes it.
     */
    private static RestoreEngine sSelfInstance;

    /** The kinds of message picked: 0 SMS, 1 MMS; null or both: SMS and MMS. */
    private ArrayList<Integer> mMsgList;
    private ArrayList<String> mSmsItems;
    private ArrayList<String> mMmsItems;
    private OnRestoreDoneListner mRestoreDoneListner;

    public interface OnRestoreDoneListner {
        void onFinishRestore(RestoreResultType result);
    }

    private RestoreEngine(Context context, ProgressReporter reporter) {
        // true: a composer cancelled before its turn still reports its end.
        super(context, reporter, true);
    }

    /**
     * A later call replaces the context and reporter; composers already set up keep the reporter
     * they were given.
     */
    public static synchronized RestoreEngine getInstance(Context context, ProgressReporter reporter) {
        if (null == sSelfInstance) {
            sSelfInstance = new RestoreEngine(context, reporter);
        } else {
            sSelfInstance.mContext = context;
            sSelfInstance.mReporter = reporter;
        }
        return sSelfInstance;
    }

    public void setOnRestoreEndListner(OnRestoreDoneListner l) {
        mRestoreDoneListner = l;
    }

    public void continueRestore() {
        resume();
    }

    /**
     * Starts a new selection: the picks of an earlier run are dropped.
     */
    public void setRestoreModelList(ArrayList<Integer> modelList) {
        // Kept by reference, not copied.
        mModuleList = modelList;
        mMsgList = null;
        mSmsItems = null;
        mMmsItems = null;
        // Params of an earlier run are dropped, so item params must be set after this call.
        mParasMap.clear();
    }

    public void setRestoreMsgList(ArrayList<Integer> msgList) {
        mMsgList = msgList;
    }

    public void setRestoreItemParam(int modelType, ArrayList<String> paramList) {
        mParasMap.put(modelType, paramList);
    }

    /**
     * Zero-based positions into the SMS and MMS entries of the backup; null means all.
     */
    public void setRestoreItemMsgs(ArrayList<String> smsList, ArrayList<String> mmsList) {
        mSmsItems = smsList;
        mMmsItems = mmsList;
    }

    public void startRestore(String restoreFolderPath) {
        // A null folder or an empty module list starts nothing, and the listener is not called.
        if (restoreFolderPath == null || mModuleList == null || mModuleList.size() == 0) {
            return;
        }
        mFolder = restoreFolderPath;
        start();
    }

    @Override
    protected void setupComposer() {
        for (int model : mModuleList) {
            int type = model;
            // Module 64 with one kind picked becomes 2 for SMS (0) or 4 for MMS; with both kinds
            // it stays 64.
            if (model == 64 && mMsgList != null && mMsgList.size() == 1) {
                // only one kind of message was picked
                type = mMsgList.get(0) == 0 ? 2 : 4;
            }
            Composer composer = ModuleType.getModuleRestoreComposerFromType(mContext, type, 0, mFolder);
            // An unknown type gives no composer; it is logged and skipped.
            if (composer == null) {
                MyLogger.logE(CLASS_TAG, "unknown module " + model);
                continue;
            }
            composer.setRestoreMsgParams(mSmsItems, mMmsItems);
            // Keyed by the original model, so a 64 that became 2 or 4 still finds its params.
            addComposer(composer, model);
        }
    }

    /**
     * Runs on the worker thread, and so does the listener.
     */
    @Override
    protected void onFinish(RestoreResultType result) {
        MyLogger.logD(CLASS_TAG, "restore end: " + result);
        if (mRestoreDoneListner != null) {
            mRestoreDoneListner.onFinishRestore(result);
        }
    }
}

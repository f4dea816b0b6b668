package com.lenovo.BackupRestore;

import android.content.Context;

import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Restores a folder backup (backup/Data/<yyyyMMddHHmmss>, or a backup/App folder) through the
 * module restore composers, one module after another on a worker thread, handing each composer
 * the items picked for it.
 */
public class RestoreEngine {
    private static final String CLASS_TAG = "BackupRestore/RestoreEngine";

    private static RestoreEngine sSelfInstance;

    private Context mContext;
    private ProgressReporter mReporter;
    private List<Composer> mComposerList = new ArrayList<Composer>();
    private ArrayList<Integer> mModuleList;
    /** null: SMS and MMS; [0]: SMS only; [1]: MMS only. */
    private ArrayList<Integer> mMsgList;
    private ArrayList<String> mSmsItems;
    private ArrayList<String> mMmsItems;
    private HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();
    private String mRestoreFolder;
    private OnRestoreDoneListner mRestoreDoneListner;
    private boolean mIsRunning = false;
    private boolean mIsPause = false;
    private boolean mIsCancel = false;
    private Object mLock = new Object();

    public interface OnRestoreDoneListner {
        void onFinishRestore(RestoreResultType result);
    }

    private RestoreEngine(Context context, ProgressReporter reporter) {
        mContext = context;
        mReporter = reporter;
    }

    public static synchronized RestoreEngine getInstance(Context context, ProgressReporter reporter) {
        if (null == sSelfInstance) {
            sSelfInstance = new RestoreEngine(context, reporter);
        } else {
            sSelfInstance.mContext = context;
            sSelfInstance.mReporter = reporter;
        }
        return sSelfInstance;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setOnRestoreEndListner(OnRestoreDoneListner l) {
        mRestoreDoneListner = l;
    }

    public void pause() {
        mIsPause = true;
    }

    public void continueRestore() {
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    public void cancel() {
        mIsCancel = true;
        for (Composer composer : mComposerList) {
            composer.setCancel(true);
        }
        continueRestore();
    }

    /**
     * Starts a new selection: the picks of an earlier run are dropped.
     */
    public void setRestoreModelList(ArrayList<Integer> modelList) {
        mModuleList = modelList;
        mMsgList = null;
        mSmsItems = null;
        mMmsItems = null;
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
        if (restoreFolderPath == null || mModuleList == null || mModuleList.size() == 0) {
            return;
        }
        mRestoreFolder = restoreFolderPath;
        mIsCancel = false;
        mIsPause = false;
        mComposerList.clear();
        setupComposer(mModuleList);
        mIsRunning = true;
        new RestoreThread().start();
    }

    private void setupComposer(List<Integer> models) {
        Iterator<Integer> iter = models.iterator();
        while (iter.hasNext()) {
            int model = iter.next();
            int type = model;
            if (model == 64 && mMsgList != null && mMsgList.size() == 1) {
                // only one kind of message was picked
                type = mMsgList.get(0) == 0 ? 2 : 4;
            }
            Composer composer = ModuleType.getModuleRestoreComposerFromType(mContext, type, 0, mRestoreFolder);
            if (composer == null) {
                MyLogger.logE(CLASS_TAG, "unknown module " + model);
                continue;
            }
            composer.setReporter(mReporter);
            composer.setParentFolderPath(mRestoreFolder);
            composer.setParams(mParasMap.get(model));
            composer.setRestoreMsgParams(mSmsItems, mMmsItems);
            mComposerList.add(composer);
        }
    }

    private class RestoreThread extends Thread {
        @Override
        public void run() {
            for (Composer composer : mComposerList) {
                if (!composer.isCancel()) {
                    composer.init();
                    composer.onStart();
                    while (!composer.isAfterLast() && !composer.isCancel()) {
                        if (mIsPause) {
                            synchronized (mLock) {
                                try {
                                    while (mIsPause) {
                                        mLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (composer.isCancel()) {
                            break;
                        }
                        composer.composeOneEntity();
                    }
                }
                composer.onEnd();
            }

            mIsRunning = false;
            RestoreResultType result = mIsCancel ? RestoreResultType.Cancel : RestoreResultType.Success;
            MyLogger.logD(CLASS_TAG, "restore end: " + result);
            if (mRestoreDoneListner != null) {
                mRestoreDoneListner.onFinishRestore(result);
            }
        }
    }
}

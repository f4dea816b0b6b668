/*
 * Drives an SMS composer and an MMS composer as one module. The parent folder, message params,
 * cancel flag and lifecycle calls are passed on to both, and their counts are added. Entities come
 * from the SMS side until it is past its last item, then from the MMS side. init runs both and
 * succeeds if either does, so a backup holding only one kind still restores.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;

import com.lenovo.BackupRestore.utils.ModuleType;

import java.util.List;

/**
 * Module 64: restores a backup's SMS and then its MMS as one module, through the SMS composer
 * that reads the backup's SMS layout and the MMS composer. The two report through this one.
 */
public class MessageRestoreComposer extends Composer {
    private Composer mSmsComposer;
    private Composer mMmsComposer;

    public MessageRestoreComposer(Context context, String restorePath) {
        super(context);
        // ModuleType picks the SMS side from the restore path; the MMS side is always an
        // MmsRestoreComposer.
        mSmsComposer = ModuleType.getModuleRestoreComposerFromType(context, 2, 0, restorePath);
        mMmsComposer = new MmsRestoreComposer(context);
    }

    public int getModuleType() {
        return 64;
    }

    public void setParentFolderPath(String folderPath) {
        super.setParentFolderPath(folderPath);
        mSmsComposer.setParentFolderPath(folderPath);
        mMmsComposer.setParentFolderPath(folderPath);
    }

    public void setRestoreMsgParams(List<String> smsParams, List<String> mmsParams) {
        super.setRestoreMsgParams(smsParams, mmsParams);
        mSmsComposer.setRestoreMsgParams(smsParams, mmsParams);
        mMmsComposer.setRestoreMsgParams(smsParams, mmsParams);
    }

    public synchronized void setCancel(boolean cancel) {
        super.setCancel(cancel);
        mSmsComposer.setCancel(cancel);
        mMmsComposer.setCancel(cancel);
    }

    public int getCount() {
        return mSmsComposer.getCount() + mMmsComposer.getCount();
    }

    public boolean init() {
        // Both init calls always run, so a failed SMS read does not keep the MMS records from
        // loading.
        boolean sms = mSmsComposer.init();
        boolean mms = mMmsComposer.init();
        return sms || mms;
    }

    public boolean isAfterLast() {
        // True only once both sides are exhausted, which keeps the loop going into MMS after the
        // last SMS.
        return mSmsComposer.isAfterLast() && mMmsComposer.isAfterLast();
    }

    protected boolean implementComposeOneEntity() {
        // All SMS are restored before any MMS; each call delegates to exactly one inner composer.
        if (!mSmsComposer.isAfterLast()) {
            return mSmsComposer.composeOneEntity();
        }
        return mMmsComposer.composeOneEntity();
    }

    public void onStart() {
        super.onStart();
        // Started in the same order that entities are drawn: SMS first, then MMS.
        mSmsComposer.onStart();
        mMmsComposer.onStart();
    }

    public void onEnd() {
        super.onEnd();
        mSmsComposer.onEnd();
        mMmsComposer.onEnd();
    }

    public void onUninit() {
        mSmsComposer.onUninit();
        mMmsComposer.onUninit();
    }
}

/*
 * Shared setup for the restore screens: onCreate builds the list from initAdapter, wires the
 * restore button to startRestore and binds RestoreService. On connect the binder is kept, any
 * listener set earlier through setOnRestoreStatusListener is attached, and afterServiceConnected
 * runs. A listener set after the connect goes to the binder at once, so the two can happen in
 * either order. The pause, continue and cancel hooks forward to the binder and do nothing while it
 * is not connected.
 */
package com.lenovo.BackupRestore;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.BaseAdapter;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Common part of the restore screens: the module list with its restore and select-all buttons,
 * the binding to RestoreService, and the stop-restore confirmation that pauses the restore and
 * then continues or cancels it.
 */
public abstract class AbstractRestoreActivity extends CheckedListActivity {
    private static final String CLASS_TAG = "BackupRestore/AbstractRestoreActivity";

    /**
     * Null until onServiceConnected, and null again after a disconnect or onDestroy; every use
     * checks it first.
     */
    protected RestoreService.RestoreBinder mRestoreService;

    protected boolean mIsAllContact = true;
    protected boolean mIsAllMessage = true;
    protected boolean mIsAllApp = true;
    protected long[] mSelectContacts;
    protected long[] mSelectSmsMsgs;
    protected long[] mSelectMmsMsgs;

    /**
     * Held here so that a listener set before the service connects is attached in
     * onServiceConnected.
     */
    private RestoreService.OnRestoreStatusListener mRestoreStatusListener;

    private ServiceConnection mServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRestoreService = (RestoreService.RestoreBinder) service;
            if (mRestoreStatusListener != null) {
                mRestoreService.setOnRestoreChangedListner(mRestoreStatusListener);
            }
            MyLogger.logD(CLASS_TAG, "onServiceConnected");
            afterServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRestoreService = null;
        }
    };

    protected abstract BaseAdapter initAdapter();

    public abstract void startRestore();

    /**
     * A hook for subclasses, called on each connect after the listener has been attached.
     */
    protected void afterServiceConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen(R.layout.restore, R.id.restore_bt_restore, R.id.restore_bt_select,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRestore();
                    }
                });
        mAdapter = initAdapter();
        setListAdapter(mAdapter);
        updateButtonState();
        // BIND_AUTO_CREATE creates the service for this binding if needed. startService is a
        // separate call, so the service can keep running past the unbind.
        bindService(new Intent(this, RestoreService.class), mServiceCon, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRestoreService != null) {
            // The listener is detached before unbinding, so the service no longer holds this
            // screen's listener.
            mRestoreService.setOnRestoreChangedListner(null);
        }
        unbindService(mServiceCon);
        mRestoreService = null;
    }

    public boolean isCanStartRestore() {
        return isCanStart();
    }

    public void startService() {
        startService(new Intent(this, RestoreService.class));
    }

    public void stopService() {
        stopService(new Intent(this, RestoreService.class));
    }

    /**
     * Used after a cancelled restore: the service goes back to idle and is stopped.
     */
    public void stopRestoreService() {
        if (mRestoreService != null) {
            // reset runs only while bound, and always before the stop request.
            mRestoreService.reset();
        }
        stopService();
    }

    public void setOnRestoreStatusListener(RestoreService.OnRestoreStatusListener listener) {
        mRestoreStatusListener = listener;
        if (mRestoreService != null) {
            mRestoreService.setOnRestoreChangedListner(listener);
        }
    }

    /**
     * The service reports an error state: the progress is closed and the service reset.
     */
    public void errChecked() {
        dismissProgressDialog();
        stopRestoreService();
    }

    @Override
    protected void pauseJob() {
        if (mRestoreService != null) {
            mRestoreService.pauseRestore();
        }
    }

    @Override
    protected void continueJob() {
        if (mRestoreService != null) {
            mRestoreService.continueRestore();
        }
    }

    @Override
    protected void cancelJob() {
        if (mRestoreService != null) {
            mRestoreService.cancelRestore();
        }
    }

    /** Each restore screen is started with the backup's path as "filename". */
    @Override
    protected String getJobPath() {
        return getIntent().getStringExtra("filename");
    }

    @Override
    protected AlertDialog.Builder buildCancelConfirm(DialogInterface.OnClickListener answer) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.stop_restore_title)
                .setMessage(R.string.stop_restore_confirm)
                .setPositiveButton(R.string.btn_ok, answer)
                .setNegativeButton(R.string.btn_cancel, answer);
    }

    /**
     * Moves the progress bar; the subclasses add the module name and the end of the restore.
     */
    public class NormalRestoreStatusListener implements RestoreService.OnRestoreStatusListener {

        @Override
        public void onComposerChanged(final int type, final int max) {
            // Each new module restarts the bar at 0 out of its max; the type is not used here.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogMax(max);
                        setProgressDialogProgress(0);
                    }
                });
            }
        }

        @Override
        public void onProgressChanged(Composer composer, int pos) {
            postProgress(pos);
        }

        @Override
        public void onProgressChanged(Iterpreter itpr, int pos) {
            postProgress(pos);
        }

        /**
         * Both progress callbacks share this post; nothing is posted when mHandler is null.
         */
        private void postProgress(final int pos) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressDialogProgress(pos);
                    }
                });
            }
        }

        @Override
        public void onRestoreEnd(Constants.RestoreResultType result,
                ArrayList<ResultDialog.ResultEntity> resultList) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result and the result list are not used here; only the dialog is
                        // closed.
                        dismissProgressDialog();
                    }
                });
            }
        }

        @Override
        public void onRestoreErr(IOException e) {
            MyLogger.logE(CLASS_TAG, "onRestoreErr: " + e);
            // The error is logged, and cancelJobIfCardGone decides whether the restore is
            // cancelled.
            cancelJobIfCardGone();
        }
    }
}

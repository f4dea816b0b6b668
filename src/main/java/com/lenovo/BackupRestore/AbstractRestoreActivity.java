package com.lenovo.BackupRestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Common part of the restore screens: the module list with its restore and select-all buttons,
 * the binding to RestoreService, the progress dialog and the stop-restore confirmation that
 * pauses the restore and then continues or cancels it.
 */
public abstract class AbstractRestoreActivity extends CheckedListActivity implements
        CheckedListActivity.OnCheckedCountChangedListener {
    private static final String CLASS_TAG = "BackupRestore/AbstractRestoreActivity";

    /** Hides ListActivity's private handler; set to null by the subclasses in onDestroy. */
    protected Handler mHandler = new Handler();
    protected RestoreService.RestoreBinder mRestoreService;

    protected boolean mIsAllContact = true;
    protected boolean mIsAllMessage = true;
    protected boolean mIsAllApp = true;
    protected long[] mSelectContacts;
    protected long[] mSelectSmsMsgs;
    protected long[] mSelectMmsMsgs;

    private Button mBtnRestore;
    private Button mBtnSelect;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mCancelDialog;
    private AlertDialog mCancelConfirmDialog;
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

    protected void afterServiceConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore);
        mBtnRestore = (Button) findViewById(R.id.restore_bt_restore);
        mBtnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestore();
            }
        });
        mBtnSelect = (Button) findViewById(R.id.restore_bt_select);
        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(getCheckedCount() < getEnabledCount());
            }
        });
        mAdapter = initAdapter();
        setListAdapter(mAdapter);
        updateButtonState();
        bindService(new Intent(this, RestoreService.class), mServiceCon, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        dismissCancelDialog();
        dismissCancelConfirmDialog();
        if (mRestoreService != null) {
            mRestoreService.setOnRestoreChangedListner(null);
        }
        unbindService(mServiceCon);
        mRestoreService = null;
    }

    @Override
    public void onCheckedCountChanged() {
        updateButtonState();
    }

    private int getEnabledCount() {
        int count = 0;
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (mAdapter.isEnabled(i)) {
                count++;
            }
        }
        return count;
    }

    public void updateButtonState() {
        int checked = getCheckedCount();
        int enabled = getEnabledCount();
        mBtnRestore.setEnabled(checked > 0);
        mBtnSelect.setEnabled(enabled > 0);
        mBtnSelect.setText(enabled > 0 && checked == enabled ? R.string.unselectall : R.string.selectall);
    }

    public void setButtonsEnable(boolean enable) {
        if (enable) {
            updateButtonState();
        } else {
            mBtnRestore.setEnabled(false);
            mBtnSelect.setEnabled(false);
        }
    }

    /**
     * A restore needs the card and at least one checked row.
     */
    public boolean isCanStartRestore() {
        if (!SDCardUtils.isSdCardAvailable(this)) {
            Toast.makeText(this, R.string.nosdcard_notice, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getCheckedCount() == 0) {
            Toast.makeText(this, R.string.no_item_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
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

    private ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCancelConfirmDialog();
                        }
                    });
        }
        return mProgressDialog;
    }

    public void showProgressDialog() {
        if (!getProgressDialog().isShowing()) {
            mProgressDialog.show();
        }
    }

    public void setProgressDialogMessage(String message) {
        getProgressDialog().setMessage(message);
    }

    public void setProgressDialogMax(int max) {
        getProgressDialog().setMax(max);
    }

    public void setProgressDialogProgress(int progress) {
        getProgressDialog().setProgress(progress);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void dismissCancelDialog() {
        if (mCancelDialog != null && mCancelDialog.isShowing()) {
            mCancelDialog.dismiss();
        }
    }

    public void dismissCancelConfirmDialog() {
        if (mCancelConfirmDialog != null && mCancelConfirmDialog.isShowing()) {
            mCancelConfirmDialog.dismiss();
        }
    }

    /**
     * The restore is paused while the user decides; OK cancels it, Cancel lets it go on.
     */
    private void showCancelConfirmDialog() {
        if (mRestoreService != null) {
            mRestoreService.pauseRestore();
        }
        if (mCancelConfirmDialog == null) {
            mCancelConfirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.stop_restore_title)
                    .setMessage(R.string.stop_restore_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mRestoreService != null) {
                                mRestoreService.cancelRestore();
                            }
                            showCancelDialog();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mRestoreService != null) {
                                mRestoreService.continueRestore();
                            }
                            showProgressDialog();
                        }
                    })
                    .create();
        }
        mCancelConfirmDialog.show();
    }

    private void showCancelDialog() {
        if (mCancelDialog == null) {
            mCancelDialog = new ProgressDialog(this);
            mCancelDialog.setMessage(getString(R.string.cancelling));
            mCancelDialog.setIndeterminate(true);
            mCancelDialog.setCancelable(false);
        }
        mCancelDialog.show();
    }

    /**
     * Moves the progress bar; the subclasses add the module name and the end of the restore.
     */
    public class NormalRestoreStatusListener implements RestoreService.OnRestoreStatusListener {

        @Override
        public void onComposerChanged(final int type, final int max) {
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
                        dismissProgressDialog();
                    }
                });
            }
        }

        /**
         * An I/O error with the card gone ends the restore.
         */
        @Override
        public void onRestoreErr(IOException e) {
            MyLogger.logE(CLASS_TAG, "onRestoreErr: " + e);
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!SDCardUtils.isSdCardAvailable(AbstractRestoreActivity.this)) {
                            Toast.makeText(AbstractRestoreActivity.this, R.string.sdcard_removed,
                                    Toast.LENGTH_SHORT).show();
                            if (mRestoreService != null) {
                                mRestoreService.cancelRestore();
                            }
                        }
                    }
                });
            }
        }
    }
}

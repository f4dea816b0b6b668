package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.ScreenLock;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A list screen whose rows are checked unless the user unchecked them. The unchecked rows are
 * kept by the adapter's item id, so they survive a data change of the adapter; a row the adapter
 * disables never counts as checked.
 * <p>
 * Also the common part of the backup and restore screens: the up arrow that closes the screen,
 * the action and select-all buttons, and the progress dialog whose cancel button pauses the job
 * and asks whether to stop it.
 */
public abstract class CheckedListActivity extends ListActivity {

    public interface OnCheckedCountChangedListener {
        void onCheckedCountChanged();
    }

    /** Hides ListActivity's private handler; null once the screen is destroyed. */
    protected Handler mHandler = new Handler();
    /** Hides ListActivity's ListAdapter field: the subclasses need notifyDataSetChanged(). */
    protected BaseAdapter mAdapter;
    /**
     * Only unchecked ids are stored; a row whose id is absent counts as checked.
     */
    private HashSet<Long> mUnCheckedIds = new HashSet<Long>();
    private Button mBtnAction;
    private Button mBtnSelect;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mCancelDialog;
    private AlertDialog mCancelConfirmDialog;

    /** The job pauses while the user is asked whether to stop it. */
    protected abstract void pauseJob();

    protected abstract void continueJob();

    protected abstract void cancelJob();

    /** The texts of the stop question; answer is the listener of both its buttons. */
    protected abstract AlertDialog.Builder buildCancelConfirm(DialogInterface.OnClickListener answer);

    /** The folder the running job writes to, or the backup it restores. */
    protected abstract String getJobPath();

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        dismissCancelDialog();
        dismissCancelConfirmDialog();
        // Posts from callbacks that arrive after destruction are skipped while this is null.
        mHandler = null;
        // Releases a wake lock a job took, in case the screen goes before the job's end callback.
        ScreenLock.instance().releaseWakeLock();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public Object getItemByPosition(int position) {
        // Unlike getCount, needs an adapter to be set.
        return mAdapter.getItem(position);
    }

    public boolean isItemCheckedByPosition(int position) {
        // A disabled row is unchecked whatever the set holds.
        return mAdapter.isEnabled(position) && !mUnCheckedIds.contains(mAdapter.getItemId(position));
    }

    public void setItemCheckedByPosition(int position, boolean checked) {
        long id = mAdapter.getItemId(position);
        if (checked) {
            mUnCheckedIds.remove(id);
        } else {
            mUnCheckedIds.add(id);
        }
        // Refreshes the rows and then the button states.
        notifyListItemCheckedChanged();
    }

    public void revertItemCheckedByPosition(int position) {
        setItemCheckedByPosition(position, !isItemCheckedByPosition(position));
    }

    public int getCheckedCount() {
        int count = 0;
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (isItemCheckedByPosition(i)) {
                count++;
            }
        }
        return count;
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

    public void setAllChecked(boolean checked) {
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (checked) {
                // Disabled rows change too, but isItemCheckedByPosition still counts them as
                // unchecked.
                mUnCheckedIds.remove(mAdapter.getItemId(i));
            } else {
                mUnCheckedIds.add(mAdapter.getItemId(i));
            }
        }
        notifyListItemCheckedChanged();
    }

    /**
     * Drops the unchecked ids of rows the adapter no longer has.
     */
    public void syncUnCheckedItems() {
        HashSet<Long> ids = new HashSet<Long>();
        int total = getCount();
        for (int i = 0; i < total; i++) {
            ids.add(mAdapter.getItemId(i));
        }
        Iterator<Long> iter = mUnCheckedIds.iterator();
        while (iter.hasNext()) {
            if (!ids.contains(iter.next())) {
                // Without this, a stale id would uncheck whatever new row later gets the same id.
                iter.remove();
            }
        }
    }

    public void onCheckedCountChanged() {
        updateButtonState();
    }

    protected void notifyListItemCheckedChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        onCheckedCountChanged();
    }

    /**
     * Sets the layout and the up arrow; the action button runs action, select-all checks every
     * enabled row, or unchecks all.
     */
    protected void initScreen(int layoutId, int actionId, int selectId, View.OnClickListener action) {
        setContentView(layoutId);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
        mBtnAction = findViewById(actionId);
        mBtnAction.setOnClickListener(action);
        mBtnSelect = findViewById(selectId);
        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: 2 of 3 enabled rows checked → 2 < 3, so all are checked; with 3 of 3
                // checked, all are unchecked.
                setAllChecked(getCheckedCount() < getEnabledCount());
            }
        });
    }

    public void updateButtonState() {
        int checked = getCheckedCount();
        int enabled = getEnabledCount();
        mBtnAction.setEnabled(checked > 0);
        mBtnSelect.setEnabled(enabled > 0);
        // "Unselect all" shows only when every enabled row is checked.
        mBtnSelect.setText(enabled > 0 && checked == enabled ? R.string.unselectall : R.string.selectall);
    }

    public void setButtonsEnable(boolean enable) {
        if (enable) {
            updateButtonState();
        } else {
            // Only disables; the select button keeps its current text.
            mBtnAction.setEnabled(false);
            mBtnSelect.setEnabled(false);
        }
    }

    /**
     * A job needs the card and at least one checked row.
     */
    protected boolean isCanStart() {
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

    /**
     * Whether the job's folder or file is on the SD card and the card is no longer mounted; a
     * job on phone storage goes on.
     */
    protected boolean isJobCardGone() {
        String card = SDCardUtils.getExternalStoragePath(this);
        String path = getJobPath();
        // The separator keeps card "/a/sd" from matching a job under "/a/sd2/x"; a null path or
        // card means the card is not gone.
        return card != null && path != null && path.startsWith(card + File.separator)
                && !SDCardUtils.isSDCardAvailble(this, card);
    }

    /**
     * An I/O error with the job's card gone ends the job.
     */
    protected void cancelJobIfCardGone() {
        // Posted so the check and cancel run on the handler's thread; nothing runs after
        // onDestroy.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isJobCardGone()) {
                        Toast.makeText(CheckedListActivity.this, R.string.sdcard_removed,
                                Toast.LENGTH_SHORT).show();
                        cancelJob();
                    }
                }
            });
        }
    }

    protected ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The back key cannot close it; only the cancel button leaves, and that asks first.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A dialog button click also dismisses the progress dialog, so the
                            // answer decides what shows next.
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
     * The job is paused while the user decides; the positive answer cancels it, the negative
     * one lets it go on.
     */
    private void showCancelConfirmDialog() {
        // Paused before the question, so the job makes no progress while the user decides.
        pauseJob();
        if (mCancelConfirmDialog == null) {
            // Built once and reused; the listener handles both answers.
            mCancelConfirmDialog = buildCancelConfirm(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        cancelJob();
                        showCancelDialog();
                    } else {
                        continueJob();
                        // The progress dialog was dismissed by its cancel button, so it is shown
                        // again.
                        showProgressDialog();
                    }
                }
            }).setCancelable(false).create();
        }
        mCancelConfirmDialog.show();
    }

    private void showCancelDialog() {
        if (mCancelDialog == null) {
            mCancelDialog = new ProgressDialog(this);
            mCancelDialog.setMessage(getString(R.string.cancelling));
            // Stays up without progress until the job's end callback dismisses it.
            mCancelDialog.setIndeterminate(true);
            mCancelDialog.setCancelable(false);
        }
        mCancelDialog.show();
    }
}

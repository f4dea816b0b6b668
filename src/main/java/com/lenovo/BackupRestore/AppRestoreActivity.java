/*
 * Lets the user pick APKs from the app backup folder named by the "filename" extra and hands the
 * checked ones to RestoreService. AppListTask reads each APK's label and icon on a worker thread
 * and fills the adapter, and only then are the buttons enabled. startRestore passes module 16 and
 * the checked APK paths to the bound service, then shows progress and holds a wake lock. The
 * service's end callback is posted to the UI thread, where it releases the lock and shows one
 * result row per app. afterServiceConnected picks up a run still in progress.
 */
package com.lenovo.BackupRestore;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.ScreenLock;

import java.io.File;
import java.util.ArrayList;

/**
 * Restores the APKs of the app backup folder (backup/App): every readable APK is listed and
 * checked, and the checked ones are installed by RestoreService as module 16. The result dialog
 * has one row per app.
 */
public class AppRestoreActivity extends AbstractRestoreActivity {
    private static final String CLASS_TAG = "BackupRestore/AppRestoreActivity";

    private File mFile;
    private AppRestoreAdapter mRestoreAdapter;
    /**
     * Kept so onDestroy can cancel the listing. It stays null when the folder is missing and
     * onCreate returns early.
     */
    private AppListTask mListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFile = new File(getIntent().getStringExtra("filename"));
        if (!mFile.exists()) {
            Toast.makeText(this, R.string.file_no_exist_and_update, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(R.string.backup_app_data_preference_title);
        setOnRestoreStatusListener(new AppRestoreStatusListener());
        // Disabled until AppListTask.onPostExecute re-enables them, so a restore cannot start
        // before the list is filled.
        setButtonsEnable(false);
        mListTask = new AppListTask();
        mListTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListTask != null) {
            // cancel(false) does not interrupt the current file, but doInBackground checks
            // isCancelled before each file. AsyncTask then skips onPostExecute, so the adapter of
            // a destroyed screen is not touched.
            mListTask.cancel(false);
        }
    }

    @Override
    protected BaseAdapter initAdapter() {
        mRestoreAdapter = new AppRestoreAdapter(this);
        return mRestoreAdapter;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The checked state is kept by item id in CheckedListActivity. Its notify call redraws the
        // checkbox through getView and updates the buttons.
        revertItemCheckedByPosition(position);
    }

    @Override
    public void startRestore() {
        if (!isCanStartRestore()) {
            return;
        }
        startService();
        // startService may return before the service is bound; in that case this tap starts
        // nothing.
        if (mRestoreService == null) {
            MyLogger.logD(CLASS_TAG, "startRestore: mRestoreService is null");
            return;
        }
        // Only states 0 and 5 allow a new run; any other state is taken as a running restore.
        if (mRestoreService.getState() != 0 && mRestoreService.getState() != 5) {
            MyLogger.logD(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
            return;
        }
        // The service gets module 16 alone, with the absolute paths of the checked rows as its
        // parameters. For example, three listed APKs with the second unchecked give two paths.
        ArrayList<Integer> moduleList = new ArrayList<Integer>();
        moduleList.add(16);
        mRestoreService.setRestoreModelList(moduleList);
        ArrayList<String> apps = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
            if (isItemCheckedByPosition(i)) {
                apps.add(((AppSnippet) getItemByPosition(i)).getFileName());
            }
        }
        mRestoreService.setRestoreItemParam(16, apps);
        if (mRestoreService.startRestore(mFile.getAbsolutePath())) {
            setProgressDialogMessage(getProgressDlgMessage());
            // Each app is one progress step, so two chosen apps give a maximum of 2.
            setProgressDialogMax(apps.size());
            setProgressDialogProgress(0);
            showProgressDialog();
            // The wake lock is taken only when the service accepted the run. It is released in
            // onRestoreEnd, or by CheckedListActivity.onDestroy if the screen closes first.
            ScreenLock.instance().acquireWakeLock(this);
        } else {
            stopService();
        }
    }

    /**
     * Picks up a restore that is still running or has ended while this screen was away.
     */
    @Override
    protected void afterServiceConnected() {
        // For state 1 or 2 the dialog takes the service's current max and count. Only state 1
        // shows the dialog; state 5 means the run already ended and goes straight to the success
        // result.
        int state = mRestoreService.getState();
        if (state == 1 || state == 2) {
            RestoreService.RestoreProgress progress = mRestoreService.getCurRestoreProgress();
            setProgressDialogMessage(getProgressDlgMessage());
            setProgressDialogMax(progress.mMax);
            setProgressDialogProgress(progress.mCurNum);
            if (state == 1) {
                showProgressDialog();
            }
        } else if (state == 5) {
            showRestoreResult(Constants.RestoreResultType.Success);
        }
    }

    private String getProgressDlgMessage() {
        return getString(R.string.restoring) + "(" + ModuleType.getModuleStringFromType(this, 16) + ")";
    }

    private void showRestoreResult(Constants.RestoreResultType result) {
        dismissProgressDialog();
        dismissCancelDialog();
        dismissCancelConfirmDialog();
        // A cancelled run stops the service and shows no result dialog.
        if (result == Constants.RestoreResultType.Cancel) {
            stopRestoreService();
            return;
        }
        ArrayList<ResultDialog.ResultEntity> list = new ArrayList<ResultDialog.ResultEntity>();
        // With no service or no result list, the dialog opens with no rows.
        if (mRestoreService != null && mRestoreService.getAppRestoreResult() != null) {
            list.addAll(mRestoreService.getAppRestoreResult());
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("result", list);
        ResultDialog.createResultDlg(this, R.string.restore_result, args,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service is stopped only when the user closes the result dialog, so
                        // its results stay readable until then.
                        stopRestoreService();
                    }
                }).show();
    }

    private class AppRestoreStatusListener extends NormalRestoreStatusListener {
        @Override
        public void onRestoreEnd(final Constants.RestoreResultType result,
                ArrayList<ResultDialog.ResultEntity> resultList) {
            // mHandler is null after onDestroy, so a result that arrives after the screen closed
            // is dropped. The wake lock was already released there.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScreenLock.instance().releaseWakeLock();
                        showRestoreResult(result);
                    }
                });
            }
        }
    }

    /**
     * Reads label and icon of every APK of the folder off the UI thread; unreadable files are
     * left out.
     */
    private class AppListTask extends AsyncTask<Void, Void, ArrayList<AppSnippet>> {
        @Override
        protected ArrayList<AppSnippet> doInBackground(Void... params) {
            ArrayList<AppSnippet> list = new ArrayList<AppSnippet>();
            ArrayList<File> files = FileUtils.getAllApkFileInFolder(mFile);
            // With no file list the task returns an empty list, and the screen shows no rows.
            if (files != null) {
                for (File file : files) {
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        // A file that throws or yields no snippet is skipped, and the other files
                        // are still read.
                        AppSnippet snippet = FileUtils.getAppSnippet(AppRestoreActivity.this,
                                file.getAbsolutePath());
                        if (snippet != null) {
                            list.add(snippet);
                        }
                    } catch (Exception e) {
                        MyLogger.logE(CLASS_TAG, "getAppSnippet: " + e);
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AppSnippet> list) {
            mRestoreAdapter.addAll(list);
            // This drops unchecked ids that match no listed row. The notify call then redraws the
            // rows and sets the action and select-all buttons from the new counts.
            syncUnCheckedItems();
            notifyListItemCheckedChanged();
            setButtonsEnable(true);
        }
    }

    private class AppRestoreAdapter extends ArrayAdapter<AppSnippet> {
        public AppRestoreAdapter(Context context) {
            super(context, R.layout.app_item, new ArrayList<AppSnippet>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused; every field, the checkbox included, is set again for
            // the row's position.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
            }
            AppSnippet snippet = getItem(position);
            ((ImageView) view.findViewById(R.id.item_image)).setBackgroundDrawable(snippet.getIcon());
            ((TextView) view.findViewById(R.id.item_text)).setText(snippet.getName());
            ((CheckBox) view.findViewById(R.id.item_checkbox)).setChecked(isItemCheckedByPosition(position));
            return view;
        }
    }
}

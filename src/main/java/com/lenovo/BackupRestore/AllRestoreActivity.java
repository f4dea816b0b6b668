/*
 * Lets the user pick modules from one backup file and restore them through a restore service.
 * onCreate checks the file named in the intent, notes whether its extension is zip or bk, and
 * starts FilePreviewTask, which counts the items of each module in the background into the shared
 * mPreview. When the task ends, the module list fills AllRestoreAdapter and the restore status
 * listener is installed. startRestore passes the checked module types and the file path to the
 * service and drives a progress dialog. AllRestoreStatusListener posts service callbacks onto
 * mHandler; a result that arrives while the activity is stopped is held back until onStart.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.BackupFilePreview;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.ScreenLock;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AllRestoreActivity extends AbstractRestoreActivity {

    /**
     * Log tag shared by every log call in this activity and its inner classes.
     */
    private String CLASS_TAG = "BackupRestore/AllRestoreActivity";

    /**
     * Built from the intent's "filename" extra; the preview, the size shown in the action bar and
     * the restore call all read this path.
     */
    private File mFile;
    private AllRestoreAdapter mRestoreAdapter;
    /**
     * Set to true only inside the runnable posted when the preview ends, so it becomes true on the
     * UI thread once the adapter holds the module rows; checkRestoreState does nothing while it is
     * false.
     */
    private boolean mIsDataInitialed;
    private AllRestoreStatusListener mStatusListener;
    /**
     * Own copy of the last non-empty result list, kept under "result" so the result dialog can be
     * rebuilt when it is shown again without entries and so the list survives onSaveInstanceState.
     */
    private Bundle mBackupResultArgs;
    private FilePreviewTask mPreviewTask;
    private SimpleLoadingDialog mLoadingDialog;
    /**
     * Holds the delayed wake-lock release scheduled in onRestoreEnd, so it can be cancelled.
     */
    private Timer mTimer;
    /**
     * True from onStop until the next onStart; while true, finished results are held back instead
     * of opening the dialog.
     */
    private boolean mIsStoped = false;

    /**
     * Set when a result is ready while the activity is stopped; updateResultIfneed reads it and
     * clears it in onStart.
     */
    private boolean mNeedUpdateResult = false;
    /**
     * Written by FilePreviewTask on its worker thread and then read by the adapter and
     * startRestore for per-module item counts; null until the task has built it.
     */
    BackupFilePreview mPreview = null;
    /**
     * Makes checkRestoreState act at most once for each activity instance.
     */
    private boolean mIsCheckedRestoreStatus = false;

    /**
     * Set in onCreate from a case-insensitive extension match; chooses how doInBackground counts
     * items.
     */
    private boolean mIsZip = false;
    private boolean mIsJson = false;
    private boolean mHasSelectContact = false;
    private boolean mHasSelectMsg = false;

    /**
     * If the file is missing, the activity finishes unless the service reports a non-zero state.
     * In that case it stays open, but no preview runs and the action bar is not set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launching intent must carry a "filename" extra, because new File rejects a null
        // path.
        mFile = new File(intent.getStringExtra("filename"));
        
        if(null == mFile || !mFile.exists()){
            if(null != mRestoreService && mRestoreService.getState()!= 0){
                MyLogger.logD(CLASS_TAG, "onCreate() mRestoreService.getState():"+mRestoreService.getState());
            } else{
                Toast.makeText(this, "file don't exist", Toast.LENGTH_LONG).show();
                finish();
            } 
        } else {
            // Extension checks ignore case, so "backup.ZIP" sets mIsZip just as "backup.zip" does.
            String ext = FileUtils.getExt(mFile.getAbsolutePath());
            if (ext != null && ext.equalsIgnoreCase("zip")) {
                mIsZip = true;
            }
            if (ext != null && ext.equalsIgnoreCase("bk")) {
                mIsJson = true;
            }
            mLoadingDialog = new SimpleLoadingDialog(this);
            mPreviewTask = new FilePreviewTask();
            // execute() calls onPreExecute on this thread before returning, so its loading-dialog
            // runnable is already queued on mHandler when init runs next.
            mPreviewTask.execute();
            Log.i(CLASS_TAG,"onCreate");
            
            // The title and subtitle set here are replaced by the updating title that onPreExecute
            // posted, and set again by initActionBar once the preview ends.
            init();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mTimer != null) {
            mTimer.cancel();
        }
        ScreenLock.instance().releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(CLASS_TAG,"onResume");
        // While a restore is active and data is loaded, the file and card checks are skipped, so
        // the activity is not finished mid-restore; the wake lock released in onPause is taken
        // again while it runs.
        if(null != mRestoreService && mRestoreService.getState()!=0 && mIsDataInitialed ){
            MyLogger.logD(CLASS_TAG, "onResume() mRestoreService.getState():"+mRestoreService.getState());
            // Wake lock is taken again only for service states 1 and 4.
            if(mRestoreService.getState()==1 || mRestoreService.getState()==4){
                ScreenLock.instance().acquireWakeLock(this);
            }
        } else if (null != mFile && !mFile.exists()) {
            Toast.makeText(this, R.string.file_no_exist_and_update, Toast.LENGTH_LONG).show();
            finish();
        } else if (!SDCardUtils.isSdCardAvailable(this)) {
            finish();                
        } else if(null != mRestoreService && (mRestoreService.getState()==1 || mRestoreService.getState()==4)){
            ScreenLock.instance().acquireWakeLock(this);
        }
    }

    @Override
    protected void onStart() {
        // Clears the stopped flag before updateResultIfneed, so a held-back result can open its
        // dialog.
        super.onStart();
        mIsStoped = false;
        
        if(null != mFile && mFile.exists()){
            // Shows a result held back while stopped, then clears the deferral flag.
            updateResultIfneed();
            if(null != mRestoreService && mRestoreService.getState()!=0 && mIsDataInitialed ){
                MyLogger.logD(CLASS_TAG, "onStart() mRestoreService.getState():"+mRestoreService.getState());
            } 
        } else {
            Toast.makeText(this, R.string.file_no_exist_and_update, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsStoped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mPreviewTask != null) {
            mPreviewTask.setCancel();
        }
        mPreviewTask = null;
        mHandler = null;
        if(mTimer != null) {
            mTimer.cancel();
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.showLoading(false);
        }
        ScreenLock.instance().releaseWakeLock();
        SDCardUtils.deletePcSyncZipFolder(this);
        
    }

    private void init() {
        initActionBar();
        updateTitle();
    }

    public void updateTitle() {
        setTitle(R.string.restore);
    }

    /**
     * Runs from init and again after the preview ends. The subtitle is the backup-data label plus
     * the total size of mFile. For example, for /x/a.bk, the size of /x/a is added when that
     * folder exists.
     */
    private void initActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        if (null != mFile) {
            bar.setTitle(mFile.getName());
        }

        StringBuilder builder = new StringBuilder(getString(R.string.backup_data)).append(" ");
        long size = FileUtils.computeAllFileSizeInFolder(mFile);
        String ext = FileUtils.getExt(mFile);
        if (ext != null && ext.equalsIgnoreCase("bk"))
        {
            // A .bk backup keeps its app data in a sibling folder of the same name
            File appFolder = new File(mFile.getParent() + "/"+ FileUtils.getNameWithoutExt(mFile.getName()));
            if (appFolder.exists())
            {
                size += FileUtils.computeAllFileSizeInFolder(appFolder);
            }
        }
        builder.append(FileUtils.getDisplaySize(size, this));
        bar.setSubtitle(builder.toString());
    }

    /**
     * Shown while the preview runs; the subtitle stays empty until initActionBar runs again.
     */
    private void showUpdatingTitle() {
        ActionBar bar = getActionBar();
        bar.setTitle(R.string.updating);
        bar.setSubtitle(null);
    }

    @Override
    public void onCheckedCountChanged() {
        super.onCheckedCountChanged();
        updateTitle();
        if (mRestoreAdapter != null) {
            mRestoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void notifyListItemCheckedChanged() {
        super.notifyListItemCheckedChanged();

        updateTitle();
    }

    /**
     * Walks every adapter position in order and collects the module type of each checked row. For
     * example, rows of types [1, 16, 64] with the first and last checked give [1, 64]; with
     * nothing checked the list is empty.
     */
    private ArrayList<Integer> getSelectedItemList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            PersonalItemData item = (PersonalItemData) getItemByPosition(i);
            if (isItemCheckedByPosition(i)) {
                list.add(item.getType());
            }
        }
        return list;
    }

    @Override
    protected BaseAdapter initAdapter() {
        mRestoreAdapter = new AllRestoreAdapter(this, null, R.layout.restore_personal_data_item);
        return mRestoreAdapter;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            // Result dialog: its button resets the service and stops it, so the next restore
            // starts from a fresh service state.
            case 2004:
                dialog = ResultDialog.createResultDlg(this, R.string.restore_result, args,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (null != mRestoreService) {
                                    mRestoreService.reset();
                                }
                                stopService();
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 2004:
                AlertDialog dlg = (AlertDialog) dialog;
                ListView view = dlg.getListView();
                if (view != null) {
                    // Fall back to the saved result when args carry none
                    Bundle backupResult = args;
                    if (null == args) {
                        backupResult = mBackupResultArgs;
                    } else {
                        ArrayList<ResultDialog.ResultEntity> temp = args.getParcelableArrayList("result");
                        if (null == temp || temp.size() == 0) {
                            backupResult = mBackupResultArgs;
                        }
                    }
                    view.setAdapter(ResultDialog.createResultAdapter(this, backupResult));
                }
                break;
        }
    }

    /**
     * Closes the progress and cancel dialogs first. A Cancel result stops the restore service and
     * shows nothing. Any other result opens dialog 2004 with the list, and a non-empty list is
     * also copied into mBackupResultArgs.
     */
    private void showRestoreResult(ArrayList<ResultDialog.ResultEntity> list, Constants.RestoreResultType result) {
        dismissProgressDialog();
        dismissCancelDialog();
        dismissCancelConfirmDialog();
        if (result != Constants.RestoreResultType.Cancel) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("result", list);
            if (null != list && list.size() > 0) {
                mBackupResultArgs = new Bundle();
                ArrayList<ResultDialog.ResultEntity> temp = new ArrayList<ResultDialog.ResultEntity>(list.size());
                for (ResultDialog.ResultEntity item : list) {
                    // Each entry is rebuilt through the copy constructor, so the saved bundle
                    // holds its own entry objects.
                    temp.add(new ResultDialog.ResultEntity(item));
                }

                mBackupResultArgs.putParcelableArrayList("result", temp);
            }
            showDialog(2004, args);
        } else {
            stopRestoreService();
        }

    }

    /**
     * Acts only when a result was held back and the service is in state 5; it then reports
     * Success. The flag is cleared on every call, so a held-back result is shown at most once.
     */
    private void updateResultIfneed() {
        if (mRestoreService != null && mNeedUpdateResult ) {
            if (mRestoreService.getState() == 5){
                MyLogger.logV(CLASS_TAG, "updateResult because of finish when onStop");
                showRestoreResult(mRestoreService.getRestoreResult(), Constants.RestoreResultType.Success);
            }
        }
        mNeedUpdateResult = false;
    }
    /**
     * Builds the restoring label followed by the module name in parentheses, as in label + "(" +
     * name + ")"; when the type has no module string, only the label is returned.
     */
    private String getProgressDlgMessage(int type) {
        StringBuilder builder = new StringBuilder(getString(R.string.restoring));
        String title = ModuleType.getModuleStringFromType(this, type);
        if (title != null) {
            builder.append("(").append(title).append(")");
        }
        return builder.toString();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mBackupResultArgs = new Bundle(savedInstanceState);
            ArrayList<ResultDialog.ResultEntity> temp = savedInstanceState
                    .getParcelableArrayList("result");
            if (temp != null) {
                mBackupResultArgs.putParcelableArrayList("result", temp);
            }
        }
    }

    @Override
    public void startRestore() {

        if (isCanStartRestore()) {
            startService();
            Log.v(CLASS_TAG, "startRestore");
            if (null == mRestoreService) {
                MyLogger.logD(CLASS_TAG, "AllRestoreActivity-> startRestore : mRestoreService is null");
            } else if (mRestoreService.getState() == 0
                    || mRestoreService.getState() == 5){

                ArrayList<Integer> list = getSelectedItemList();
                // Module types are passed before startRestore, which then uses that list together
                // with the file path.
                mRestoreService.setRestoreModelList(list);
                
                boolean result = false;
                if (null != mFile) {
                    result = mRestoreService.startRestore(mFile.getAbsolutePath());
                }

                // The progress dialog starts on the first selected module, whose item count from
                // the preview becomes the maximum. A false result stops the service again.
                if (result) {
                    setProgressDialogMessage(getProgressDlgMessage(list.get(0).intValue()));
                    
                    if (null != mPreview) {
                        setProgressDialogMax(mPreview.getItemCount(list.get(0).intValue()));
                    }

                    setProgressDialogProgress(0);
                    showProgressDialog();
                    // Held until onRestoreEnd's timer, onPause or onDestroy releases it.
                    ScreenLock.instance().acquireWakeLock(this);
                } else {
                    stopService();
                }
            } else {
                MyLogger.logD(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
            }
        }
    }

    @Override
    protected void afterServiceConnected() {
        MyLogger.logD(CLASS_TAG, "afterServiceConnected, to checkRestorestate");
        checkRestoreState();
    }

    /**
     * Only the second trigger does any work, because a call before the data is loaded returns
     * early without setting the checked flag. For states 1 and 2, the progress dialog is rebuilt
     * from the service's current progress, and it is shown only for state 1. State 5 shows the
     * result or holds it back while stopped, and state 6 goes to errChecked.
     */
    private void checkRestoreState() {
        if (mIsCheckedRestoreStatus) {
            MyLogger.logD(CLASS_TAG, "can not checkRestoreState, as it has been checked");
            return;
        }
        if (mIsDataInitialed == false) {
            MyLogger.logD(CLASS_TAG, "can not checkRestoreState, wait data to initialed");
            return;
        }
        MyLogger.logD(CLASS_TAG, "all ready. to checkRestoreState");
        mIsCheckedRestoreStatus = true;
        if (mRestoreService != null) {
            int state = mRestoreService.getState();
            MyLogger.logD(CLASS_TAG, "checkRestoreState: state = " + state);
            if (state == 1 || state == 2) {
                RestoreService.RestoreProgress p = mRestoreService.getCurRestoreProgress();
                MyLogger.logD(CLASS_TAG, "checkRestoreState: Max = " + p.mMax + " curprogress = "
                        + p.mCurNum);
                String msg = getProgressDlgMessage(p.mType);
                if (state == 1) {
                    showProgressDialog();
                }
                setProgressDialogMax(p.mMax);
                setProgressDialogProgress(p.mCurNum);
                setProgressDialogMessage(msg);
            } else if (state == 5) {
                if(mIsStoped) {
                    mNeedUpdateResult = true;
                } else {
                    showRestoreResult(mRestoreService.getRestoreResult(),
                            Constants.RestoreResultType.Success);
                }
            } else if(state == 6){
                errChecked();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(CLASS_TAG, "onConfigurationChanged");
       
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mBackupResultArgs) {
            ArrayList<ResultDialog.ResultEntity> temp = mBackupResultArgs
                    .getParcelableArrayList("result");

            if (null != temp) {
                outState.putParcelableArrayList("result", temp);
            }
        }
    }

    /**
     * Fills mPreview with per-module counts on a worker thread, then passes the module list to the
     * UI. The Long result is always null, and onPostExecute does not use it.
     */
    private class FilePreviewTask extends AsyncTask<Void, Void, Long> {

        /**
         * Module types found in the backup; written by doInBackground and read by onPostExecute.
         */
        private ArrayList<Integer> mModuleList;
        private boolean mIsCanceled = false;
        /**
         * The composer currently counting, kept so setCancel can stop it during a count.
         */
        private Composer mCurrentComposer = null;

        /**
         * Sets the flag that doInBackground checks between and within modules, and cancels any
         * composer already running.
         */
        public void setCancel() {
            mIsCanceled = true;
            MyLogger.logD(CLASS_TAG, "FilePreviewTask: set cancel");
            if (mCurrentComposer != null) {
                mCurrentComposer.setCancel(true);
            }
        }

        @Override
        protected void onPostExecute(Long arg0) {
            super.onPostExecute(arg0);
            if(mIsCanceled){
                return;
            }
            ArrayList<PersonalItemData> list = new ArrayList<PersonalItemData>();

            if (list != null) {
                for (Integer type : mModuleList) {
                    PersonalItemData item = new PersonalItemData(type, true);
                    list.add(item);
                }
            }
            
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mRestoreAdapter != null) {
                            mRestoreAdapter.changeData(list);
                            setButtonsEnable(true);
                            syncUnCheckedItems();
                            mRestoreAdapter.notifyDataSetChanged();
                            notifyListItemCheckedChanged();

                            mIsDataInitialed = true;
                            // Replaces the updating title with the file name and size again.
                            initActionBar();

                            if (mStatusListener == null) {
                                mStatusListener = new AllRestoreStatusListener();

                            }
                            setOnRestoreStatusListener(mStatusListener);
                            MyLogger.logD(CLASS_TAG, "mIsDataInitialed is ok");
                            checkRestoreState();
                            if (mLoadingDialog != null) {
                                mLoadingDialog.showLoading(false);
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mIsCanceled){
                return;
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    setButtonsEnable(false);
                    showUpdatingTitle();
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        mLoadingDialog.showLoading(true);
                    }

                }
            });

        }

        @Override
        protected Long doInBackground(Void... arg0) {
            mPreview = new BackupFilePreview(AllRestoreActivity.this, mFile);
           
            if (null != mPreview) {
                mModuleList = mPreview.getBackupModules(AllRestoreActivity.this);
            }

            for (Integer moduleType : mModuleList) {
                if(mIsCanceled){
                    break;
                }
                Log.v(CLASS_TAG, "parser type "+" count: type = " + moduleType);
                if(mIsZip){
                    int num = 0;
                    if(!mIsCanceled){
                        if (null != mPreview)
                            num = mPreview.getTypeCount(moduleType);
                        mPreview.setItemCount(moduleType, num);
                    }
                }else if(mIsJson){
                    int num = 0;
                    if(!mIsCanceled){
                        if (null != mPreview)
                            num = mPreview.getJsonTypeCount(moduleType);
                        mPreview.setItemCount(moduleType, num);
                    }
                } else{
                    // The composer is stored in a field before use, so a cancel from the UI thread
                    // can reach it.
                    mCurrentComposer = ModuleType.getModuleRestoreComposerFromType(
                            AllRestoreActivity.this, moduleType, 0, mFile.getAbsolutePath());
                    if (mCurrentComposer != null) {                  
                        if(!mIsCanceled){
                            mCurrentComposer.setParentFolderPath(mFile.getAbsolutePath());
                            mCurrentComposer.init();
                            int count = 0;
                            if (!mIsCanceled) {
                                count = mCurrentComposer.getCount();
                                Log.v(CLASS_TAG, "initNumByType: count = " + count);
                                mPreview.setItemCount(moduleType, count);
                            }
                            // onEnd runs after every init, even when a cancel arrives before
                            // getCount.
                            mCurrentComposer.onEnd();
                        }
                    }
                }
                
                
            }
            Log.v(CLASS_TAG, "FilePreviewTask: doInBackground finish");
            return null;
        }

    }

    /**
     * Receives restore callbacks and re-posts them onto mHandler, so the dialogs are touched only
     * on its thread; once onDestroy has cleared mHandler, callbacks are dropped.
     */
    public class AllRestoreStatusListener extends NormalRestoreStatusListener {

        @Override
        public void onComposerChanged(final int type, final int max) {
            Log.i(CLASS_TAG, "RestoreDetailActivity: onComposerChanged");
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        setProgressDialogMessage(getProgressDlgMessage(type));
                        setProgressDialogMax(max);
                        setProgressDialogProgress(0);
                    }
                });
            }
        }

        @Override
        public void onRestoreEnd(final Constants.RestoreResultType result,
                final ArrayList<ResultDialog.ResultEntity> resultRecord) {
            MyLogger.logD(CLASS_TAG, "onRestoreEnd");
            
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        MyLogger.logD(CLASS_TAG, " Restore show Result Dialog"); 
                        if(mIsStoped) {
                            mNeedUpdateResult = true;
                        } else {                      
                            showRestoreResult(resultRecord, result);
                        }
                        // The wake lock is kept 1500 ms past the end of the restore before being
                        // released on the timer thread; onPause and onDestroy cancel the timer and
                        // release it at once, and a later restore's end cancels this one.
                        if(mTimer != null) {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            
                            @Override
                            public void run() {
                                ScreenLock.instance().releaseWakeLock();
                            }
                        }, 1500);
                    }
                });
            }
        }

    }


    /**
     * Shows one row per module. The counts on each row come from mPreview, not from the row's own
     * item.
     */
    private class AllRestoreAdapter extends BaseAdapter {
        private int mLayoutId;
        private LayoutInflater mInflater;
        private ArrayList<PersonalItemData> mList;

        public AllRestoreAdapter(Context context, ArrayList<PersonalItemData> data, int resource) {
            mList = data;
            mLayoutId = resource;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the list reference; the caller must call notifyDataSetChanged afterwards, as
         * the preview runnable does.
         */
        public void changeData(ArrayList<PersonalItemData> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            // With no list yet, the list shows zero rows.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        /**
         * Stores a selected count on the row's item when that entry is not null.
         */
        public void setSelectCount(int position, int cnt) {
            PersonalItemData item = mList.get(position);
            if (null != item) {
                item.setSelect(cnt);
            }
        }

        /**
         * Gives the row item's own total, or 0 when the entry is null.
         */
        public int getItemTotalCount(int position) {
            PersonalItemData item = mList.get(position);
            return null != item ? item.getTotal() : 0;
        }

        /**
         * Attaches the listener only when the row layout has a right-arrow container.
         */
        private void setRigthArrowListner(View v, View.OnClickListener lisnter) {
            View right = v.findViewById(R.id.right_arraw_container);
            if (null != right) {
                right.setOnClickListener(lisnter);
            }
        }

        @Override
        public long getItemId(int position) {
            PersonalItemData item = mList.get(position);

            return item.getType();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            
            if (ret == null) {
                ret = mInflater.inflate(mLayoutId, parent, false);
            }
            PersonalItemData item = mList.get(position);
            TextView selectText = ret.findViewById(R.id.item_text);
            final CheckBox chxbox = ret.findViewById(R.id.item_chkbox);
            
            int type = item.getType();
            StringBuilder text = new StringBuilder();
            text.append(getString(item.getTextId()));
            int num = 0;
            if(null != mPreview) {
                num = mPreview.getItemCount(type);
            }

            text.append(" (");
            if (1 == type || 64 == type || 16 == type) {
               if(true == FileUtils.isChineseLanguage()){
                    text.append(getString(R.string.select))
                    .append(":" + num )
                    .append("/")
                    .append(getString(R.string.total))
                    .append(":" + num );
               }else{
                   text.append(num )
                   .append("/")
                   .append(num );
               }
            } else {
                if(true == FileUtils.isChineseLanguage()){
                    text.append(getString(R.string.restore))
                    .append(getString(R.string.total))
                    .append(":" + num );
                }else{
                    text.append(num );
                }

            }

            text.append(")");
        
            selectText.setText(text.subSequence(0, text.length()));

            final TextView desc = ret.findViewById(R.id.description);
            if (null != desc) {
                desc.setText(item.getRestoreDescId(false));
            }
            
            final View right_container = ret.findViewById(R.id.right_arraw_container);
            if (null != right_container) {
                // The right-arrow container is disabled on every row.
                right_container.setEnabled(false);
            }
            View content = ret.findViewById(R.id.item_content);
            // Tapping the row content toggles the row's checked state in the base class, but only
            // while its checkbox is enabled.
            content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (chxbox.isEnabled()) {
                        revertItemCheckedByPosition(position);
                    } 
                }
            });

            // A recycled view takes its checkbox state from the base class, while a disabled
            // checkbox keeps whatever state it already had.
            if (isItemCheckedByPosition(position)) {
                if (chxbox.isEnabled())
                    chxbox.setChecked(true);
            } else {
                if (chxbox.isEnabled())
                    chxbox.setChecked(false);
            }           

            return ret;
        }

        @Override
        public boolean isEnabled(int pos) {
            PersonalItemData item = mList.get(pos);
            int type = item.getType();
            int num = 0;
            if(mPreview != null) {
                num = mPreview.getItemCount(type);
            }
            return  num > 0;
        }
    }
}

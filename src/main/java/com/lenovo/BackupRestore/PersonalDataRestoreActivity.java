/*
 * Previews a backup folder, lets the user choose which personal-data modules and which items
 * inside them to restore, and then drives a restore service while mirroring its progress and
 * result. onCreate checks the folder and starts FilePreviewTask. In the background, that task
 * counts the items in each module: APKs that parse, contacts via peekTotal, and everything else
 * via a restore composer. Back on the main thread it merges those counts into the adapter's rows
 * and registers the status listener. Picker activities write their choices into the mSelect*
 * fields and the rows' select counts, and startRestore hands the chosen modules and items to the
 * service. Results that arrive while the activity is stopped are held back and shown again from
 * onStart.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.BackupRestore.SelectMessage.SelectRestoreMsgs;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.modules.ContactRestoreComposer;
import com.lenovo.BackupRestore.utils.BackupFilePreview;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.ScreenLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class PersonalDataRestoreActivity extends AbstractRestoreActivity
{

    private String CLASS_TAG = "BackupRestore/PersonalDataRestoreActivity";
    private ProgressDialog mLoadingDialog;
    private FilePreviewTask mPreviewTask;
    private ArrayList<PersonalItemData> mRestoreItemDataList;
    private PersonalDataRestoreAdapter mRestoreAdapter;
    private Bundle mBackupResultArgs;
    private PersonalDataRestoreStatusListener mStatusListener;
    /**
     * Becomes true only inside the runnable that onPostExecute posts, after the preview rows are
     * in the adapter; checkRestoreState and the service-state branches of onStart and onResume
     * wait on it so service state is never mirrored into an empty list.
     */
    private boolean mIsDataInitialed;
    private File mFile;
    /**
     * True from onStop until the next onStart; while it is set, a finished restore only raises
     * mNeedUpdateResult instead of showing the result dialog.
     */
    private boolean mIsStoped = false;

    /**
     * Raised when a restore ends, or is found finished, while the activity is stopped;
     * updateResultIfneed reads it in onStart and always clears it.
     */
    private boolean mNeedUpdateResult = false;
    /**
     * One-shot timer that releases the wake lock 1.5 s after a restore ends; onPause and onDestroy
     * cancel it, and each new restore end cancels the previous one before scheduling again.
     */
    private Timer mTimer;
    /**
     * Absolute APK paths to restore. The preview fills it with every APK that parses, the app
     * picker replaces it, and choosing the whole row clears it to null; when it is null or empty,
     * startRestore falls back to every APK in the App folder.
     */
    private String[] mSelectAppNameList;
    private boolean mIsMtkSms = false;
    /**
     * Assigned on the preview task's background thread and read later by startRestore for the
     * per-module item count used as the first progress maximum; stays null until doInBackground
     * runs.
     */
    BackupFilePreview mPreview = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The loading dialog must exist before the preview task starts, because onPreExecute shows
        // it and onPostExecute cancels it.
        initLoadingDialog();
        Intent intent = getIntent();
        // The intent must carry a "filename" extra; new File(null) throws NullPointerException, so
        // a missing extra ends onCreate with an exception rather than the toast below.
        String fileName = intent.getStringExtra("filename");
        mFile = new File(fileName);
        // When the folder is missing, the activity finishes only if no service is bound or the
        // service reports state 0; otherwise it stays open so a running restore can still be
        // mirrored, and it only logs.
        if (mFile == null || !mFile.exists())
        {
            if (mRestoreService == null || mRestoreService.getState() == 0)
            {
                Toast.makeText(this, "file don't exist", Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                MyLogger.logD(CLASS_TAG, "onCreate() mRestoreService.getState():" + mRestoreService.getState());
            }
        }
        else
        {
            // execute runs onPreExecute at once, and that method only posts its UI work to
            // mHandler; init then sets the folder name and size, the posted runnable swaps in the
            // updating title, and onPostExecute's initActionBar puts the folder title back.
            mPreviewTask = new FilePreviewTask();
            mPreviewTask.execute();
            Log.i(CLASS_TAG, "onCreate");
            init();

        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any delayed release still pending is dropped, because the lock is released right away
        // below; onResume takes it again if the service is in state 1 or 4.
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        ScreenLock.instance().releaseWakeLock();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(CLASS_TAG, "onResume");

        // Once the preview data is loaded and the service reports a non-zero state, only the wake
        // lock is handled. In every other case the folder and storage are checked again, since
        // either may have gone away while the activity was paused.
        if (mRestoreService != null && (mRestoreService.getState() != 0)
                && mIsDataInitialed)
        {
             MyLogger.logD(CLASS_TAG, "onResume() mRestoreService.getState():" + mRestoreService.getState());
             // The wake lock released in onPause is taken again while the restore runs.
             if (mRestoreService.getState() == 1 || mRestoreService.getState() == 4)
             {
                 ScreenLock.instance().acquireWakeLock(this);
             }
        }
        else
        {
            // A vanished folder finishes the activity with a toast, and missing storage finishes
            // it silently; the wake lock is only taken again when both checks pass and the service
            // is in state 1 or 4.
            if (null != mFile && !mFile.exists())
            {
                Toast.makeText(this, R.string.file_no_exist_and_update, Toast.LENGTH_LONG).show();
                finish();
            }
            else if (!SDCardUtils.isSdCardAvailable(this))
            {
                finish();
            }
            else if (mRestoreService != null
                    && (mRestoreService.getState() == 1 || mRestoreService
                            .getState() == 4))
            {
                ScreenLock.instance().acquireWakeLock(this);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mIsStoped = false;
        // Unlike onCreate, a missing folder here always finishes the activity, whatever the
        // service state is; otherwise any result held back while stopped is shown before anything
        // else.
        if (null == mFile || !mFile.exists())
        {
            Toast.makeText(this, R.string.file_no_exist_and_update, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            updateResultIfneed();
            if (mRestoreService != null && (mRestoreService.getState() != 0)
                    && mIsDataInitialed)
            {
                MyLogger.logD(CLASS_TAG, "onStart() mRestoreService.getState():" + mRestoreService.getState());
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here on, restore results are deferred rather than shown; see the listener's
        // onRestoreEnd and checkRestoreState.
        mIsStoped = true;
    }

    @Override
    public void onDestroy()
    {
        MyLogger.logD(CLASS_TAG, "onDestroy()");
        super.onDestroy();
        // Cancelling the preview also cancels its current composer, which stops background
        // counting. Nulling mHandler makes every later listener or preview callback skip its UI
        // work, since each one checks mHandler before posting.
        if (null != mPreviewTask)
        {
            mPreviewTask.setCancel();
        }
        mPreviewTask = null;
        mHandler = null;
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        // A dialog left showing when the activity is destroyed would be leaked with its window, so
        // the loading dialog is dismissed here.
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }
        ScreenLock.instance().releaseWakeLock();
    }

    private void init()
    {
        initActionBar();

        updateTitle();
    }

    /**
     * Runs after every change in checked rows but always sets the same fixed string; the folder
     * name and size shown in the action bar come from initActionBar instead.
     */
    public void updateTitle()
    {
        setTitle(R.string.backup_personal_data);

    }

    /**
     * The title is the folder name; the subtitle is the backup-data label, a space, and the
     * display form of the total size of all files under the folder as computed by FileUtils.
     */
    private void initActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }
        if (null != mFile)
        {
            // The title and subtitle are written to the same action bar reference whether or not
            // the display-options branch above ran.
            actionBar.setTitle(mFile.getName());
        }

        StringBuilder title = new StringBuilder(getString(R.string.backup_data));
        title.append(" ");
        long size = FileUtils.computeAllFileSizeInFolder(mFile);
        title.append(FileUtils.getDisplaySize(size, this));
        actionBar.setSubtitle(title.toString());

    }

    /**
     * Shown while the preview runs; the subtitle is cleared so that no stale size stays visible
     * until initActionBar runs again.
     */
    private void showUpdatingTitle()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.updating);
        actionBar.setSubtitle(null);
    }

    @Override
    public void onCheckedCountChanged()
    {
        super.onCheckedCountChanged();
        updateTitle();
    }

    @Override
    protected void notifyListItemCheckedChanged()
    {
        super.notifyListItemCheckedChanged();
        updateTitle();

    }

    /**
     * Builds the module types to restore in adapter order. A row is skipped when it is unchecked
     * or has total <= 0, and picker rows (types 1, 64, 16) also need select > 0. For example, with
     * a checked type 1 row (total 10, select 0), a checked type 64 row (total 5, select 5) and a
     * checked row of another type t (total 3), the result is [64, t].
     */
    private ArrayList<Integer> getSelectedItemList()
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int count = getCount();
        for (int i = 0; i < count; i++)
        {
            PersonalItemData itemData = (PersonalItemData) getItemByPosition(i);
            if (!isItemCheckedByPosition(i) || itemData.getTotal() <= 0)
            {
                continue;
            }

            int type = itemData.getType();
            // Picker rows can be checked with zero items picked, which is why their select count
            // is tested as well as the check mark.
            if (1 == type || 64 == type || 16 == type)
            {
                if (itemData.getSelect() > 0)
                {
                    list.add(type);
                }
            }
            else
            {
                list.add(type);
            }
        }
        return list;
    }

    @Override
    protected BaseAdapter initAdapter()
    {
        // The adapter starts with a null list and therefore a count of 0; onPostExecute later
        // hands it mRestoreItemDataList through changeData, and that list is the one the preview
        // fills.
        mRestoreItemDataList = new ArrayList<PersonalItemData>();
        mRestoreAdapter = new PersonalDataRestoreAdapter(this, 
                null,R.layout.restore_personal_data_item);
        return mRestoreAdapter;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog id 2004 is the restore result dialog. Its button resets the service and then
            // stops it, so the next startRestore starts from a reset service.
            case 2004:
                dialog = ResultDialog.createResultDlg(this, R.string.restore_result, args,
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (mRestoreService != null)
                                {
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

    /**
     * Chooses which bundle feeds the result list: the passed args, unless they are null or hold no
     * "result" entries, in which case it uses mBackupResultArgs, the copy that showRestoreResult
     * keeps or onRestoreInstanceState rebuilds.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case 2004:
                AlertDialog resultDlg = (AlertDialog) dialog;
                ListView listview = resultDlg.getListView();
                if (listview != null)
                {
                    Bundle argsBundle = args;
                    if (args == null)
                    {
                        argsBundle = mBackupResultArgs;
                    }
                    else
                    {

                        ArrayList<ResultDialog.ResultEntity> entityList = args.getParcelableArrayList("result");
                        if (entityList == null || entityList.size() == 0)
                        {
                            argsBundle = mBackupResultArgs;
                        }
                    }
                    listview.setAdapter(ResultDialog.createResultAdapter(this, argsBundle));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Each callback does its UI work through mHandler.post, and it does nothing once onDestroy has
     * set mHandler to null.
     */
    private class PersonalDataRestoreStatusListener extends
            NormalRestoreStatusListener
    {
        @Override
        public void onComposerChanged(final int type, final int max)
        {
            Log.i(CLASS_TAG, "RestoreDetailActivity: onComposerChanged");
            if (mHandler != null)
            {
                mHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        // Every composer switch restarts the progress bar: the message names the
                        // new module, the maximum is that composer's item count, and the progress
                        // goes back to 0.
                        setProgressDialogMessage(getProgressDlgMessage(type));
                        setProgressDialogMax(max);
                        setProgressDialogProgress(0);

                    }
                });
            }
        }

        @Override
        public void onRestoreEnd(final Constants.RestoreResultType result,
                final ArrayList<ResultDialog.ResultEntity> resultRecord)
        {
            MyLogger.logD(CLASS_TAG, "onRestoreEnd");
            if (mHandler != null)
            {
                mHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        MyLogger.logD(CLASS_TAG, " Restore show Result Dialog");

                        // While the activity is stopped, the result is only flagged; onStart then
                        // calls updateResultIfneed, which shows it if the service has reached
                        // state 5.
                        if (mIsStoped)
                        {
                            mNeedUpdateResult = true;
                        }
                        else
                        {
                            showRestoreResult(resultRecord, result);
                        }

                        // The wake lock is released 1.5 s after the restore ends rather than at
                        // once. onPause and onDestroy cancel this timer and release the lock
                        // themselves, and a later restore's end cancels this one.
                        if (mTimer != null)
                        {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask()
                        {

                            @Override
                            public void run()
                            {
                                ScreenLock.instance().releaseWakeLock();

                            }
                        }, 1500);

                    }
                });
            }
        }
    }

    /**
     * Closes the progress and both cancel dialogs before anything else. A Cancel result stops the
     * service without showing any dialog. Any other result shows dialog 2004 with the list as
     * given, and keeps a separate copy of each entity in mBackupResultArgs for onPrepareDialog and
     * onSaveInstanceState.
     */
    private void showRestoreResult(ArrayList<ResultDialog.ResultEntity> resultList, Constants.RestoreResultType result)
    {
        dismissProgressDialog();
        dismissCancelDialog();
        dismissCancelConfirmDialog();
        if (result != Constants.RestoreResultType.Cancel)
        {
            Bundle args = new Bundle();
            args.putParcelableArrayList("result", resultList);
            // A null or empty result list leaves the previous mBackupResultArgs as it was, so
            // onPrepareDialog falls back to the last non-empty result.
            if (resultList != null && resultList.size() > 0)
            {
                mBackupResultArgs = new Bundle();
                ArrayList<ResultDialog.ResultEntity> entityList = new ArrayList<ResultDialog.ResultEntity>(resultList.size());
                for (ResultDialog.ResultEntity entity : resultList)
                {
                    entityList.add(new ResultDialog.ResultEntity(entity));
                }

                mBackupResultArgs.putParcelableArrayList("result", entityList);
            }
            showDialog(2004, args);
        }
        else
        {
            stopRestoreService();
        }

    }

    /**
     * Shows a deferred result only when one was flagged and the service is in state 5, reading the
     * result from the service and reporting it as Success. The flag is cleared in every case, so a
     * flagged result found in any other state is not shown later.
     */
    private void updateResultIfneed()
    {
        if (mRestoreService != null)
        {
            if (mNeedUpdateResult && mRestoreService.getState() == 5)
            {

                MyLogger.logV(CLASS_TAG, "updateResult because of finish when onStop");
                showRestoreResult(mRestoreService.getRestoreResult(),
                        Constants.RestoreResultType.Success);
            }
        }
        mNeedUpdateResult = false;
    }

    /**
     * Returns the restoring label followed by the module name in parentheses, or the bare label
     * when ModuleType has no name for the type.
     */
    private String getProgressDlgMessage(int type)
    {
        StringBuilder sb = new StringBuilder(this.getString(R.string.restoring));
        String moduleString = ModuleType.getModuleStringFromType(this, type);
        if (moduleString != null)
        {
            sb.append("(").append(moduleString).append(")");
        }
        return sb.toString();
    }

    /**
     * Order matters here: the gate check, starting the service, requiring a bound service, and
     * requiring state 0 or 5 all come first. Next the module list and each module's parameters are
     * set on the service, and only then is startRestore called with the folder path. On success
     * the progress dialog and wake lock follow; if the service refuses, it is stopped again.
     */
    @Override
    public void startRestore()
    {
        if (!isCanStartRestore())
        {
            return;
        }

        //Start the Service
        startService();

        Log.v(CLASS_TAG, "startRestore");
        if (null == mRestoreService)
        {
            MyLogger.logD(CLASS_TAG, "PersonalDataRestoreActivity-> startRestore : mRestoreService is null");
            return;
        }

        if (mRestoreService.getState() != 0
                && mRestoreService.getState() != 5)
        {
            MyLogger.logD(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
            return;
        }
        
        ArrayList<Integer> moduleList = getSelectedItemList();
        mRestoreService.setRestoreModelList(moduleList);
        if (null != moduleList && moduleList.contains(1))
        {

            // Contact ids are sent as decimal strings; getSelectedContactList returns null when no
            // ids were picked.
            ArrayList<String> contactSelectedList = getSelectedContactList();
            mRestoreService.setRestoreItemParam(1, contactSelectedList);

        }

        // Handle SMS/MMS
        if (null != moduleList && moduleList.contains(64))
        {
            ArrayList<String> selectsms = null;

            ArrayList<String> selectmms = null;

            // SMS and MMS ids are turned into decimal strings separately, and each list stays null
            // when its array is null or empty.
            if (null != mSelectSmsMsgs && mSelectSmsMsgs.length > 0)
            {
                selectsms = new ArrayList<String>(mSelectSmsMsgs.length);
                for (long item : mSelectSmsMsgs)
                {
                    selectsms.add(Long.toString(item));
                }
            }
            if (null != mSelectMmsMsgs && mSelectMmsMsgs.length > 0)
            {
                selectmms = new ArrayList<String>(mSelectMmsMsgs.length);
                for (long item : mSelectMmsMsgs)
                {
                    selectmms.add(Long.toString(item));
                }
            }
            mRestoreService.setRestoreItemMsgs(selectsms, selectmms);
            // When not every message is chosen, the message sub-list is [0] if only SMS ids were
            // picked, [1] if only MMS ids were picked, and null if both or neither were. With
            // every message chosen it is null. For example, 3 SMS ids and no MMS ids give [0].
            if (false == mIsAllMessage)
            {
                if (null != mSelectSmsMsgs && mSelectSmsMsgs.length > 0
                        && (null == mSelectMmsMsgs || mSelectMmsMsgs.length == 0))
                {
                    ArrayList<Integer> sms_mms_List = new ArrayList<Integer>();
                    if (null != sms_mms_List)
                    {
                        sms_mms_List.add(0);
                        mRestoreService.setRestoreMsgList(sms_mms_List);
                    }
                }

                else if (null != mSelectMmsMsgs && mSelectMmsMsgs.length > 0
                        && (null == mSelectSmsMsgs || mSelectSmsMsgs.length == 0))
                {
                    ArrayList<Integer> sms_mms_List = new ArrayList<Integer>();

                    if (null != sms_mms_List)
                    {
                        sms_mms_List.add(1);
                        mRestoreService.setRestoreMsgList(sms_mms_List);
                    }
                }
                else
                {
                    mRestoreService.setRestoreMsgList(null);
                }
            }
            else
            {
                mRestoreService.setRestoreMsgList(null);
            }
        }

        // Handle APP
        if (null != moduleList && moduleList.contains(16))
        {

            // Uses the picked APK paths, or, when none are held, every APK path found under the
            // App subfolder via getAllAppList.
            if (null != mSelectAppNameList && mSelectAppNameList.length > 0)
            {
                ArrayList<String> param = new ArrayList<String>();
                for (String item : mSelectAppNameList)
                {
                    param.add(item);
                }
                mRestoreService.setRestoreItemParam(16, param);
            }
            else
            {
                mRestoreService.setRestoreItemParam(16, getAllAppList());
            }

        }

        String path = null;
        boolean bStart = false;
        if (mFile != null)
        {
            path = mFile.getAbsolutePath();
            bStart = mRestoreService.startRestore(path);
        }

        if (bStart)
        {
            // The first progress message and maximum come from moduleList's first type. The
            // maximum starts as the preview count for that type, and for picker types it is
            // replaced by the row's select count: contacts with total 120 and 30 picked give a
            // maximum of 30. onComposerChanged resets these values for every later module.
            setProgressDialogMessage(getProgressDlgMessage(moduleList.get(0)));
            if (mPreview != null)
            {
                int count = mPreview.getItemCount(moduleList.get(0));
                if (1 == moduleList.get(0))
                {
                    int position = getIndexForAdapterFromModuleType(1);
                    if (-1 != position)
                    {
                        PersonalItemData itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
                        if (null != itemData)
                        {
                            count = itemData.getSelect();
                        }
                    }

                }
                else if (64 == moduleList.get(0))
                {
                    int position = getIndexForAdapterFromModuleType(64);
                    if (-1 != position)
                    {
                        PersonalItemData itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
                        if (null != itemData)
                        {
                            count = itemData.getSelect();
                        }
                    }
                }
                else if (16 == moduleList.get(0))
                {
                    int position = getIndexForAdapterFromModuleType(16);
                    if (-1 != position)
                    {
                        PersonalItemData itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
                        if (null != itemData)
                        {
                            count = itemData.getSelect();
                        }
                    }
                }
                setProgressDialogMax(count);
            }
            setProgressDialogProgress(0);
            showProgressDialog();
            // Taken for the length of the restore; it is released by the delayed timer after the
            // restore ends, or at once by onPause or onDestroy.
            ScreenLock.instance().acquireWakeLock(this);
        }
        else
        {
            stopService();
        }

    }

    /**
     * checkRestoreState needs both a bound service and loaded preview data. It is called from here
     * and from the end of the preview, and whichever of the two comes second goes through.
     */
    @Override
    protected void afterServiceConnected()
    {
        MyLogger.logD(CLASS_TAG, "afterServiceConnected, to checkRestorestate");
        checkRestoreState();
    }

    /**
     * Makes checkRestoreState act once per activity instance; it is set only after the data check
     * passes, so an early call made before the data is ready does not use it up.
     */
    private boolean mIsCheckedRestoreStatus = false;

    private void checkRestoreState()
    {
        if (mIsCheckedRestoreStatus)
        {
            MyLogger.logD(CLASS_TAG, "can not checkRestoreState, as it has been checked");
            return;
        }
        if (!mIsDataInitialed)
        {
            MyLogger.logD(CLASS_TAG, "can not checkRestoreState, wait data to initialed");
            return;
        }
        MyLogger.logD(CLASS_TAG, "all ready. to checkRestoreState");
        mIsCheckedRestoreStatus = true;
        if (mRestoreService != null)
        {

            int state = mRestoreService.getState();
            MyLogger.logD(CLASS_TAG, "checkRestoreState: state = " + state);
            // For states 1 and 2 the service's current progress is mirrored into the dialog, but
            // the dialog is only shown for state 1. State 5 shows or defers the result, and state
            // 6 goes to errChecked; any other state changes nothing.
            if (state == 1 || state == 2)
            {
                RestoreService.RestoreProgress progress = mRestoreService.getCurRestoreProgress();

                MyLogger.logD(CLASS_TAG, "checkRestoreState: Max = " + progress.mMax
                        + " curprogress = " + progress.mCurNum);
                String msg = getProgressDlgMessage(progress.mType);
                if (state == 1)
                {
                    showProgressDialog();
                }
                setProgressDialogMax(progress.mMax);
                setProgressDialogProgress(progress.mCurNum);
                setProgressDialogMessage(msg);
            }
            else if (state == 5)
            {
                if (mIsStoped)
                {
                    mNeedUpdateResult = true;
                }
                else
                {
                    showRestoreResult(mRestoreService.getRestoreResult(),
                            Constants.RestoreResultType.Success);
                }

            }
            else if (state == 6)
            {
                errChecked();
            }
        }

    }

    /**
     * Only logs; the preview task and dialogs are left as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.e(CLASS_TAG, "onConfigurationChanged");
    }

    // ----------------------------------------------------------------
    // code below for composer preview

    private ArrayList<String> getSelectedContactList()
    {
        ArrayList<String> result = null;
        if (null == mSelectContacts || mSelectContacts.length == 0)
        {
        	Log.d("back1", "#1");
        	result = null;
        }else{
        	result = new ArrayList<>(mSelectContacts.length);
        	for (int i = 0;i<mSelectContacts.length;i++){
            	Log.d("back1", "#mSelectContacts "+mSelectContacts[i]);
                result.add(new Long(mSelectContacts[i]).toString());
            }
        }
        return result;
    }

    /**
     * Indeterminate and not cancellable, so the user cannot dismiss it by hand; it is shown by
     * onPreExecute and cancelled by onPostExecute.
     */
    private void initLoadingDialog()
    {
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setMessage(getString(R.string.loading_please_wait));
        mLoadingDialog.setIndeterminate(true);
    }

    /**
     * Lists the absolute path of every APK that FileUtils finds under the App subfolder of the
     * backup folder, returning null when there is no folder or no APK. Unlike the preview, it does
     * not drop APKs that fail to parse.
     */
    private ArrayList<String> getAllAppList()
    {
        ArrayList<String> result = null;
        if (null == mFile)
        {
            return result;
        }
        String strPath = mFile.getAbsolutePath() + File.separator + "App";
        ArrayList<File> pkgFiles = FileUtils.getAllApkFileInFolder(new File(strPath));
        int count = 0;
        if (pkgFiles != null)
        {
            count = pkgFiles.size();
        }
        if (count > 0)
        {
            result = new ArrayList<String>(count);
            for (File file : pkgFiles)
            {
                result.add(file.getAbsolutePath());
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button simply finishes the activity; a restore already handed to the service
            // is not cancelled here.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the copied result list is saved, under the same "result" key that onPrepareDialog and
     * onRestoreInstanceState read.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mBackupResultArgs != null)
        {
            ArrayList<ResultDialog.ResultEntity> entityList = mBackupResultArgs.getParcelableArrayList("result");
            if (entityList != null)
            {
                outState.putParcelableArrayList("result", entityList);
            }
        }
    }

    /**
     * mBackupResultArgs becomes a copy of the whole saved bundle, and the "result" list is written
     * into it again, so onPrepareDialog can fall back to it after the activity is recreated.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            mBackupResultArgs = new Bundle(savedInstanceState);
            ArrayList<ResultDialog.ResultEntity> entityList = savedInstanceState.getParcelableArrayList("result");
            if (entityList != null)
            {
                mBackupResultArgs.putParcelableArrayList("result", entityList);
            }
        }
    }

    /**
     * doInBackground builds mTotalList, one row per backup module holding its item count.
     * onPostExecute merges those counts into mRestoreItemDataList, works out each row's select
     * count from the current picks, and then hands the list to the adapter on the main thread.
     * mIsCanceled is checked between modules and between APKs, and setCancel also cancels the
     * composer in use.
     */
    private class FilePreviewTask extends AsyncTask<Void, Void, Long>
    {

        private ArrayList<PersonalItemData> mTotalList = null;
        private boolean mIsCanceled = false;
        private Composer mCurrentComposer = null;
        private ArrayList<Integer> mModuleList;
        private boolean mIsRunning = false;

        public void setCancel()
        {
            mIsCanceled = true;
            MyLogger.logD(CLASS_TAG, "FilePreviewTask: set cancel");
            if (null != mCurrentComposer)
            {
                mCurrentComposer.setCancel(true);
            }
        }

        /**
         * True from onPreExecute until the end of a non-cancelled onPostExecute; a cancelled task
         * leaves it true.
         */
        public boolean isRunning()
        {
            return mIsRunning;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            super.onPostExecute(result);
            // A cancelled task applies nothing, so mIsDataInitialed stays false and
            // checkRestoreState never goes through for this instance.
            if (!mIsCanceled)
            {
                if (mHandler != null)
                {
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (mLoadingDialog != null)
                            {
                                mLoadingDialog.cancel();
                            }
                        }
                    });

                }

                // For each module type in backup order, the count row is looked up in mTotalList.
                // An existing restore row is reused when one with that type is found, and a new
                // row is added otherwise; its total is set from the count row.
                if (mTotalList != null && mTotalList.size() > 0)
                {
                    for (Integer type : mModuleList)
                    {
                        int position = getIndexFromModuleType(type, mTotalList);
                        if (-1 != position)
                        {
                            PersonalItemData totalItem = mTotalList.get(position);
                            PersonalItemData restoreItem = null;
                            int indexRestore = getIndexFromModuleTypeRestoreList(type);
                            if (-1 != indexRestore)
                            {
                                restoreItem = mRestoreItemDataList
                                        .get(position);
                            }

                            if (totalItem != null)
                            {

                                if (null == restoreItem)
                                {
                                    restoreItem = new PersonalItemData(type, true);
                                    if (null != mRestoreItemDataList)
                                    {
                                        mRestoreItemDataList.add(restoreItem);
                                    }
                                }
                                restoreItem.setTotal(totalItem.getTotal());
                                // Select counts follow the current picks. Contacts and apps use
                                // all, the picked length, or 0. Messages use all, or the SMS
                                // length plus the MMS length: 4 SMS ids and 2 MMS ids give 6.
                                // Every other type selects its whole total.
                                if (1 == type)
                                {
                                    if (mIsAllContact)
                                    {
                                        restoreItem.setSelect(totalItem.getTotal());
                                    }
                                    else
                                    {
                                        if (null != mSelectContacts)
                                        {
                                            restoreItem.setSelect(mSelectContacts.length);
                                        }
                                        else
                                        {
                                            restoreItem.setSelect(0);
                                        }
                                    }
                                }
                                else if (64 == type)
                                {
                                    if (mIsAllMessage)
                                    {
                                        restoreItem.setSelect(totalItem.getTotal());
                                    }
                                    else
                                    {
                                        if ((null == mSelectSmsMsgs)
                                                && (null == mSelectMmsMsgs))
                                        {
                                            restoreItem.setSelect(0);
                                        }
                                        else
                                        {
                                            int numSelect = 0;
                                            if (null != mSelectSmsMsgs)
                                            {
                                                numSelect += mSelectSmsMsgs.length;
                                            }
                                            if (null != mSelectMmsMsgs)
                                            {
                                                numSelect += mSelectMmsMsgs.length;
                                            }
                                            restoreItem.setSelect(numSelect);
                                        }
                                    }
                                }
                                else if (16 == type)
                                {
                                    if (mIsAllApp)
                                    {
                                        restoreItem.setSelect(totalItem.getTotal());
                                    }
                                    else
                                    {
                                        if (null != mSelectAppNameList)
                                        {
                                            restoreItem.setSelect(mSelectAppNameList.length);
                                        }
                                        else
                                        {
                                            restoreItem.setSelect(0);
                                        }
                                    }
                                }
                                else
                                {
                                    restoreItem.setSelect(totalItem.getTotal());
                                }

                            }

                        }

                    }

                }

                // The list is handed over on the main thread in this order: unchecked rows are
                // synced, the data is swapped and redrawn, the buttons are enabled, the data is
                // marked initialised, and the title is restored. The listener is registered before
                // checkRestoreState, which runs last because it needs mIsDataInitialed to be true.
                if (null != mHandler)
                {
                    final ArrayList<PersonalItemData> finalList = mRestoreItemDataList;
                    if (mHandler != null)
                    {
                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                syncUnCheckedItems();
                                mRestoreAdapter.changeData(finalList);
                                mRestoreAdapter.notifyDataSetChanged();
                                setButtonsEnable(true);
                                notifyListItemCheckedChanged();
                                mIsDataInitialed = true;
                                initActionBar();
                                // register listener

                                if (mStatusListener == null)
                                {
                                    mStatusListener = new PersonalDataRestoreStatusListener();
                                }
                                setOnRestoreStatusListener(mStatusListener);

                                checkRestoreState();
                            }
                        });
                    }

                }
                mIsRunning = false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A task cancelled before it started shows nothing; otherwise the buttons are disabled
            // and the loading dialog is shown until onPostExecute.
            if (!mIsCanceled)
            {
                mIsRunning = true;
                if (mHandler != null)
                {
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            setButtonsEnable(false);
                            showUpdatingTitle();
                            if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                            {
                                mLoadingDialog.show();
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            // mPreview is written from this background thread. The module list it returns drives
            // the loop and is also read by onPostExecute to order the merge.
            mPreview = new BackupFilePreview(PersonalDataRestoreActivity.this, mFile);
            if (null != mPreview)
            {
                mModuleList = mPreview.getBackupModules(PersonalDataRestoreActivity.this);
            }

            for (Integer type : mModuleList)
            {
                if (mIsCanceled)
                {
                    break;
                }
                int count = 0;
                // Apps are counted from the APK files under the App subfolder rather than through
                // a composer.
                if (16 == type)
                {
                    String strPath = mFile.getAbsolutePath() + File.separator + "App";
                    ArrayList<File> pkgFiles = FileUtils
                            .getAllApkFileInFolder(new File(strPath));
                    
                    if (pkgFiles != null)
                    {
                        count = pkgFiles.size();
                    }

                    if (count > 0)
                    {
                        List<String> appList = new ArrayList<String>();
                        // count is reset so that only APKs for which getAppSnippet returns a
                        // snippet are counted; unreadable files, or ones that fail to parse, are
                        // left out of the total and out of mSelectAppNameList.
                        count = 0;
                        if (appList != null)
                        {
                            if (null != pkgFiles)
                            {
                                for (File file : pkgFiles)
                                {
                                    if (!mIsCanceled)
                                    {
                                        try
                                        {
                                            AppSnippet appSnippet = FileUtils
                                                    .getAppSnippet(PersonalDataRestoreActivity.this,
                                                            file.getAbsolutePath());
                                            if (appSnippet != null)
                                            {
                                                appList.add(file.getAbsolutePath());
                                                count++;
                                            }
                                        }
                                        catch (XmlPullParserException e)
                                        {
                                        }
                                        catch (IOException e)
                                        {
                                        }
                                    }
                                }
                                
                                if (null != appList && appList.size() > 0)
                                {
                                    // Every APK that parses becomes selected by default. If none
                                    // parse, mSelectAppNameList keeps whatever value it had
                                    // before.
                                    mSelectAppNameList = appList.toArray(new String[0]);
                                }
                            }
                        }
                    }
                    // Stored in the preview so that startRestore can read it later as the first
                    // module's progress maximum.
                    mPreview.setItemCount(type, count);
                    // Adds a new row with total and select both set to count, or updates the
                    // existing row of that type in place; the composer branch below follows the
                    // same pattern.
                    int position = getIndexFromModuleType(type, mTotalList);
                    if (-1 == position)
                    {
                        if (null == mTotalList)
                        {
                            mTotalList = new ArrayList<PersonalItemData>();
                        }

                        if (null != mTotalList)
                        {
                            PersonalItemData itemData = new PersonalItemData(type, true);
                            itemData.setTotal(count);
                            itemData.setSelect(count);
                            mTotalList.add(itemData);
                        }
                    }
                    else
                    {
                        if (null == mTotalList)
                        {
                            mTotalList = new ArrayList<PersonalItemData>();
                        }

                        if (null != mTotalList)
                        {
                            PersonalItemData itemData = mTotalList.get(position);
                            if (null != itemData)
                            {
                                itemData.setTotal(count);
                                itemData.setSelect(count);
                            }
                        }

                    }
                    // The app count is final at this point, so the composer path below is skipped
                    // for type 16.
                    continue;
                }
                Log.v(CLASS_TAG, "parser type  count: type =  " + type);
                // One composer is created per module type on the backup folder path. It is kept in
                // mCurrentComposer so that setCancel can stop it in the middle of counting.
                mCurrentComposer = ModuleType.getModuleRestoreComposerFromType(
                        PersonalDataRestoreActivity.this,
                        type, 0, mFile.getAbsolutePath());
                if (mCurrentComposer != null && !mIsCanceled)
                {
                    mCurrentComposer.setParentFolderPath(mFile.getAbsolutePath());
                    // contacts are counted directly from the backup file
                    if (1 != type)
                    {
                        mCurrentComposer.init();
                    }
                    if (!mIsCanceled)
                    {
                        // getCount is still called for contacts, but its value is replaced by
                        // peekTotal on the backup folder, because the contacts composer is never
                        // initialised here.
                        count = mCurrentComposer.getCount();
                        if (1 == type)
                        {
                            count = ContactRestoreComposer.peekTotal(mFile.getAbsolutePath());
                        }
                        mPreview.setItemCount(type, count);
                        int position = getIndexFromModuleType(type, mTotalList);
                        if (-1 == position)
                        {
                            if (null == mTotalList)
                            {
                                mTotalList = new ArrayList<PersonalItemData>();
                            }

                            if (null != mTotalList)
                            {
                                PersonalItemData itemData = new PersonalItemData(type, true);
                                itemData.setTotal(count);
                                itemData.setSelect(count);
                                mTotalList.add(itemData);
                            }
                        }
                        else
                        {
                            if (null == mTotalList)
                            {
                                mTotalList = new ArrayList<PersonalItemData>();
                            }

                            if (null != mTotalList)
                            {
                                PersonalItemData itemData = mTotalList.get(position);
                                if (null != itemData)
                                {
                                    itemData.setTotal(count);
                                    itemData.setSelect(count);
                                }
                            }

                        }
                    }

                    // onUninit pairs with the init above, so it is skipped for contacts, whose
                    // composer was never initialised.
                    if (1 != type)
                    {
                        mCurrentComposer.onUninit();
                    }
                }
            }
            Log.v(CLASS_TAG, "FilePreviewTask: doInBackground finish");
            return null;
        }

    }

    // ---------------------------------------------------------------
    private class PersonalDataRestoreAdapter extends BaseAdapter
    {
		/**
		 * Rows are PersonalItemData entries. The list is swapped in by changeData and can be null,
		 * in which case getCount reports 0 and getItem returns null.
		 */
		private ArrayList<PersonalItemData> mList;
		private int mLayoutId;
		private LayoutInflater mInflater;
		public PersonalDataRestoreAdapter(Context context,
				ArrayList<PersonalItemData> list, int resource) {
			mList = list;
			mLayoutId = resource;
			mInflater = LayoutInflater.from(context);
		}

		public void changeData(ArrayList<PersonalItemData> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mList != null) {
				count = mList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			if (mList != null) {
				item = mList.get(position);
			}
			return item;

		}

		/**
		 * The position must be a valid index into mList; every caller first gets it from
		 * getIndexForAdapterFromModuleType and checks it against -1.
		 */
		public void setSelectCount(int position, int count) {
			PersonalItemData personalData = mList.get(position);
			if (null != personalData) {
				personalData.setSelect(count);
			}
		}

		public int getItemTotalCount(int position) {
			int count = 0;
			PersonalItemData personalData = mList.get(position);
			if (null != personalData) {
				count = personalData.getTotal();
			}
			return count;
		}

		private void setRigthArrowListner(View convertView,
				View.OnClickListener listner) {
			View right_arrow_View = convertView
					.findViewById(R.id.right_arraw_container);
			if (null != right_arrow_View) {
				right_arrow_View.setOnClickListener(listner);
			}
		}

		/**
		 * The row id is the module type, so every row of a given type has the same id.
		 */
		@Override
		public long getItemId(int position) {
			PersonalItemData itemData = mList.get(position);

			return itemData.getType();

		}

		/**
		 * Rows whose backup holds no items cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			PersonalItemData itemData = mList.get(position);

			if (itemData.getTotal() > 0) {
				return true;
			} else {
				return false;
			}
		}

		// This method for update ui
		@Override
		public View getView(final int position, View convertview, ViewGroup parent) {
			if (convertview == null) {
				convertview = mInflater.inflate(mLayoutId, parent, false);
			}
			final View convertView = convertview;
			final PersonalItemData item = mList.get(position);
			// Only the picker types get an arrow click listener, which opens the contact, app or
			// message picker; other row types get none.
			if (item.getType() == 1) {
				View.OnClickListener rightArrowClickLisnter = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToPickContactsItem();
					}
				};

				setRigthArrowListner(convertView, rightArrowClickLisnter);
			} else if (item.getType() == 16) {

				View.OnClickListener rightArrowClickLisnter = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 goToPickAppItem();

					}
				};

				setRigthArrowListner(convertView, rightArrowClickLisnter);
			} else if (item.getType() == 64) {
				View.OnClickListener rightArrowClickLisnter = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToPickMsgsItem();

					}
				};

				setRigthArrowListner(convertView, rightArrowClickLisnter);
			}
			final TextView textView = convertView
					.findViewById(R.id.item_text);
			final CheckBox chxbox = convertView
					.findViewById(R.id.item_chkbox);

			// A checked row with items but nothing picked is treated as fully chosen: the all flag
			// is set, the picked ids are cleared, and select is set to total. For example,
			// contacts checked with 0 of 40 picked become 40/40 with mIsAllContact true.
			if (item.getTotal() > 0 && isItemCheckedByPosition(position)
					&& chxbox.isEnabled() && item.getSelect() == 0) {
				if (item.getType() == 1) {
					mIsAllContact = true;
					mSelectContacts = null;
				} else if (item.getType() == 64) {
					mIsAllMessage = true;
					mSelectSmsMsgs = null;
					mSelectMmsMsgs = null;
				} else if (item.getType() == 16) {
					mIsAllApp = true;
					mSelectAppNameList = null;
				} 
				item.setSelect(item.getTotal());

			}

			final int type = item.getType();
			StringBuilder sb = new StringBuilder();
			// Picker rows show "label (select/total)", for example "(12/40)", with the select and
			// total labels added when the language is Chinese. Other rows show only the total,
			// plus the restore and total labels in Chinese.
			sb.append(getString(item.getTextId())).append(" (");
			if (1 == type
					|| 64 == type
					|| 16 == type) {
				if (true == FileUtils.isChineseLanguage())
					sb.append(getString(R.string.select))
							.append(":" + item.getSelect()).append("/")
							.append(getString(R.string.total))
							.append(":" + item.getTotal());
				else
					sb.append(item.getSelect()).append("/")
							.append(item.getTotal());
			} else {
				if (true == FileUtils.isChineseLanguage())
					sb.append(getString(R.string.restore)).append(
							getString(R.string.total)
									+ ":" + item.getTotal());
				else
					sb.append(item.getTotal());
			}

			sb.append(")");
			textView.setText(sb.subSequence(0, sb.length()));
			TextView descriptionView = convertView
					.findViewById(R.id.description);
			if (descriptionView != null) {
				descriptionView.setText(item.getRestoreDescId(true));
			}
			View contentView = convertView.findViewById(R.id.item_content);

			// Clicking the row toggles its check. When that turns an unchecked row with nothing
			// picked into a checked one, the row is first reset to fully chosen, as in the
			// draw-time rule above.
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (chxbox.isEnabled()) {

						if (false == isItemCheckedByPosition(position)
								&& item.getSelect() == 0) {
							if (item.getType() == 1) {
								mIsAllContact = true;
								mSelectContacts = null;
							} else if (item.getType() == 64) {
								mIsAllMessage = true;
								mSelectSmsMsgs = null;
								mSelectMmsMsgs = null;
							} else if (item.getType() == 16) {
								mIsAllApp = true;
								mSelectAppNameList = null;
							}
							item.setSelect(item.getTotal());

						}

						revertItemCheckedByPosition(position);
					}
				}
			});

			// The checkbox only mirrors the row's checked state while it is enabled; a disabled
			// checkbox keeps whatever state it already shows.
			if (isItemCheckedByPosition(position)) {
				if (chxbox.isEnabled())
					chxbox.setChecked(true);
			} else {
				if (chxbox.isEnabled())
					chxbox.setChecked(false);
			}

			// Non-picker rows hide the arrow and disable its container. Picker rows show the arrow
			// only when total > 0. It is enabled only if the item is enabled, has items, and its
			// checkbox is checked. A disabled item turns off the arrow alone and leaves the
			// container as it is.
			boolean enable = item.isEnable();
			ImageView rightarr_view = convertView
					.findViewById(R.id.right_arraw);
			View right_arraw_container = convertView
					.findViewById(R.id.right_arraw_container);

			if (null != rightarr_view) {
				
				if (item.getType() != 1
						&& item.getType() != 16
						&& item.getType() != 64) {
					rightarr_view.setVisibility(View.INVISIBLE);
					if (null != right_arraw_container) {
						right_arraw_container.setEnabled(false);
					}

				} else {
					if (item.getTotal() > 0)
						rightarr_view.setVisibility(View.VISIBLE);
					else
						rightarr_view.setVisibility(View.INVISIBLE);
					if (!enable) {
						rightarr_view.setEnabled(false);
					} else {
						if (item.getTotal() == 0 || !chxbox.isChecked()) {
							rightarr_view.setEnabled(false);
							if (null != right_arraw_container) {
								right_arraw_container.setEnabled(false);
							}
						} else {
							rightarr_view.setEnabled(true);
							if (null != right_arraw_container) {
								right_arraw_container.setEnabled(true);
							}
						}
					}
				}
			}

			return convertView;
		}
	}

    /**
     * Sends the folder path and "is_select_all_contacts", which is true when select equals total.
     * Only when it is false are the current contact ids sent as well. The reply is handled under
     * REQUEST_GET_CONTACT_IN in onActivityResult.
     */
    protected void goToPickContactsItem()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (null != mFile)
        {
            bundle.putString("backupFileName", mFile.getAbsolutePath());
        }
        int position = getIndexForAdapterFromModuleType(1);
        PersonalItemData itemData = null;
        if (-1 != position)
        {
            itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
        }
        if (null != itemData)
        {
            if (itemData.getSelect() == itemData.getTotal())
            {
                bundle.putBoolean("is_select_all_contacts", true);
            }
            else
            {
                bundle.putBoolean("is_select_all_contacts", false);
                if (null != mSelectContacts && mSelectContacts.length > 0)
                {
                    bundle.putLongArray("choosed_select_contacts", mSelectContacts);
                }
            }
        }
        intent.putExtras(bundle);
        intent.setClass(PersonalDataRestoreActivity.this, PickRestoreContactActivity.class);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_CONTACT_IN);
    }

    /**
     * Reuses the "is_select_all_contacts" key for messages, sending SMS ids under the inbox key
     * and MMS ids under the sentbox key; the reply comes back under REQUEST_GET_MSG_IN.
     */
    protected void goToPickMsgsItem()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (null != mFile)
        {
            bundle.putString("backupFileName", mFile.getAbsolutePath());
        }
        int position = getIndexForAdapterFromModuleType(64);
        PersonalItemData itemData = null;
        if (-1 != position)
        {
            itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
        }
        if (null != itemData)
        {
            if (itemData.getSelect() == itemData.getTotal())
            {
                bundle.putBoolean("is_select_all_contacts", true);
            }
            else
            {
                bundle.putBoolean("is_select_all_contacts", false);
                if (null != mSelectSmsMsgs && mSelectSmsMsgs.length > 0)
                {
                    bundle.putLongArray("choosed_select_inbox_msg",
                            mSelectSmsMsgs);
                }
                if (null != mSelectMmsMsgs && mSelectMmsMsgs.length > 0)
                {
                    bundle.putLongArray("choosed_select_sentbox_msg",
                            mSelectMmsMsgs);
                }
            }
        }
        intent.putExtras(bundle);
        intent.setClass(PersonalDataRestoreActivity.this, SelectRestoreMsgs.class);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_MSG_IN);
    }

    
    /**
     * Sends the held APK paths unless every app is chosen; the reply comes back under
     * REQUEST_GET_APP_IN.
     */
    protected void goToPickAppItem()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (null != mFile)
        {
            bundle.putString("backupFileName", mFile.getAbsolutePath());
        }
        PersonalItemData itemData = null;
        int position = getIndexForAdapterFromModuleType(16);
        if (-1 != position)
        {
            itemData = (PersonalItemData) mRestoreAdapter.getItem(position);
        }
        if (null != itemData)
        {
            if (itemData.getSelect() == itemData.getTotal())
            {
                bundle.putBoolean("is_select_all_contacts", true);
            }
            else
            {
                bundle.putBoolean("is_select_all_contacts", false);
                if (null != mSelectAppNameList && mSelectAppNameList.length > 0)
                {
                    bundle.putStringArray("choosed_select_apps", mSelectAppNameList);
                }
            }
        }
        intent.putExtras(bundle);
        intent.setClass(PersonalDataRestoreActivity.this, PickRestoreAppActivity.class);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_APP_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For each picker, null data, null extras or "select_back" change nothing. "None" clears
        // the picks, sets the row's select to 0 and unchecks it. Any other reply stores the
        // returned ids and sets select to their count. Bundle.getBoolean returns false for absent
        // keys, so a missing flag counts as not set.
        switch (requestCode)
        {
            case PickBackupContactActivity.REQUEST_GET_CONTACT_IN:
                if (data != null)
                {
                    Bundle extras = data.getExtras();
                    if (null == extras)
                    {
                        return;
                    }
                    else
                    {
                        boolean isBack = extras.getBoolean("select_back");
                        if (true == isBack)
                        {
                            return;
                        }
                        else
                        {
                            boolean isSelectNone = extras
                                    .getBoolean("select_contact_none");
                            if (true == isSelectNone)
                            {
                                mIsAllContact = false;
                                mSelectContacts = null;
                                int position = getIndexForAdapterFromModuleType(1);
                                if (-1 != position)
                                {
                                    mRestoreAdapter.setSelectCount(position, 0);
                                    setItemCheckedByPosition(position, false);
                                    mRestoreAdapter.notifyDataSetChanged();
                                }

                                updateButtonState();
                                return;
                            }
                        }

                        // For contacts, select-all still keeps mIsAllContact false and stores the
                        // returned ids, while select is set to the row total.
                        boolean isSelectAll = extras.getBoolean("select_all_data");
                        if (true == isSelectAll)
                        {
                            mIsAllContact = false;
                            long[] selectedIds = (long[]) extras
                                    .get("select_contacts");
                            if (null == selectedIds || selectedIds.length <= 0)
                            {
                                mSelectContacts = null;
                            }
                            else
                            {
                                mSelectContacts = selectedIds;
                            }
                            int position = getIndexForAdapterFromModuleType(1);
                            if (-1 != position)
                            {
                                int count = mRestoreAdapter.getItemTotalCount(position);
                                mRestoreAdapter.setSelectCount(position, count);
                            }
                            mAdapter.notifyDataSetChanged();
                            updateButtonState();
                            return;
                        }

                        mIsAllContact = false;
                        long[] selectedIds = (long[]) extras
                                .get("select_contacts");
                        if (null == selectedIds || selectedIds.length <= 0)
                        {
                            mSelectContacts = null;
                        }
                        else
                        {
                            mSelectContacts = selectedIds;
                        }

                        int count = 0;
                        if (null != selectedIds)
                        {
                            count = selectedIds.length;
                        }

                        if (null != mRestoreAdapter)
                        {
                            int position = getIndexForAdapterFromModuleType(1);
                            if (-1 != position)
                            {
                                mRestoreAdapter.setSelectCount(position, count);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        updateButtonState();
                    }
                }
                break;
            case PickBackupContactActivity.REQUEST_GET_MSG_IN:
                if (data != null)
                {
                    Bundle extras = data.getExtras();
                    if (null == extras)
                    {
                        return;
                    }
                    else
                    {
                        boolean isBack = extras.getBoolean("select_back");
                        if (true == isBack)
                        {
                            return;
                        }
                        else
                        {
                            boolean isSelectNone = extras.getBoolean("select_msg_none");
                            if (true == isSelectNone)
                            {
                                mIsAllMessage = false;
                                mSelectSmsMsgs = null;
                                mSelectMmsMsgs = null;
                                
                                int position = getIndexForAdapterFromModuleType(64);
                                if (-1 != position)
                                {
                                    mRestoreAdapter.setSelectCount(position, 0);
                                    setItemCheckedByPosition(position, false);
                                    mRestoreAdapter.notifyDataSetChanged();
                                }
                                updateButtonState();
                                return;
                            }
                        }

                        boolean isSelectAll = extras.getBoolean("select_all_data");
                        // For messages, select-all sets mIsAllMessage to true and drops both id
                        // arrays, so startRestore sends null id lists and a null message sub-list.
                        if (true == isSelectAll)
                        {
                            mIsAllMessage = true;
                            mSelectSmsMsgs = null;
                            mSelectMmsMsgs = null;
                            int count = 0;
                            int position = getIndexForAdapterFromModuleType(64);
                            if (-1 != position)
                            {
                                count = mRestoreAdapter.getItemTotalCount(position);
                                mRestoreAdapter.setSelectCount(position, count);
                            }
                            mAdapter.notifyDataSetChanged();
                            updateButtonState();
                            return;
                        }
                        mIsAllMessage = false;

                        long[] selectedSms = (long[]) extras
                                .get("select_inbox_msgs");
                        if (null == selectedSms || selectedSms.length <= 0)
                        {
                            mSelectSmsMsgs = null;
                        }
                        else
                        {
                            mSelectSmsMsgs = selectedSms;
                        }

                        long[] selectedMms = (long[]) extras
                                .get("select_sentbox_msgs");
                        if (null == selectedMms || selectedMms.length <= 0)
                        {
                            mSelectMmsMsgs = null;
                        }
                        else
                        {
                            mSelectMmsMsgs = selectedMms;
                        }
                        // The select count is the SMS count plus the MMS count: 3 inbox ids and 2
                        // sentbox ids give 5.
                        int count = 0;
                        if (null != selectedSms)
                        {
                            count +=selectedSms.length;
                        }

                        if (null != selectedMms)
                        {
                            count += selectedMms.length;
                        }

                        if (null != mRestoreAdapter)
                        {
                            int position = getIndexForAdapterFromModuleType(64);
                            if (-1 != position)
                            {
                                mRestoreAdapter.setSelectCount(position, count);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        updateButtonState();
                    }
                }
                break;
            case PickBackupContactActivity.REQUEST_GET_APP_IN:
                if (data != null)
                {
                    Bundle extras = data.getExtras();
                    if (null == extras)
                    {
                        return;
                    }
                    else
                    {
                        boolean isBack = extras.getBoolean("select_back");
                        if (true == isBack)
                        {
                            return;
                        }
                        else
                        {
                            int position = getIndexForAdapterFromModuleType(16);
                            // The app picker's "none" reply is read under the
                            // "select_contact_none" key; there is no select-all branch for apps,
                            // so the returned name list always decides the select count.
                            boolean isSelectNone = extras
                                    .getBoolean("select_contact_none");
                            if (true == isSelectNone)
                            {
                                mIsAllApp = false;
                                mSelectAppNameList = null;
                                
                                if (-1 != position)
                                {
                                    mRestoreAdapter.setSelectCount(position, 0);
                                    setItemCheckedByPosition(position, false);
                                    mRestoreAdapter.notifyDataSetChanged();
                                }
                                updateButtonState();
                                return;
                            }
                          
                            mIsAllApp = false;
                            String[] appNameList = extras
                                    .getStringArray("select_apps_name");
                            if (null == appNameList || appNameList.length <= 0)
                            {
                                mSelectAppNameList = null;
                            }
                            else
                            {
                            	mSelectAppNameList = appNameList;
                            }

                            int count = 0;
                            if (null != appNameList)
                            {
                                count = appNameList.length;
                            }

                            if (null != mRestoreAdapter)
                            {
                                
                                if (-1 != position)
                                {
                                    mRestoreAdapter.setSelectCount(position, count);
                                }
                                mRestoreAdapter.notifyDataSetChanged();
                            }
                            updateButtonState();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first adapter position whose row type matches, or -1 when there is no adapter,
     * no rows, or no match.
     */
    private int getIndexForAdapterFromModuleType(int type)
    {
        int result = -1;

        if (null == mRestoreAdapter || (null != mRestoreAdapter && mRestoreAdapter.getCount() == 0))
        {
            return result;
        }

        int size = mRestoreAdapter.getCount();
        for (int i = 0; i < size; i++)
        {
            PersonalItemData itemData = (PersonalItemData) mRestoreAdapter.getItem(i);

            if (type == itemData.getType())
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Same first-match search over the given list; it returns -1 for a null or empty list or when
     * no row matches.
     */
    private int getIndexFromModuleType(int type, ArrayList<PersonalItemData> totalList)
    {
        int result = -1;
        if (null == totalList || (null != totalList && totalList.size() == 0))
        {
            return result;
        }

        int size = totalList.size();
        for (int i = 0; i < size; i++)
        {
            PersonalItemData item = totalList.get(i);

            if (type == item.getType())
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Same first-match search over mRestoreItemDataList, returning -1 when the list is null or
     * empty or when no row has the type.
     */
    private int getIndexFromModuleTypeRestoreList(int type)
    {
        int result = -1;
        if (null == mRestoreItemDataList
                || (null != mRestoreItemDataList && mRestoreItemDataList.size() == 0))
        {
            return result;
        }

        int size = mRestoreItemDataList.size();
        for (int i = 0; i < size; i++)
        {
            PersonalItemData item = mRestoreItemDataList.get(i);

            if (type == item.getType())
            {
                result = i;
                break;
            }
        }
        return result;
    }
}

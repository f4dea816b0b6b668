/*
 * Builds a backup screen from the module types a subclass passes in. onCreate makes one row per
 * module, counts each module's items on a background task, and wires the storage radio buttons.
 * The contact, message and app pickers return their choices through onActivityResult into the
 * mSelect* arrays and mIsAll* flags, which startBackup turns into BackupEngine parameters. Each
 * ProgressReporter callback posts its work to mHandler, so the progress dialog and mResultMap
 * change only on that handler's thread. onFinishBackup then closes the dialogs and shows one
 * result per module.
 */
package com.lenovo.BackupRestore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.BackupRestore.json.Iterpreter;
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
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.ModuleType;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.ScreenLock;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Common part of the backup screens: the module rows with their pickers, the storage choice,
 * and the run of BackupEngine with its progress and result dialogs. The storage choice is kept in the default SharedPreferences
 * under USE_STORAGE: OUTER (the SD card, default) or BUILDIN (internal storage).
 */
public abstract class AbstractBackupActivity extends CheckedListActivity implements
        ProgressReporter, BackupEngine.OnBackupDoneListner {
    private static final String CLASS_TAG = "BackupRestore/AbstractBackupActivity";

    /**
     * setStorage writes one of the two values below under this key. updateStorageChoice reads the
     * current choice back through SDCardUtils rather than from this key directly.
     */
    public static final String USE_STORAGE = "use_storage";
    public static final String OUTER = "outer";
    public static final String BUILDIN = "buildin";

    /** The screen's title and the module types of its rows, in display order. */
    private final int mTitleId;
    /**
     * This is a fixed-size list backed by the constructor's varargs array. Index i matches list
     * position i, which InitCountTask relies on when it writes totals by position.
     */
    private final List<Integer> mModules;
    /**
     * Set in startBackup and null until the first backup starts, so every job hook and getJobPath
     * checks it first.
     */
    private BackupEngine mBackupEngine;

    // A module is backed up whole until its picker returns a part of it.
    private boolean mIsAllContact = true;
    /**
     * Picked contact ids per source, read only when mIsAllContact is false. A null or empty array
     * makes getContactParams leave that source out.
     */
    private long[] mSelectPhoneContacts;
    private long[] mSelectSim1Contacts;
    private long[] mSelectSim2Contacts;
    private boolean mIsAllMessage = true;
    /**
     * Picked message ids per box, read only when mIsAllMessage is false. Each array becomes one
     * list for setBackupMsgParams, and a null array gives an empty list.
     */
    private long[] mSelectSmsInboxMsgs;
    private long[] mSelectSmsSentboxMsgs;
    private long[] mSelectMmsInboxMsgs;
    private long[] mSelectMmsSentboxMsgs;
    private boolean mIsAllApp = true;
    /**
     * Picked app names, read only when mIsAllApp is false. They limit both the space check in
     * isCanStartBackup and the app module's params.
     */
    private String[] mSelectAppNames;

    /**
     * Kept so onDestroy can dismiss it if the screen closes while the dialog is shown.
     */
    private Dialog mResultDialog;
    /**
     * Kept so onDestroy can cancel the count. Once cancelled, AsyncTask calls onCancelled instead
     * of onPostExecute, so no totals reach the rows.
     */
    private InitCountTask mInitCountTask;
    /** Module type to result code, in the order the modules ended. */
    private LinkedHashMap<Integer, Integer> mResultMap = new LinkedHashMap<Integer, Integer>();

    /**
     * Posts its work to mHandler, so the views and the engine are touched on the handler's thread.
     * With no handler the event is dropped.
     */
    private SDCardReceiver.OnSDCardStatusChangedListener mSDCardListener =
            new SDCardReceiver.OnSDCardStatusChangedListener() {
        @Override
        public void onSDCardStatusChanged(final boolean mount) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An unmount cancels a running backup only when isJobCardGone() also
                        // returns true. Whatever the event, the radio buttons are refreshed,
                        // because the free space and the SD option's enabled state may have
                        // changed.
                        if (!mount && mBackupEngine != null && mBackupEngine.isRunning()
                                && isJobCardGone()) {
                            Toast.makeText(AbstractBackupActivity.this, R.string.sdcard_removed,
                                    Toast.LENGTH_SHORT).show();
                            mBackupEngine.cancel();
                        }
                        updateStorageChoice();
                    }
                });
            }
        }

        @Override
        public void onSystemRoot() {
        }
    };

    /**
     * For example, a subclass passing types 1, 64 and 16 gets rows for contacts, messages and
     * apps, in that order.
     */
    protected AbstractBackupActivity(int titleId, Integer... modules) {
        mTitleId = titleId;
        mModules = Arrays.asList(modules);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitleId);
        // This runs before the views are looked up below, because initStorageChoice returns early
        // when its radio buttons are not found.
        initScreen(R.layout.backup, R.id.backup_bt_backcup, R.id.backup_bt_select,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBackup();
                    }
                });
        // One row per module, in mModules order. The totals are set later by InitCountTask's
        // onPostExecute.
        ArrayList<PersonalItemData> list = new ArrayList<PersonalItemData>();
        for (Integer type : mModules) {
            list.add(new PersonalItemData(type, true));
        }
        mAdapter = new BackupAdapter(this, list);
        setListAdapter(mAdapter);
        initStorageChoice();
        updateButtonState();
        // Registered here and removed in onDestroy, so the listener is held only while the screen
        // exists.
        SDCardReceiver.getInstance().registerOnSDCardChangedListener(mSDCardListener);
        mInitCountTask = new InitCountTask();
        mInitCountTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SDCardReceiver.getInstance().unRegisterOnSDCardChangedListener(mSDCardListener);
        if (mInitCountTask != null) {
            mInitCountTask.cancel(false);
        }
        // A backup is not left running for a screen that is gone.
        if (mBackupEngine != null && mBackupEngine.isRunning()) {
            // The listener is cleared before the cancel, so the cancelled run does not reach
            // onFinishBackup through this screen.
            mBackupEngine.setOnBackupDoneListner(null);
            mBackupEngine.cancel();
        }
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.dismiss();
        }
    }

    /**
     * Returns the module types of the checked rows in list order, or an empty list when nothing is
     * checked. startBackup passes this list to the engine, and isCanStartBackup checks it for the
     * apps row.
     */
    private ArrayList<Integer> getSelectedItemList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (isItemCheckedByPosition(i)) {
                list.add(((PersonalItemData) getItemByPosition(i)).getType());
            }
        }
        return list;
    }

    /**
     * Linear search by module type. It returns -1 when the screen has no row of that type, which
     * onActivityResult treats as nothing to update.
     */
    private int getPositionFromModuleType(int type) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (((PersonalItemData) getItemByPosition(i)).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The storage choice is hidden on CMCC (always the SD card); without an SD card its button is
     * disabled.
     */
    private void initStorageChoice() {
        RadioButton internal = findViewById(R.id.internal_card);
        RadioButton external = findViewById(R.id.external_card);
        // A layout without these buttons skips the storage section entirely; updateStorageChoice
        // makes the same check.
        if (internal == null || external == null) {
            return;
        }
        // Each click saves the choice immediately and refreshes the buttons; there is no separate
        // confirm step.
        internal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStorage(BUILDIN);
            }
        });
        external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStorage(OUTER);
            }
        });
        updateStorageChoice();
    }

    private void setStorage(String storage) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() finishes the write before the refresh below runs.
        settings.edit().putString(USE_STORAGE, storage).commit();
        updateStorageChoice();
    }

    private void updateStorageChoice() {
        RadioButton internal = findViewById(R.id.internal_card);
        RadioButton external = findViewById(R.id.external_card);
        TextView space = findViewById(R.id.card_space);
        if (internal == null || external == null) {
            return;
        }
        // The radio buttons' grandparent is treated as the whole storage section. The layout must
        // keep that nesting for the hide and show to cover the right view.
        View section = (View) internal.getParent().getParent();
        if (AppFeatrue.IsCmcc(this)) {
            section.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);
        // A null external path means there is no SD card. The SD option then shows no free space
        // and cannot be picked.
        boolean hasExternal = SDCardUtils.getExternelCardPath(this) != null;
        String idle = getString(R.string.idle_space);
        internal.setText(getString(R.string.storage_phone) + " (" + idle + " "
                + SDCardUtils.getBackupStorageCardSize(this, true) + ")");
        if (hasExternal) {
            external.setText(getString(R.string.storage_sd_card) + " (" + idle + " "
                    + SDCardUtils.getBackupStorageCardSize(this, false) + ")");
        } else {
            external.setText(R.string.storage_sd_card);
        }
        external.setEnabled(hasExternal);
        // Resource ids are ints, so == compares them by value. Any choice other than phone storage
        // checks the SD card button.
        boolean isInternal = SDCardUtils.getBackupStorageCardString(this) == R.string.storage_phone;
        internal.setChecked(isInternal);
        external.setChecked(!isInternal);
        // The summary line is optional in the layout. Without an SD card it shows a notice instead
        // of the storage position.
        if (space != null) {
            if (hasExternal) {
                space.setText(getString(R.string.storage_position) + " "
                        + getString(SDCardUtils.getBackupStorageCardString(this)));
            } else {
                space.setText(R.string.internal_back_notify);
            }
        }
    }

    /**
     * A backup needs a writable card with room, at least one checked module and, with apps, room
     * for their APKs.
     */
    protected boolean isCanStartBackup() {
        if (!isCanStart()) {
            return false;
        }
        String cardPath = SDCardUtils.getBackupStorageCardPath(this);
        // The card in use must have at least MINIMUM_SIZE free. Outside CMCC with no SD card a
        // different message is shown than the card-full one; either way the backup does not start.
        if (SDCardUtils.getAvailableSize(cardPath) < SDCardUtils.MINIMUM_SIZE) {
            if (!AppFeatrue.IsCmcc(this) && SDCardUtils.getExternelCardPath(this) == null) {
                Toast.makeText(this, R.string.internal_back_notify_without, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.sdcard_is_full, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        // Type 16 is the apps row. Null is passed when all apps are chosen, and the picked names
        // otherwise; the result of this check decides the start.
        if (getSelectedItemList().contains(16)) {
            return SDCardUtils.checkEnoughSpaceForAppBackup(this, mIsAllApp ? null : toList(mSelectAppNames));
        }
        return true;
    }

    public void startBackup() {
        // A second tap while the engine runs is only logged, so no second run is started.
        if (mBackupEngine != null && mBackupEngine.isRunning()) {
            MyLogger.logD(CLASS_TAG, "startBackup: a backup is running");
            return;
        }
        if (!isCanStartBackup()) {
            return;
        }
        ArrayList<Integer> list = getSelectedItemList();
        // This activity is passed as both the context and the progress reporter, and it is also
        // set as the done listener, so all callbacks below come back here.
        mBackupEngine = BackupEngine.getInstance(this, this);
        mBackupEngine.setOnBackupDoneListner(this);
        mBackupEngine.setBackupModelList(list);
        if (list.contains(1)) {
            // Contacts always get params, even when all are chosen, because getContactParams then
            // lists which sources to read.
            mBackupEngine.setBackupItemParam(1, getContactParams());
        }
        // Messages and apps get params only for a partial pick.
        if (list.contains(64) && !mIsAllMessage) {
            mBackupEngine.setBackupMsgParams(toList(mSelectSmsInboxMsgs), toList(mSelectSmsSentboxMsgs),
                    toList(mSelectMmsInboxMsgs), toList(mSelectMmsSentboxMsgs));
        }
        if (list.contains(16) && !mIsAllApp) {
            mBackupEngine.setBackupItemParam(16, toList(mSelectAppNames));
        }
        // Cleared before the run, so the result dialog lists only this backup's modules.
        mResultMap.clear();
        // When startBackup returns false, the no-card notice is shown and no dialog or wake lock
        // is set up. The wake lock taken for a started run is released in onFinishBackup.
        if (mBackupEngine.startBackup()) {
            setProgressDialogMessage(getString(R.string.backuping));
            setProgressDialogProgress(0);
            showProgressDialog();
            ScreenLock.instance().acquireWakeLock(this);
        } else {
            Toast.makeText(this, R.string.nosdcard_notice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ContactBackupComposer's params: the sources ("phone", "sim1", "sim2") each followed by the
     * picked contact ids; a source alone means all of its contacts.
     */
    private ArrayList<String> getContactParams() {
        ArrayList<String> params = new ArrayList<String>();
        // Example: all contacts with only SIM 1 inserted gives [phone, sim1]. A pick of phone ids
        // 3 and 7 with nothing from the SIMs gives [phone, 3, 7].
        if (mIsAllContact) {
            params.add("phone");
            if (AppFeatrue.IsSimCard1Insert(this)) {
                params.add("sim1");
            }
            if (AppFeatrue.IsSimCard2Insert(this)) {
                params.add("sim2");
            }
        } else {
            addContactParams(params, "phone", mSelectPhoneContacts);
            addContactParams(params, "sim1", mSelectSim1Contacts);
            addContactParams(params, "sim2", mSelectSim2Contacts);
        }
        return params;
    }

    private void addContactParams(ArrayList<String> params, String source, long[] ids) {
        // A null or empty pick leaves the source out, so each source name written here has at
        // least one id after it.
        if (ids != null && ids.length > 0) {
            params.add(source);
            for (long id : ids) {
                params.add(Long.toString(id));
            }
        }
    }

    /** A box with nothing picked gives an empty list: nothing of it is backed up. */
    private static ArrayList<String> toList(long[] ids) {
        ArrayList<String> list = new ArrayList<String>();
        if (ids != null) {
            for (long id : ids) {
                list.add(Long.toString(id));
            }
        }
        return list;
    }

    private static ArrayList<String> toList(String[] names) {
        ArrayList<String> list = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Null counts as zero, so the pick totals in onActivityResult work when a picker sends no
     * array.
     */
    private static int length(long[] ids) {
        return ids == null ? 0 : ids.length;
    }

    // ProgressReporter: the engine reports from its worker thread.

    @Override
    public void onStart(final Composer composer) {
        // The type and count are read on the calling thread before posting, so the runnable
        // touches only the dialog.
        final int type = composer.getModuleType();
        final int max = composer.getCount();
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The message is the backing-up text, with the module's name in parentheses
                    // when ModuleType knows it. The bar then restarts at 0 out of the composer's
                    // count.
                    StringBuilder builder = new StringBuilder(getString(R.string.backuping));
                    String title = ModuleType.getModuleStringFromType(AbstractBackupActivity.this, type);
                    if (title != null) {
                        builder.append("(").append(title).append(")");
                    }
                    setProgressDialogMessage(builder.toString());
                    setProgressDialogMax(max);
                    setProgressDialogProgress(0);
                }
            });
        }
    }

    @Override
    public void onOneFinished(Composer composer, boolean success) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Adds one step per item whether or not the item succeeded; success is not
                    // tracked here.
                    getProgressDialog().incrementProgressBy(1);
                }
            });
        }
    }

    /**
     * One result row per module: the SMS (2) and MMS (4) composers share the messages row (64).
     */
    @Override
    public void onEnd(Composer composer, BackupEngine.BackupResultType result) {
        int type = composer.getModuleType();
        if (type == 2 || type == 4) {
            type = 64;
        }
        final int moduleType = type;
        // The code is computed on the calling thread, while the map itself is changed only inside
        // the posted runnable.
        final int code = FileUtils.getResultEntityResultFromBackupResult(result);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addResult(moduleType, code);
                }
            });
        }
    }

    private void addResult(int type, int code) {
        // Example: SMS ends with 0 and MMS with 1, so old 0 meets code 1 and 0 is kept. SMS 1 then
        // MMS 3 stores 3, because old is 1. SMS 0 then MMS 3 stores 2. Equal codes are stored
        // unchanged.
        Integer old = mResultMap.get(type);
        // 1 = no data: the other part decides; two different results make a part success (2).
        if (old != null && old.intValue() != 1 && old.intValue() != code) {
            code = code == 1 ? old.intValue() : 2;
        }
        // put on an existing key keeps that key's place in the LinkedHashMap, so the messages row
        // stays where SMS or MMS first ended.
        mResultMap.put(type, code);
    }

    @Override
    public void onErr(IOException e) {
        MyLogger.logE(CLASS_TAG, "onErr: " + e);
        // The error is only logged and passed to cancelJobIfCardGone; no result entry is recorded
        // for it.
        cancelJobIfCardGone();
    }

    /**
     * These are empty: this screen's progress and results come only from the Composer callbacks
     * above.
     */
    @Override
    public void onStart(Iterpreter iter) {
    }

    @Override
    public void onEnd(Iterpreter iter, BackupEngine.BackupResultType result) {
    }

    @Override
    public void onOneFinished(Iterpreter iter, boolean success) {
    }

    @Override
    public void onFinishBackup(final Constants.RestoreResultType result) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    dismissCancelDialog();
                    dismissCancelConfirmDialog();
                    ScreenLock.instance().releaseWakeLock();
                    // A cancelled run shows no results and scans no files. The storage buttons are
                    // refreshed in every case, to show the space left after the run.
                    if (result != Constants.RestoreResultType.Cancel) {
                        SDCardUtils.mediaScanBackupfile(AbstractBackupActivity.this,
                                mBackupEngine.getBackupFolderPath());
                        showBackupResult();
                    }
                    updateStorageChoice();
                }
            });
        }
    }

    /**
     * One row per module; OK closes the screen, so the main list shows the new backup.
     */
    private void showBackupResult() {
        Bundle args = new Bundle();
        ArrayList<ResultDialog.ResultEntity> list = new ArrayList<ResultDialog.ResultEntity>();
        // Keys come in LinkedHashMap order, so the rows appear in the order the modules first
        // ended, not in screen order.
        for (Integer type : mResultMap.keySet()) {
            list.add(new ResultDialog.ResultEntity(type, mResultMap.get(type)));
        }
        args.putParcelableArrayList("result", list);
        mResultDialog = ResultDialog.createResultDlg(this, R.string.backup_result, args,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        mResultDialog.show();
    }

    @Override
    protected void pauseJob() {
        // Each job hook does nothing before the first backup, while mBackupEngine is still null.
        if (mBackupEngine != null) {
            mBackupEngine.pause();
        }
    }

    @Override
    protected void continueJob() {
        if (mBackupEngine != null) {
            mBackupEngine.continueBackup();
        }
    }

    @Override
    protected void cancelJob() {
        if (mBackupEngine != null) {
            mBackupEngine.cancel();
        }
    }

    @Override
    protected String getJobPath() {
        // Null before any backup has started.
        return mBackupEngine == null ? null : mBackupEngine.getBackupFolderPath();
    }

    @Override
    protected AlertDialog.Builder buildCancelConfirm(DialogInterface.OnClickListener answer) {
        // Both buttons share the answer listener, so it must tell them apart by its which
        // argument.
        return new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_backup_confirm)
                .setPositiveButton(R.string.bt_yes, answer)
                .setNegativeButton(R.string.bt_no, answer);
    }

    // Pickers: contacts 1050, messages 1051, apps 1052; each returns its code as the result code.

    protected void goToPickContactsItem() {
        Bundle bundle = new Bundle();
        // The current state goes to the picker. With all chosen, no id arrays are sent.
        bundle.putBoolean("is_select_all_contacts", mIsAllContact);
        if (!mIsAllContact) {
            bundle.putLongArray("choosed_select_phone_contacts", mSelectPhoneContacts);
            bundle.putLongArray("choosed_select_sim1_contacts", mSelectSim1Contacts);
            bundle.putLongArray("choosed_select_sim2_contacts", mSelectSim2Contacts);
        }
        Intent intent = new Intent(this, ChooseContactBackupActivity.class);
        intent.putExtras(bundle);
        // The request code is what onActivityResult switches on to know which module the result
        // belongs to.
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_CONTACT_IN);
    }

    protected void goToPickMsgsItem() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_select_all_msgs", mIsAllMessage);
        if (!mIsAllMessage) {
            bundle.putLongArray("choosed_select_smsinbox_msg", mSelectSmsInboxMsgs);
            bundle.putLongArray("choosed_select_smssentbox_msg", mSelectSmsSentboxMsgs);
            bundle.putLongArray("choosed_select_mmsinbox_msg", mSelectMmsInboxMsgs);
            bundle.putLongArray("choosed_select_mmssentbox_msg", mSelectMmsSentboxMsgs);
        }
        Intent intent = new Intent(this, ChooseMsgBackupActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_MSG_IN);
    }

    protected void goToPickAppItem() {
        Bundle bundle = new Bundle();
        // The app picker reads the contacts key for "all".
        bundle.putBoolean("is_select_all_contacts", mIsAllApp);
        if (!mIsAllApp) {
            bundle.putStringArray("choosed_select_apps", mSelectAppNames);
        }
        Intent intent = new Intent(this, PickBackupAppActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_APP_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle result = data == null ? null : data.getExtras();
        // No extras, or the picker's back flag, leave the earlier selection and the row untouched.
        if (result == null || result.getBoolean("select_back")) {
            return;
        }
        int type;
        boolean isSelectNone;
        int count = 0;
        boolean isSelectAll = result.getBoolean("select_all_data");
        switch (requestCode) {
            case PickBackupContactActivity.REQUEST_GET_CONTACT_IN:
                type = 1;
                isSelectNone = result.getBoolean("select_contact_none");
                // "All" holds only when the picker reports all and not none. A none result nulls
                // every array of the module.
                mIsAllContact = !isSelectNone && isSelectAll;
                mSelectPhoneContacts = isSelectNone ? null : result.getLongArray("select_phone_contacts");
                mSelectSim1Contacts = isSelectNone ? null : result.getLongArray("select_sim1_contacts");
                mSelectSim2Contacts = isSelectNone ? null : result.getLongArray("select_sim2_contacts");
                // Example: 2 phone ids, no SIM 1 array and 1 SIM 2 id give a count of 3.
                count = length(mSelectPhoneContacts) + length(mSelectSim1Contacts) + length(mSelectSim2Contacts);
                break;
            case PickBackupContactActivity.REQUEST_GET_MSG_IN:
                type = 64;
                isSelectNone = result.getBoolean("select_msg_none");
                mIsAllMessage = !isSelectNone && isSelectAll;
                mSelectSmsInboxMsgs = isSelectNone ? null : result.getLongArray("select_smsinbox_msgs");
                mSelectSmsSentboxMsgs = isSelectNone ? null : result.getLongArray("select_smssentbox_msgs");
                mSelectMmsInboxMsgs = isSelectNone ? null : result.getLongArray("select_mmsinbox_msgs");
                mSelectMmsSentboxMsgs = isSelectNone ? null : result.getLongArray("select_mmssentbox_msgs");
                count = length(mSelectSmsInboxMsgs) + length(mSelectSmsSentboxMsgs)
                        + length(mSelectMmsInboxMsgs) + length(mSelectMmsSentboxMsgs);
                break;
            case PickBackupContactActivity.REQUEST_GET_APP_IN:
                type = 16;
                // The app picker's none flag is read under the contacts key, as its all flag is
                // sent that way.
                isSelectNone = result.getBoolean("select_contact_none");
                mIsAllApp = !isSelectNone && isSelectAll;
                mSelectAppNames = isSelectNone ? null : result.getStringArray("select_apps_name");
                count = mSelectAppNames == null ? 0 : mSelectAppNames.length;
                break;
            default:
                return;
        }
        int position = getPositionFromModuleType(type);
        if (position == -1) {
            return;
        }
        PersonalItemData item = (PersonalItemData) getItemByPosition(position);
        // None forces the count to 0, and all uses the row's total instead of the array lengths;
        // for example, all messages with a total of 120 gives 120. The row is checked only when
        // the count is positive, so an empty pick unchecks it.
        if (isSelectNone) {
            count = 0;
        } else if (isSelectAll) {
            count = item.getTotal();
        }
        item.setSelect(count);
        setItemCheckedByPosition(position, count > 0);
    }

    /**
     * Counts each module's items off the UI thread, like the restore screens' preview task.
     */
    private class InitCountTask extends AsyncTask<Void, Void, int[]> {
        @Override
        protected int[] doInBackground(Void... params) {
            // One total per module, index for index with mModules. A cancel stops the loop and
            // leaves the remaining totals at 0.
            int[] totals = new int[mModules.size()];
            for (int i = 0; i < totals.length && !isCancelled(); i++) {
                totals[i] = getModuleTotal(mModules.get(i));
            }
            return totals;
        }

        @Override
        protected void onPostExecute(int[] totals) {
            // Position i holds module i because onCreate adds the rows in mModules order. Each row
            // starts with everything selected.
            for (int i = 0; i < totals.length; i++) {
                PersonalItemData item = (PersonalItemData) getItemByPosition(i);
                item.setTotal(totals[i]);
                item.setSelect(totals[i]);
            }
            syncUnCheckedItems();
            notifyListItemCheckedChanged();
        }
    }

    private int getModuleTotal(int type) {
        Context context = getApplicationContext();
        switch (type) {
            case 1:
                return ContactBackupComposer.peekTotal(context);
            case 64:
                // Messages count both SMS and MMS, matching how onEnd merges their results into
                // row 64.
                return SmsBackupComposer.peekTotal(context) + MmsBackupComposer.peekTotal(context);
            case 8:
                return CalendarBackupComposer.peekTotal(context);
            case 16:
                return AppBackupComposer.getUserAppInfoList(context).size();
            case 32:
                return PictureBackupComposer.peekTotal(context);
            case 128:
                return MusicBackupComposer.peekTotal(context);
            case 256:
                return NoteBookBackupComposer.peekTotal(context);
            case 512:
                return CallLogBackupComposer.peekTotal(context);
            // Unknown types count 0, which keeps their row disabled through isEnabled.
            default:
                return 0;
        }
    }

    private class BackupAdapter extends ArrayAdapter<PersonalItemData> {
        public BackupAdapter(Context context, ArrayList<PersonalItemData> data) {
            super(context, R.layout.backup_personal_data_item, data);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the module type, not the position.
            return getItem(position).getType();
        }

        // A module with nothing to back up cannot be checked.
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).getTotal() > 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.backup_personal_data_item,
                        parent, false);
            }
            final PersonalItemData item = getItem(position);
            final int type = item.getType();
            // Only contacts, messages and apps have a picker, so only their rows show selected out
            // of total.
            final boolean hasPicker = (1 == type || 64 == type || 16 == type);
            final boolean enabled = isEnabled(position);
            final boolean checked = isItemCheckedByPosition(position);

            // Example, not in Chinese: a picker row reads "<name> (12/40)" and a plain row reads
            // "<name> (5)". In Chinese, the select and total labels are added before the numbers.
            StringBuilder text = new StringBuilder(getString(item.getTextId())).append(" (");
            if (hasPicker) {
                if (FileUtils.isChineseLanguage()) {
                    text.append(getString(R.string.select)).append(":" + item.getSelect()).append("/")
                            .append(getString(R.string.total)).append(":" + item.getTotal());
                } else {
                    text.append(item.getSelect()).append("/").append(item.getTotal());
                }
            } else {
                if (FileUtils.isChineseLanguage()) {
                    text.append(getString(R.string.total)).append(":" + item.getTotal());
                } else {
                    text.append(item.getTotal());
                }
            }
            text.append(")");
            ((TextView) view.findViewById(R.id.item_text)).setText(text.toString());
            ((TextView) view.findViewById(R.id.description)).setText(item.getBackupDescId());

            CheckBox checkBox = view.findViewById(R.id.item_checkbox);
            checkBox.setEnabled(enabled);
            checkBox.setChecked(checked);
            view.findViewById(R.id.item_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnabled(position)) {
                        return;
                    }
                    // Checking a row whose picker left nothing makes it the whole module again.
                    if (!isItemCheckedByPosition(position) && item.getSelect() == 0) {
                        if (type == 1) {
                            mIsAllContact = true;
                        } else if (type == 64) {
                            mIsAllMessage = true;
                        } else if (type == 16) {
                            mIsAllApp = true;
                        }
                        item.setSelect(item.getTotal());
                    }
                    // The toggle comes after any reset above, so a re-checked row regains its full
                    // count.
                    revertItemCheckedByPosition(position);
                }
            });

            // The arrow to a picker is there for contacts, messages and apps, and works while the
            // row is checked.
            ImageView arrow = view.findViewById(R.id.right_arraw);
            View arrowContainer = view.findViewById(R.id.right_arraw_container);
            // INVISIBLE keeps the arrow's space in the row. The arrow shows on enabled picker
            // rows, but can be used only while the row is checked.
            arrow.setVisibility(hasPicker && enabled ? View.VISIBLE : View.INVISIBLE);
            arrow.setEnabled(hasPicker && checked);
            arrowContainer.setEnabled(hasPicker && checked);
            arrowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the live checked state, because the row may have been
                    // unchecked after this view was bound.
                    if (!isItemCheckedByPosition(position)) {
                        return;
                    }
                    if (type == 1) {
                        goToPickContactsItem();
                    } else if (type == 64) {
                        goToPickMsgsItem();
                    } else if (type == 16) {
                        goToPickAppItem();
                    }
                }
            });
            return view;
        }
    }
}

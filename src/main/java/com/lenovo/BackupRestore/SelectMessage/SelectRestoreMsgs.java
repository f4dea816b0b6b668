/*
 * Lets the user pick which SMS and MMS entries from a backup folder to restore, and returns that
 * choice to the calling activity. onCreate reads the folder path and any earlier selection from
 * the intent, then starts a ReadMsgsTask. The task loads SMS entries and then MMS entries off the
 * main thread and signals mHandler, which builds the checkbox adapter and refreshes the buttons.
 * Item taps and the select-all button change the adapter's position-to-checked map, and onPause
 * copies that map so it can be passed to the next adapter that is built. The OK button turns the
 * map into SMS positions and MMS offsets, puts them in the result bundle and finishes.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SIMInfo;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lenovo.BackupRestore.PickBackupContactActivity;
import com.lenovo.BackupRestore.R;
import com.lenovo.BackupRestore.modules.MmsRestoreComposer;
import com.lenovo.BackupRestore.modules.SmsRestoreComposer;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectRestoreMsgs extends ListActivity {

    /**
     * Null until READ_MSGS_FINISH is handled, so every method that uses it checks for null first.
     */
    private SelectRestoreMsgsAdapter mListAdapter = null;
    private SimpleAdapter mAdapter;
    private AlertDialog mSIMSelectDialog;
    private Context context = null;
    private int mType;
    public static int mgViewID;
    public static final Uri SMS_URI = Uri.parse("content://sms/");
    public static final Uri MMS_URI = Uri.parse("content://mms/");
    public static final Uri WAPPUSH_URI = Uri.parse("content://wappush/");
    public static final Uri CB_URI = Uri.parse("content://cb/messages/");

    private static final String TAG = "SelectRestoreMsgs";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = DEBUG;
    private ContactList mRecipients;
    private static final String 
    VIEW_ITEM_KEY_BOXNAME = "spinner_line_2";

    private int mSelectedSimId;
    private int mSimCount = 0;

    private static final int SIM_SELECT_FOR_SAVE_MSG_TO_SIM = 2;
    private static final int MSG_SAVE_MESSAGE_TO_SIM = 102;
    private static final int MSG_SAVE_MESSAGE_TO_SIM_AFTER_SELECT_SIM = 104;
    private static final int MSG_SAVE_MESSAGE_TO_SIM_SUCCEED = 106;
    private static final int MSG_SAVE_MESSAGE_TO_SIM_FAILED_GENERIC = 108;
    private static final int MSG_SAVE_MESSAGE_TO_SIM_FAILED_SIM_FULL = 110;
    private static final int MSG_QUIT_SAVE_MESSAGE_THREAD = 100;

    private static final String CONV_TAG = "Mms/SelectRestoreMsgs";

    private Contact mContact = null;

    public static final int OPTION_INBOX = 0;
    public static final int OPTION_OUTBOX = 1;
    public static final int OPTION_DRAFTBOX = 2;
    public static final int OPTION_SENTBOX = 3;
    public static final int OPTION_FAVORITE = 6;

    private boolean mDisableSearchFlag = false;

    private boolean isQuerying = false;
    private boolean needQuery = false;
    private static int mDeleteCounter = 0;
    private boolean isInActivity = false;
    public ActionMode mActionMode = null;
    private Cursor mLastQueryInboxCur = null;
    private Cursor mLastQuerySentboxCur = null;
    
    /**
     * onCreate calls run() directly rather than posting it, so the SIM count is read synchronously
     * on the main thread during creation.
     */
    Runnable mGetSimInfoRunnable = new Runnable() {
        @Override
        public void run() {
            getSimInfoList();
        }
    };
    
    private TextView mCountTextView;
    private Button mBtnOk;

    protected ListView mListView;
    private Button mBtnSelectAll;
    private SimpleLoadingDialog mLoadingDialog;
    /**
     * Count of SMS entries at the head of mRestoreMsgs. List positions below this value are SMS
     * and positions at or above it are MMS.
     */
    private int mRestoreSmsSize;
    private int mRestoreMmsSize;
    private ArrayList<SelectRestoreMsgsView> mRestoreMsgs;

    /**
     * Taken from the "backupFileName" intent extra and handed to both restore composers as their
     * parent folder.
     */
    private String mRestoreFilePath;
    private long[] mListSelectedItem;
    private CheckBox mSelectedCheckBox;
    private ReadMsgsTask mReadMsgsTask;
    private static final int READ_MSGS_FINISH = 501;
    /**
     * Created with the no-argument constructor while the activity is being built, so its messages
     * run on the main thread and can touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        switch (msg.what) {
            case READ_MSGS_FINISH:
                if (mRestoreMsgs != null) {
                    // Besides the loaded entries, this passes the caller's earlier SMS and MMS
                    // selections, the select-all flag, and the snapshot taken in onPause, so the
                    // new adapter starts from the previous checks.
                    mListAdapter= new SelectRestoreMsgsAdapter(
                            SelectRestoreMsgs.this, mRestoreMsgs, mSelectSmss, mSelectMms, mRestoreSmsSize, mIsAllSelect,
                            mSavedCheckedList, mOldListCount);
                    getListView().setAdapter(mListAdapter);
                    updateFinishButtonState();
                    SelectRestoreMsgs.this.updateSelectCount();
                    SelectRestoreMsgs.this.updateSelectButtonState();
                    // Hides the loading dialog that onPreExecute asked to show, now that the list
                    // has rows.
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.showLoading(false);
                    }
                }
                break;
            }
        }
    };
    private class ReadMsgsTask extends AsyncTask<Void, Void, Long> {
        /**
         * Read only in onPreExecute and at the start of doInBackground. A read that is already
         * running still completes, and onPostExecute still posts READ_MSGS_FINISH.
         */
        private boolean mIsCanceled = false;
        public void setCancel() {
            mIsCanceled = true;
        }
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Runs after doInBackground returns, so the handler sees the rebuilt mRestoreMsgs and
            // sizes. The result is always null and is not used.
            mHandler.sendMessage(mHandler.obtainMessage(READ_MSGS_FINISH));
        }

        @Override
        protected void onPreExecute() {
            if (!mIsCanceled
                    && mHandler != null) {
                // Posted through mHandler so the dialog is shown from the handler's main-thread
                // queue.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.showLoading(true);
                        }
                    }
                });
            }
        }
        
        @Override
        protected Long doInBackground(Void... params) {
            // A cancelled task skips both composers and leaves mRestoreMsgs and the sizes as they
            // were.
            if (!mIsCanceled) {
                SmsRestoreComposer smscomposer = new SmsRestoreComposer(SelectRestoreMsgs.this);
                smscomposer.setParentFolderPath(mRestoreFilePath);
                ArrayList<SelectRestoreMsgsView> smslist = smscomposer.getRestoreSmsEntrys();
                // The list is rebuilt from scratch on every run, SMS entries first and MMS after.
                // saveSelectedMessagesResults depends on that order.
                mRestoreMsgs = new ArrayList<SelectRestoreMsgsView>();
                mRestoreSmsSize= 0;
                mRestoreMmsSize= 0;
                // A null or empty SMS list leaves mRestoreSmsSize at 0, so every position then
                // counts as MMS and offset equals position.
                if (smslist != null && smslist.size() > 0) {
                    mRestoreMsgs.addAll(smslist);
                    mRestoreSmsSize = smslist.size();
                }

                MmsRestoreComposer mmscomposer = new MmsRestoreComposer(SelectRestoreMsgs.this);
                mmscomposer.setParentFolderPath(mRestoreFilePath);
                ArrayList<SelectRestoreMsgsView> mmslist = mmscomposer.getRestoreMmsEntrys();
                if (mmslist != null && mmslist.size() > 0) {
                    mRestoreMsgs.addAll(mmslist);
                    mRestoreMmsSize = mmslist.size();
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
       
        setContentView(R.layout.folderview_list_screen);
        ActionBar actBar = getActionBar();
        if (actBar != null) {
            // Shows the up arrow. onOptionsItemSelected handles its click.
            actBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
        mLoadingDialog = new SimpleLoadingDialog(SelectRestoreMsgs.this);
        mCheckChangedFromItem = false;
        mListView = getListView();
        mSelectedCheckBox = findViewById(R.id.checkAll);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (mListAdapter != null) {
                    // Toggles by list position: an unchecked row becomes checked and a checked row
                    // is cleared. The OK label and the select-all label are then refreshed.
                    if (!mListAdapter.isContainItemId(position)) {
                        mListAdapter.setSelectedState(position);
                    } else if (mListAdapter.isContainItemId(position)) { 
                        mListAdapter.removeSelectedState(position);
                    }
                    updateFinishButtonState();
                    SelectRestoreMsgs.this.updateSelectCount();
                    SelectRestoreMsgs.this.updateSelectButtonState();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });
        mBtnSelectAll = findViewById(R.id.btn_cancel);
        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no adapter or zero rows nothing is toggled, but the button labels are still
                // refreshed below.
                int count = 0;
                if (mListAdapter != null) {
                    count = mListAdapter.getCount();
                }
                if (count != 0) {
                    // The button acts as a toggle: it selects everything unless everything is
                    // already selected, in which case it clears all checks.
                    if (!IsAllSelected()) {
                        if (mListAdapter != null) {
                        mListAdapter.setAllSelect();
                        }
                    } else {
                        if (mListAdapter != null) {
                        mListAdapter.clearstate();
                        }
                    };
                    if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                    }
                }
                updateFinishButtonState();
                SelectRestoreMsgs.this.updateSelectCount();
                SelectRestoreMsgs.this.updateSelectButtonState();
            }
        });
        
        // Must run before the task starts, because doInBackground reads mRestoreFilePath and the
        // handler reads the selections set here.
        setCheckedListResult();
        context = this;
        // mGetSimInfoRunnable is invoked here to fill mSimCount.
        mGetSimInfoRunnable.run();
        mBtnOk = findViewById(R.id.btn_return);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebuilds mSelectSmss and mSelectMms from the adapter before they are copied into
                // the bundle.
                saveSelectedMessagesResults();
                Intent it = new Intent();
                Bundle bundle = new Bundle();
                boolean isSelectNone = true;
                long[] indexBox;
                // i starts at 0 for the SMS copy and is reset to 0 before each MMS copy.
                int i = 0, selectedCount = 0;
                if (mSelectSmss != null) {
                    selectedCount += mSelectSmss.size();
                }
                if (mSelectMms != null) {
                    selectedCount += mSelectMms.size();
                }
                // Example: with 3 SMS and 2 MMS all checked, 3 + 2 equals 5 rows, so
                // select_all_data is true. An adapter with zero rows and nothing selected also
                // matches, which leaves select_msg_none false.
                if ((mListAdapter!=null) && (selectedCount == mListAdapter.getCount())) {
                    if (mSelectSmss != null && mSelectSmss.size() != 0) {
                        indexBox = new long[mSelectSmss.size()];
                        for(long index : mSelectSmss) {
                            indexBox[i++] = index;
                        }
                        // SMS positions go under the key "select_inbox_msgs" and MMS offsets go
                        // under "select_sentbox_msgs".
                        bundle.putLongArray("select_inbox_msgs", indexBox);
                    }
                    if (mSelectMms != null && mSelectMms.size() != 0) {
                        indexBox = new long[mSelectMms.size()];
                        i = 0;
                        for(long index : mSelectMms) {
                            indexBox[i++] = index;
                        }
                        bundle.putLongArray("select_sentbox_msgs", indexBox);
                    }
                    bundle.putBoolean("select_all_data", true);
                    isSelectNone = false;
                } else {
                    // Also reached when the adapter is still null. In that case the caller's
                    // original lists, left untouched by saveSelectedMessagesResults, are sent
                    // back.
                    if (mSelectSmss != null && mSelectSmss.size() != 0) {
                        isSelectNone = false;
                        indexBox = new long[mSelectSmss.size()];
                        for(long index : mSelectSmss) {
                            indexBox[i++] = index;
                        }
                        bundle.putLongArray("select_inbox_msgs", indexBox);
                    }
                    if (mSelectMms != null && mSelectMms.size() != 0) {
                        isSelectNone = false;
                        indexBox = new long[mSelectMms.size()];
                        i = 0;
                        for(long index : mSelectMms) {
                            indexBox[i++] = index;
                        }
                        bundle.putLongArray("select_sentbox_msgs", indexBox);
                    }
                    bundle.putBoolean("select_all_data", false);
                }
                // Stays true only when this branch finds both lists null or empty.
                bundle.putBoolean("select_msg_none", isSelectNone);
                it.putExtras(bundle);
                // PickBackupContactActivity.REQUEST_GET_MSG_IN is passed as the result code.
                setResult(PickBackupContactActivity.REQUEST_GET_MSG_IN, it);
                finish();
            }
        });

        // Started last, after the intent extras and the click listeners are in place.
        mReadMsgsTask = new ReadMsgsTask();
        mReadMsgsTask.execute();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // The saved map is created once the list is shown and cleared first, so only the current
        // adapter state is kept. Before the read finishes the caller's choices still apply.
        if (mSavedCheckedList == null && mListAdapter != null) {
            mSavedCheckedList = new HashMap<Long, Boolean>();
        }
        if (mSavedCheckedList != null) {
            mSavedCheckedList.clear();
            if (mListAdapter != null) {
                // The row count is saved together with the checked map, and both are passed to the
                // next adapter.
                mOldListCount = mListAdapter.getCount();
                Map<Long, Boolean> temp = mListAdapter.getItemList();
                if (temp!=null) {
                    mSavedCheckedList.putAll(temp);
                }
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // isInActivity is true only between onStart and onStop.
        isInActivity = true;
    }

    @Override
    protected void onStop() {
          super.onStop();
        isInActivity = false;
    }

    @Override
    protected void onDestroy() { 
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mReadMsgsTask!=null) {
            // Sets the task's flag. The task itself is not interrupted.
            mReadMsgsTask.setCancel();
        }
        mReadMsgsTask = null;
        if (mListAdapter != null) {
            // Clears the adapter's selection state as the activity goes away.
            mListAdapter.clearstate();
        }
    }

    private boolean mIsNeedRestoreAdapterState = false;
    private boolean mCheckChangedFromItem = false;
    private static String ACTIONMODE = "actionMode";
    private static String BOXTYPE = "boxType";
    private static String NEED_RESTORE_ADAPTER_STATE = "needRestore";
    private static String SELECT_ITEM_IDS = "selectItemIds";
    private static final String SELECT_TYPE = "Select_type"; 
    private static final String FOR_MULTIDELETE = "ForMultiDelete";
    private static final String FOR_FOLDERMODE_MULTIDELETE = "ForFolderMultiDelete";
    public static final String FOLDERVIEW_KEY = "floderview_key";
    public static final int MENU_DELETE = Menu.NONE;
    public static final int MENU_MULTIDELETE = Menu.NONE;
    public static final int MENU_CHANGEVIEW = Menu.NONE + 1;
    public static final int MENU_VIEW = Menu.NONE + 1;
    public static final int MENU_VIEW_CONTACT = Menu.NONE + 2;
    public static final int MENU_ADD_TO_CONTACTS = Menu.NONE + 3;
    public static final int MENU_SIM_SMS = Menu.NONE + 4;
    public static final int MENU_FORWORD = Menu.NONE + 5;
    public static final int MENU_REPLY = Menu.NONE + 6;
    public static final int MENU_CALL = Menu.NONE + 7;
    public static final int MENU_EDIT_BEFORCALL = Menu.NONE + 8;
    public static final int MENU_VIDEO_CALL = Menu.NONE + 9;
    public static final int MENU_IP_CALL = Menu.NONE + 10;
    public static final int MENU_LOCKED = Menu.NONE + 11;
    public static final int MENU_UNLOCKED = Menu.NONE + 12;
    public static final int MENU_SAVE_SMS_TO_SIM = Menu.NONE + 13;
    public static final int MENU_ADD_BLACKLIST = Menu.NONE + 14;
    public static final int INBOXFOLDER_LIST_QUERY_TOKEN = 1111;
    public static final int OUTBOXFOLDER_LIST_QUERY_TOKEN = 1121;
    public static final int SENTFOLDER_LIST_QUERY_TOKEN = 1131;
    public static final int FAVORITEFOLDER_LIST_QUERY_TOKEN = 1132;
    public static final int DRAFTFOLDER_LIST_QUERY_TOKEN = 1009;
    public static final int FOLDERVIEW_DELETE_TOKEN = 1001;
    public static final int FOLDERVIEW_HAVE_LOCKED_MESSAGES_TOKEN = 1002;
    private static final int FOLDERVIEW_DELETE_OBSOLETE_THREADS_TOKEN = 1003;

    /**
     * Set from the "is_select_all_contacts" extra. When it is true, the per-message arrays in the
     * intent are not read.
     */
    private boolean mIsAllSelect = false;
    public static final int REQUEST_CODE_DELETE_RESULT = 180;
    /**
     * Remains null until the first onPause after an adapter exists. After that it holds
     * position-to-checked entries copied from the adapter.
     */
    private Map<Long, Boolean> mSavedCheckedList = null;
    private int mOldListCount = 0;
    /**
     * Reads the backup path, the select-all flag and, unless select-all is set, the caller's
     * previous SMS and MMS selections from the intent extras.
     */
    private void setCheckedListResult() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getExtras()!=null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mRestoreFilePath = bundle.getString("backupFileName");
                mIsAllSelect = bundle.getBoolean("is_select_all_contacts");
                if (!mIsAllSelect) {
                    long[] smsIndex = bundle.getLongArray("choosed_select_inbox_msg");
                    // A null or empty array leaves the matching list null, which is treated the
                    // same as having no selection.
                    if (smsIndex != null && smsIndex.length > 0) {
                       //smsIndex convert to mSelectSmss
                       mSelectSmss = new ArrayList<Long>(smsIndex.length);
                       for(long s: smsIndex) {
                           mSelectSmss.add(s);
                       }
                   }
                    long[] mmsIndex = bundle.getLongArray("choosed_select_sentbox_msg");
                    if (mmsIndex != null && mmsIndex.length > 0) {
                       //mmsIndex convert to mSelectMms
                       mSelectMms = new ArrayList<Long>(mmsIndex.length);
                       for(long s: mmsIndex) {
                           mSelectMms.add(s);
                       }
                   } 
                }
            }
        }
    }

    /**
     * Holds SMS list positions. mSelectMms holds MMS offsets counted from the first MMS row, the
     * same form that saveSelectedMessagesResults produces.
     */
    protected List<Long> mSelectSmss = null;
    protected List<Long> mSelectMms = null;

    // List positions below mRestoreSmsSize are SMS; the rest are MMS, stored relative to the first MMS.
    private void saveSelectedMessagesResults() {
        // Without an adapter both lists are left as setCheckedListResult built them.
        if (mListAdapter != null) {
            Map<Long, Boolean> temp = mListAdapter.getItemList();
            // A null or empty map clears any existing lists but does not create lists that are
            // null.
            if (null == temp || (null != temp && (temp.size() == 0))) {
                if (mSelectSmss != null) {
                    mSelectSmss.clear();
                }
                if (mSelectMms != null) {
                    mSelectMms.clear();
                }
            } else {
                Iterator<Map.Entry<Long, Boolean>> iter = temp.entrySet().iterator();
                if (mSelectSmss != null) {
                    mSelectSmss.clear();
                } else {
                    mSelectSmss = new ArrayList<Long>();
                }
                if (mSelectMms != null) {
                    mSelectMms.clear();
                } else {
                    mSelectMms = new ArrayList<Long>();
                }
                Log.d("back2", "mRestoreSmsSize " + mRestoreSmsSize);
                while (iter.hasNext()) {
                    Map.Entry<Long, Boolean> entry = iter.next();
                    long key = entry.getKey();
                    // Only entries whose value is true are collected. Unchecked entries kept in
                    // the map are skipped.
                    if (entry.getValue()) {
                        // Example: with 3 SMS and 2 MMS, keys 0 to 2 are SMS positions, and key 4
                        // becomes MMS offset 4 - 3 = 1.
                        if (key < mRestoreSmsSize) {
                            Log.d("back2", "saveSelectedMessagesResults sms  " + key);
                            mSelectSmss.add(entry.getKey());
                        } else {
                            Log.d("back2", "saveSelectedMessagesResults mms  " + (key - mRestoreSmsSize));
                            mSelectMms.add(key-mRestoreSmsSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the adapter's selected count with its row count. A zero-row adapter returns false
     * early. With no adapter, both counts stay 0 and the method returns true.
     */
    private boolean IsAllSelected() {
        boolean isAllSelected = false;
        int count = 0, selectNumber = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
            if (count == 0) {
                return false;
            }
            selectNumber = mListAdapter.getSelectedNumber();
        }
        // Uses <= rather than ==, so a selected count above the row count still counts as all
        // selected.
        if (count <= selectNumber) {
            isAllSelected = true;
        } else {
            isAllSelected = false;
        }
        return isAllSelected;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On an MTK platform this counts the inserted SIMs reported by SIMInfo. Otherwise it asks
     * AppFeatrue for the count.
     */
    private void getSimInfoList() {
        if (AppFeatrue.IsMtkPlatform(this)) {
            List<SIMInfo> simInfoList = SIMInfo.getInsertedSIMList(this);
            if (simInfoList != null) {
                // A null list leaves mSimCount at its previous value. An empty list sets it to 0.
                mSimCount = simInfoList.isEmpty() ? 0 : simInfoList.size();
            }
        } else {
            mSimCount = AppFeatrue.getSimCardCount(this);
        }
    }
    /**
     * Shows the number of selected rows in the OK label, for example "<finish_select> (4)", and
     * keeps the button enabled.
     */
    private void updateSelectCount() {
        if (mBtnOk != null) {
            int count = 0;
            if (mListAdapter != null) {
                count = mListAdapter.getSelectedNumber();
            }
            mBtnOk.setText(getResources().getString(R.string.finish_select)+" ("+count+")");
            mBtnOk.setEnabled(true);
        }
    }
    /**
     * With zero rows the select-all button is disabled. Otherwise its label switches between
     * select_all and cancel_select_all depending on IsAllSelected.
     */
    private void updateSelectButtonState () {
        int count = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
        }
        if (count == 0) {
            if (mBtnSelectAll != null) {
                mBtnSelectAll.setEnabled(false);
                mBtnSelectAll.setText(R.string.select_all);
            }
        } else {
            if (mBtnSelectAll != null) {
                mBtnSelectAll.setEnabled(true);
                if (!IsAllSelected()) {
                    mBtnSelectAll.setText(R.string.select_all);
                } else {
                    mBtnSelectAll.setText(R.string.cancel_select_all);
                }
            }
        }
    }
    /**
     * The OK button is enabled whatever the selection. An empty selection is still returned,
     * marked by select_msg_none.
     */
    private void updateFinishButtonState() {
        if (mListAdapter != null) {
            mListAdapter.getCount();
        }
        if (mBtnOk != null) {
             mBtnOk.setEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
        // Pressing the up arrow finishes the activity without calling setResult here.
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

}

/*
 * Lets the user choose user-installed apps for a backup and returns the choice to the calling
 * screen as result extras. InitDataTask loads and sorts the app list off the main thread, then
 * hands it to AppBackupAdapter.changeData on the main thread. changeData rebuilds the checked
 * positions from the caller's names, from the onPause snapshot, or by checking every row for
 * select-all. Row taps and the select-all button edit the adapter's checkedList directly, and each
 * edit is followed by the same three update calls that refresh the button labels. The finish
 * button turns positions into package names and returns them, or only a select-all flag when every
 * row is checked.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.BackupRestore.modules.AppBackupComposer;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Screen for picking which user-installed apps to back up. Selection is tracked as list positions,
 * not package names, so it is only meaningful against the current sorted list. It is turned back
 * into package names when the screen pauses and when the result is returned.
 */
public class PickBackupAppActivity extends ListActivity {
    private static String CLASS_TAG = "BackupRestore";
    private CheckBox mCheckBox;
    protected ListView mListView;
    /**
     * Package names of the chosen apps. They are first filled from the launching intent, then
     * rewritten from checkedList by saveSelectedAppsResults. The list stays null until one of
     * those has a name to store.
     */
    protected List<String> mSelectAppsName = null;
    private boolean mCheckChangedFromItem = false;
    /**
     * Comes from the intent's is_select_all_contacts flag. When true, changeData checks rows
     * instead of matching names.
     */
    private boolean mIsAllSelect = false;
    private Button mBtnSelectAll;
    private Button mBtnOk;
    private List<AppSnippet> mData = new ArrayList<AppSnippet>();
    private AppBackupAdapter mListAdapter = null;
    private InitDataTask mInitDataTask;
    private CheckBox mSelectedCheckBox;
    private SimpleLoadingDialog mLoadingDialog;
    /**
     * Positions checked at the last onPause. It stays null until a pause happens while the list
     * has rows. Once it is non-null, changeData restores from the snapshot instead of the caller's
     * names.
     */
    private ArrayList<Long> mSavedCheckedList = null;
    /**
     * List size at the last onPause, compared with the reloaded size in changeData's select-all
     * branch.
     */
    private int mOldListCount = 0;
    public static final int MSG_START = 1;
    public static final int MSG_FINISH = 2;
    /**
     * Created on the main thread with no explicit looper, so these dialog calls run on the main
     * thread. MSG_START is sent from InitDataTask.onPreExecute.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    mLoadingDialog.showLoading(true);
                    break;
                case MSG_FINISH:
                    if (mListAdapter != null) {
                        updateFinishButtonState();
                        updateSelectCount();
                        updateSelectButtonState();
                    }
                    mLoadingDialog.showLoading(false);
                    break;
            }
        };
    };

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.choose_restore_contacts);
        // init actionbar
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }
        mLoadingDialog = new SimpleLoadingDialog(PickBackupAppActivity.this);
        // The adapter starts on the empty mData list, so no rows appear until InitDataTask hands
        // over the loaded list.
        mListAdapter = new AppBackupAdapter(this, mData, R.layout.app_item);
        getListView().setAdapter(mListAdapter);
        // Must run before the task starts, because changeData reads the mIsAllSelect and
        // mSelectAppsName values set here.
        setCheckedListResult();
        // onResume follows onCreate and also starts a load. Because execute runs onPreExecute at
        // once and sets the running flag, the check there skips a second task while this one still
        // runs.
        if (mInitDataTask == null || !mInitDataTask.isRunning()) {
            mInitDataTask = new InitDataTask();
            mInitDataTask.execute();
        }
        mCheckChangedFromItem = false;
        mListView = getListView();
        mCheckBox = findViewById(R.id.checkAll);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (mListAdapter != null) {
                    // hasSelectedItem and addSelected take a Long, so the int position is widened
                    // to long before it is boxed.
                    long positon = position;
                    // Toggles the row: an unchecked position is added and a checked one is
                    // removed. Adding only after this check keeps taps from storing a position
                    // twice.
                    if (!mListAdapter.hasSelectedItem(positon)) {
                        Log.d("back9", "OnItemClickListener addSelected "
                                + positon);
                        mListAdapter.addSelected(positon);
                    } else {
                        if (mListAdapter.hasSelectedItem(positon)) {
                            Log.d("back9", "OnItemClickListener removeSelected "
                                    + positon);
                            mListAdapter.removeSelected(positon);
                        }
                    }
                    // Refreshes the finish label count and the select-all label.
                    // notifyDataSetChanged then redraws every check box from checkedList.
                    updateFinishButtonState();
                    updateSelectCount();
                    updateSelectButtonState();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });
        mBtnSelectAll = findViewById(R.id.btn_cancel);
        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                if (mListAdapter != null) {
                    count = mListAdapter.getCount();
                }
                // With an empty list the button changes nothing but the labels. Otherwise it
                // checks every row, or clears the whole selection when all rows are already
                // checked.
                if (count != 0) {
                    if (!IsAllSelected()) {
                        if (mListAdapter != null) {
                            mListAdapter.setAllSelect();
                        }
                    } else {
                        if (mListAdapter != null) {
                            mListAdapter.clearstate();
                        }
                    }
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                updateFinishButtonState();
                updateSelectCount();
                updateSelectButtonState();
            }
        });
        mBtnOk = findViewById(R.id.btn_return);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update the select apps name
                saveSelectedAppsResults();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                boolean isSelectNone = true;
                // There are three outcomes. No names gives only select_contact_none true. As many
                // names as rows gives select_all_data true. Anything else sends the names in
                // select_apps_name with select_all_data false; for example, 3 of 10 rows checked
                // sends those 3 package names.
                if (mSelectAppsName != null && mSelectAppsName.size() != 0) {
                    if (mListAdapter != null
                            && mSelectAppsName.size() == mListAdapter.getCount()) {
                        // all select
                        isSelectNone = false;
                        bundle.putBoolean("select_all_data", true);
                    } else {
                        isSelectNone = false;
                        // Built by scanning positions rather than copying mSelectAppsName, so the
                        // names follow the sorted display order instead of tap order.
                        ArrayList<String> nameList = getSelectedPackageNameList();

                        if (nameList != null && nameList.size() > 0) {
                            bundle.putStringArray(
                                    "select_apps_name",
                                    nameList.toArray(new String[0]));
                        }
                        bundle.putBoolean("select_all_data", false);
                    }
                }
                bundle.putBoolean("select_contact_none", isSelectNone);
                intent.putExtras(bundle);
                // The result code is PickBackupContactActivity.REQUEST_GET_APP_IN, not one of the
                // standard RESULT_ constants.
                setResult(PickBackupContactActivity.REQUEST_GET_APP_IN, intent);
                finish();
            }
        });
    }

    /**
     * Snapshots the checked positions, their package names and the list size once the list has
     * been read, so that a reload in onResume can restore the selection. Once set,
     * mSavedCheckedList takes priority over the names passed in by the caller.
     */
    protected void onPause() {
        super.onPause();
        // If the pause comes before the first load delivers rows, mSavedCheckedList stays null and
        // the caller's names keep deciding what gets checked.
        if (mSavedCheckedList == null && mListAdapter != null && mListAdapter.getCount() > 0) {
            mSavedCheckedList = new ArrayList<Long>();
        }
        if (mSavedCheckedList != null) {
            // Positions are turned into names first, because addCheckedFromSaved later matches the
            // reloaded rows by these names.
            saveSelectedAppsResults();
            // clear plus addAll copies the Long elements, so later taps that change checkedList
            // leave the snapshot as it was.
            mSavedCheckedList.clear();
            if (mListAdapter != null) {
                mOldListCount = mListAdapter.getCount();
                List<Long> temp = mListAdapter.getItemList();
                if (temp != null) {
                    mSavedCheckedList.addAll(temp);
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Reloads the app list on every resume, and changeData restores the selection onto the new
        // list.
        if (mInitDataTask == null || !mInitDataTask.isRunning()) {
            mInitDataTask = new InitDataTask();
            mInitDataTask.execute();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mInitDataTask != null) {
            // setCancel only sets a flag. doInBackground then adds no more rows and skips the
            // sort, and onPostExecute skips the handover.
            mInitDataTask.setCancel();
            mInitDataTask = null;
        }
        if (mListAdapter != null) {
            mListAdapter.clearstate();
        }

    }

    private void setCheckedListResult() {
        // getting checked result
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // When the caller asked for select-all, any names passed in are ignored and
                // changeData checks rows instead.
                mIsAllSelect = bundle.getBoolean("is_select_all_contacts");
                if (!mIsAllSelect) {
                    String[] selectApps = bundle
                            .getStringArray("choosed_select_apps");
                    // A missing or empty array leaves mSelectAppsName null, so on the first load
                    // no row starts checked.
                    if (selectApps != null && selectApps.length > 0) {
                        mSelectAppsName = new ArrayList<String>(
                                selectApps.length);
                        for (String packageName : selectApps) {
                            mSelectAppsName.add(packageName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites mSelectAppsName from the checked positions, in checkedList order. For example,
     * checkedList [4, 1] gives the names of rows 4 and 1 in that order. The positions only fit the
     * list the adapter holds now, so this has to run before that list is replaced.
     */
    private void saveSelectedAppsResults() {
        if (mListAdapter != null) {
            List<Long> temp = mListAdapter.getItemList();
            // No checked rows empties an existing name list but keeps it non-null.
            if (temp == null || temp.size() == 0) {
                // no selected items

                if (mSelectAppsName != null) {
                    mSelectAppsName.clear();
                }
            } else {
                if (mSelectAppsName == null) {
                    mSelectAppsName = new ArrayList<String>(temp.size());
                } else {
                    mSelectAppsName.clear();
                }
                int count = temp.size();
                for (int i = 0; i < count; i++) {
                    AppSnippet item = (AppSnippet) mListAdapter.getItem(temp
                            .get(i).intValue());
                    if (item != null) {
                        mSelectAppsName.add(item.getPackageName());
                    }
                }
            }
        }
    }

    /**
     * Walks every position and keeps the checked rows, so names come back in display order
     * whatever order they were tapped in.
     */
    private ArrayList<String> getSelectedPackageNameList() {
        ArrayList<String> list = new ArrayList<String>();
        int count = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
        }
        for (int position = 0; position < count; position++) {
            if (mListAdapter != null
                    && mListAdapter.hasSelectedItem((long) position)) {
                AppSnippet item = (AppSnippet) mListAdapter.getItem(position);
                if (item != null) {
                    list.add(item.getPackageName());
                }
            }
        }
        return list;
    }

    /*
     * return true means all item are selected, otherwise false
     */
    private boolean IsAllSelected() {
        int listCount = 0;
        int selectCount = 0;
        if (mListAdapter != null) {
            listCount = mListAdapter.getCount();
            // An empty list never counts as all selected, so the select-all label stays on select
            // all.
            if (listCount == 0) {
                return false;
            }
            selectCount = mListAdapter.getSelectedNumber();
        }
        // Compares counts only, not which rows are stored. For example, 5 rows with 5 stored
        // positions reads as all selected.
        return listCount <= selectCount;
    }

    private void updateSelectCount() {
        if (mBtnOk != null) {
            int count = 0;
            if (mListAdapter != null) {
                count = mListAdapter.getSelectedNumber();
            }
            // The label is the finish string followed by the count, such as " (3)" for three
            // checked rows. The button stays enabled at zero, and finishing then returns
            // select_contact_none true.
            mBtnOk.setText(getResources().getString(R.string.finish_select)
                    + " (" + count + ")");
            mBtnOk.setEnabled(true);
        }
    }

    private void updateSelectButtonState() {
        int count = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
        }
        // An empty list disables select-all. Otherwise the label switches between select all and
        // cancel select all as IsAllSelected changes.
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

    private void updateFinishButtonState() {
        int count = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
        }
        if (mBtnOk != null) {
            // The finish button stays enabled however many rows the list holds.
            mBtnOk.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The home arrow enabled in onCreate closes the screen without calling setResult, so
            // no selection extras are returned.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Draws AppSnippet rows and keeps checked rows as Long positions in checkedList. changeData
     * and its helpers read the activity's mIsAllSelect, mSelectAppsName, mSavedCheckedList and
     * mOldListCount, so they depend on that shared state.
     */
    protected class AppBackupAdapter extends BaseAdapter {
        private int mLayoutId;
        private LayoutInflater mInflater;
        private List<AppSnippet> mList;
        /**
         * getItemList returns this same list object, and onPause and saveSelectedAppsResults read
         * it through that. It holds Long boxes, so lookups must pass a Long, not an Integer.
         */
        public List<Long> checkedList;
        private Context mContext;

        public AppBackupAdapter(Context ctx, List<AppSnippet> list,
                int itemLayout) {
            mInflater = LayoutInflater.from(ctx);
            mLayoutId = itemLayout;
            checkedList = new ArrayList<Long>();
            mContext = ctx;
            mList = list;
        }

        /**
         * Swaps in a freshly loaded list and rebuilds checkedList from scratch, since old
         * positions may point at different apps after a reload.
         */
        public void changeData(List<AppSnippet> list) {
            mList = list;
            clearstate();
            if (!mIsAllSelect) {
                if (mSavedCheckedList == null) {
                    // if no saved list, modified from outsite
                    // use mSelectAppsName
                    if (mSelectAppsName != null && mSelectAppsName.size() > 0) {
                        // Maps each chosen name to its position in the new list and skips names
                        // that are not there. For example, list [a, b, c] with names [c, x] gives
                        // checkedList [2].
                        ArrayList<String> appList = new ArrayList<String>();
                        for (AppSnippet item : mList) {
                            if (item != null) {
                                appList.add(item.getPackageName());
                            }
                        }
                        for (String packageName : mSelectAppsName) {
                            Log.d("back9", "changeData " + packageName);
                            if (appList != null && appList.contains(packageName)) {
                                checkedList.add((long) appList.indexOf(packageName));
                            }
                        }
                    }
                } else {
                    addCheckedFromSaved();
                }
            } else {
                // In select-all mode an empty list leaves nothing checked.
                if (mList != null && mList.size() > 0) {
                    if (mSavedCheckedList != null) {
                        // For select-all: if the list size is unchanged, the saved apps are
                        // reused. If the size changed but everything had been checked before,
                        // which means the saved count equals the old list size, all rows are
                        // checked again. Example: old size 5 with 5 saved and a new size of 6
                        // gives all 6 checked. Otherwise the saved apps are kept.
                        if (mOldListCount == mList.size()) {
                            addCheckedFromSaved();
                        } else if (mOldListCount == mSavedCheckedList.size()) {
                            setAllChecked();
                        } else {
                            addCheckedFromSaved();
                        }
                    } else {
                        setAllChecked();
                    }
                }
            }
        }

        /**
         * Requires a non-empty snapshot and a non-null mSelectAppsName. The snapshot only acts as
         * a gate here; its positions are not read. An empty snapshot means nothing was checked at
         * the pause, so nothing is checked now.
         */
        private void addCheckedFromSaved() {
            if (mList != null && mList.size() > 0) {
                long count = mList.size();
                if (mSavedCheckedList != null && mSavedCheckedList.size() > 0
                        && mSelectAppsName != null) {
                    for (long i = 0; i < count; i++) {
                        // A reload can shift the rows, so the apps saved in onPause are found by
                        // package name. Apps removed since are dropped.
                        if (mSelectAppsName.contains(mList.get((int) i).getPackageName())) {
                            // The contains check keeps each position stored at most once.
                            if (!checkedList.contains(i)) {
                                checkedList.add(i);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds every position from 0 to size-1 that is not yet stored. For example, 6 rows with
         * [2] stored gives [2, 0, 1, 3, 4, 5].
         */
        private void setAllChecked() {
            if (mList != null && mList.size() > 0) {
                long count = mList.size();
                for (long i = 0; i < count; i++) {
                    if (!checkedList.contains(i)) {
                        checkedList.add(i);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            boolean ischecked = false;
            if (mList == null) {
                return view;
            }
            // Reuses a recycled row when one is given. The icon, text and check box are all reset
            // below, so a reused row never keeps another app's state.
            view = convertView;
            if (view == null) {
                view = mInflater.inflate(mLayoutId, parent, false);
            }

            AppSnippet item = mList.get(position);
            if (!checkedList.isEmpty() && checkedList.contains((long) position)) {
                ischecked = true;
            } else {
                ischecked = false;
            }
            ImageView imgView = view.findViewById(R.id.item_image);
            TextView textView = view.findViewById(R.id.item_text);
            CheckBox checkbox = view
                    .findViewById(R.id.item_checkbox);
            imgView.setBackgroundDrawable(item.getIcon());
            textView.setText(item.getName());
            // The check box only reflects checkedList. Taps are handled by the list's item click
            // listener, which toggles checkedList and redraws.
            checkbox.setChecked(ischecked);

            return view;
        }

        public void addSelected(Long id) {
            checkedList.add(id);
        }

        public void removeSelected(Long id) {
            // Because the argument is a Long, this calls remove(Object) and drops the matching
            // position. An int argument would call remove(int) and drop by index instead.
            checkedList.remove(id);
        }

        public void clearstate() {
            if (checkedList != null) {
                checkedList.clear();
            }
        }

        public boolean hasSelectedItem(Long id) {
            return checkedList.contains(id);
        }

        @Override
        public Object getItem(int position) {
            if (mList == null) {
                return null;
            }
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (mList == null) {
                return 0;
            }
            return position;
        }

        public List<Long> getItemList() {
            return this.checkedList;
        }

        public boolean isEmptyList() {
            return this.checkedList.isEmpty();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        public int getSelectedNumber() {
            return checkedList == null ? 0 : this.checkedList.size();
        }

        /**
         * Has the same effect as setAllChecked; this one is called by the select-all button.
         */
        public void setAllSelect() {
            if (mList != null && mList.size() > 0) {
                long count = mList.size();
                for (long i = 0; i < count; i++) {
                    if (!checkedList.contains(i)) {
                        checkedList.add(i);
                    }
                }
            }
        }
    }

    /**
     * Builds AppSnippet rows on a worker thread into mAppDataList, then posts the handover to the
     * adapter on the main thread. Its own flags track the running and canceled states, and the
     * Long result carries nothing.
     */
    private class InitDataTask extends AsyncTask<Void, Void, Long> {
        private boolean mIsCanceled = false;
        /**
         * Set in onPreExecute and cleared in onPostExecute, both on the main thread. onCreate and
         * onResume read it to avoid starting a second load.
         */
        private boolean mIsRunning = false;
        List<ApplicationInfo> mAppInfoList;
        ArrayList<AppSnippet> mAppDataList;

        public void setCancel() {
            mIsCanceled = true;
            MyLogger.logD(CLASS_TAG, "FilePreviewTask: set cancel");
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Cleared before the cancel check, so a canceled task still reads as not running.
            mIsRunning = false;
            if (!mIsCanceled && mHandler != null) {
                // The handover is posted to mHandler, so it runs on a later pass of the main
                // message queue rather than inside this callback.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mAppDataList != null) {
                            // Replacing mData keeps the activity's field and the adapter's list
                            // pointing at the same new list.
                            mData = mAppDataList;
                            if (mListAdapter != null) {
                                mListAdapter.changeData(mAppDataList);
                                mListAdapter.notifyDataSetChanged();
                            }
                            updateFinishButtonState();
                            updateSelectCount();
                            updateSelectButtonState();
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
            mIsRunning = true;
            // Queues MSG_START so the loading dialog shows while the rows are built.
            if (!mIsCanceled) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            // The icon and label loads below go through the PackageManager and run here on the
            // worker thread.
            mAppInfoList = AppBackupComposer.getUserAppInfoList(PickBackupAppActivity.this);
            PackageManager pm = getPackageManager();
            mAppDataList = new ArrayList<AppSnippet>();
            for (ApplicationInfo info : mAppInfoList) {
                // Once the task is canceled the loop still iterates, but it adds no more rows.
                if (!mIsCanceled) {
                    Drawable icon = info.loadIcon(pm);
                    CharSequence name = info.loadLabel(pm);
                    AppSnippet snippet = new AppSnippet(icon, name,
                            info.packageName);
                    mAppDataList.add(snippet);
                }
            }
            if (!mIsCanceled) {
                // The sort is plain String.compareTo on the labels, so it is case-sensitive and
                // ignores locale. Positions stored in checkedList index this order.
                Collections.sort(mAppDataList, new Comparator<AppSnippet>() {
                    public int compare(AppSnippet object1, AppSnippet object2) {
                        String obj1 = new StringBuilder(object1.getName()).toString();
                        String obj2 = new StringBuilder(object2.getName()).toString();
                        if (obj1 != null && obj2 != null) {
                            return obj1.compareTo(obj2);
                        } else {
                            return 0;
                        }
                    }
                });
            }

            // The return value is unused; the rows reach onPostExecute through the mAppDataList
            // field.
            return null;
        }
    }
}

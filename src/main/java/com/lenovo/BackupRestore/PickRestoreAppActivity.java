/*
 * Lists the APKs found in the App folder of a backup named by the caller, lets the user tick which
 * ones to restore, and returns the ticked file names in the result intent. onCreate reads the
 * caller's extras and then starts InitDataTask, which parses and sorts the APKs off the main
 * thread and hands the list to AppRestoreAdapter through the handler. The adapter keeps the ticks
 * as boxed Long row positions in checkedList, and row clicks, the select-all button and changeData
 * all edit that one list. onPause copies it to mSavedCheckedList so changeData can reapply
 * positions instead of the caller's names, and the OK button turns positions back into file names
 * before finishing.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class PickRestoreAppActivity extends ListActivity {

    private static String CLASS_TAG = "BackupRestore";
    /**
     * File names of the chosen APKs: first the caller's preselection, later rebuilt from the
     * ticked rows when OK is pressed; stays null if the caller sent none and nothing was ever
     * ticked, which makes the result report "none selected".
     */
    protected List<String> mSelectAppsName = null;
    private CheckBox mCheckBox;
    private Button mBtnOk;
    private Button mBtnSelectAll;
    protected ListView mListView;
    private boolean mCheckChangedFromItem = false;
    private CheckBox mSelectedCheckBox;
    /**
     * Taken from the caller's "is_select_all_contacts" extra; when true, changeData ticks every
     * row (or reapplies the pause snapshot) instead of matching names.
     */
    private boolean mIsAllSelect = false;
    private InitDataTask mInitDataTask;
    private SimpleLoadingDialog mLoadingDialog;
    /**
     * Backup root from the "backupFileName" extra; the task scans its App subfolder, so this must
     * be set before the task starts.
     */
    private String mRestoreFilePath;
    /**
     * Replaced wholesale by the parsed list when loading ends; the adapter receives the same list
     * through changeData.
     */
    private List<AppSnippet> mData = new ArrayList<AppSnippet>();
    private AppRestoreAdapter mListAdapter = null;
    /**
     * Row positions ticked at the last pause; while null, changeData falls back to the caller's
     * names.
     */
    private ArrayList<Long> mSavedCheckedList = null;
    /**
     * Row count at the last pause, compared in changeData with the new list size to decide whether
     * the saved positions still line up.
     */
    private int mOldListCount = 0;
    public static final int MSG_START = 1;
    public static final int MSG_FINISH = 2;
    /**
     * Runs on the main thread, so the loading dialog and button labels are touched only here or in
     * runnables posted to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    mLoadingDialog.showLoading(true);
                    break;
                case MSG_FINISH:
                    // Refreshes the buttons only once an adapter exists, since all three updaters
                    // read its counts.
                    if (mListAdapter != null) {
                        updateFinishButtonState();
                        updateSelectCount();
                        updateSelectButtonState();
                    }
                    mLoadingDialog.showLoading(false);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_restore_contacts);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); 
        }

        mLoadingDialog = new SimpleLoadingDialog(this);
        // The adapter starts on the empty mData so the list shows nothing until the task delivers
        // the parsed apps.
        mListAdapter = new AppRestoreAdapter(this, mData, R.layout.app_item);
        getListView().setAdapter(mListAdapter);
        // Must run before the task starts: doInBackground needs mRestoreFilePath and changeData
        // needs mSelectAppsName and mIsAllSelect.
        setCheckedListResult();
        // onCreate sees a fresh activity with no task yet, so this normally always starts a new
        // load.
        if (mInitDataTask == null || !mInitDataTask.isRunning()) {
            mInitDataTask = new InitDataTask();
            mInitDataTask.execute();
        }
        mCheckChangedFromItem = false;
        mListView = getListView();
        mCheckBox = findViewById(R.id.checkAll);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListAdapter != null) {
                    // Widened to long so it boxes to Long; an Integer would never equal the Long
                    // values stored in checkedList, and removeSelected would fall back to removing
                    // by index.
                    long positon = position;
                    if (!mListAdapter.hasSelectedItem(positon)) {
                        mListAdapter.addSelected(positon);
                    } else if (mListAdapter.hasSelectedItem(positon)) {
                        mListAdapter.removeSelected(positon);
                    }
                    // Each toggle refreshes the OK count and the select-all label, then redraws
                    // the rows so the checkbox follows checkedList.
                    updateFinishButtonState();
                    updateSelectCount();
                    updateSelectButtonState();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        // The button with id btn_cancel acts as a select-all toggle: it ticks every row unless all
        // are already ticked, in which case it clears them.
        mBtnSelectAll = findViewById(R.id.btn_cancel);
        mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                if (mListAdapter != null) {
                    count = mListAdapter.getCount();
                }
                // With an empty list there is nothing to toggle, but the labels are still
                // refreshed below so the button ends up disabled.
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
                // Turns ticked positions into file names first; mSelectAppsName then decides
                // whether anything was chosen.
                saveSelectedAppsResults();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                boolean isSelectNone = true;
                // Example: three rows ticked gives three names, so the result carries
                // "select_apps_name" with three entries, "select_all_data" false and
                // "select_contact_none" false; with none ticked only "select_contact_none" true is
                // sent.
                if (mSelectAppsName != null
                        && mSelectAppsName.size() != 0) {
                    isSelectNone = false;
                    ArrayList<String> nameList = getSelectedFileNameList();
                    if (nameList != null && nameList.size() > 0) {
                        bundle.putStringArray("select_apps_name", nameList.toArray(new String[0]));
                    }
                    bundle.putBoolean("select_all_data", false);
                }
                bundle.putBoolean("select_contact_none", isSelectNone);
                intent.putExtras(bundle);
                // The caller reads this value as the result code, not RESULT_OK.
                setResult(PickBackupContactActivity.REQUEST_GET_APP_IN, intent);
                PickRestoreAppActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is allocated once the apps are loaded and then cleared on every pause, so it
        // never holds positions from an earlier snapshot. Before that the intent names still apply.
        if (mSavedCheckedList == null && mListAdapter != null && mListAdapter.getCount() > 0) {
            mSavedCheckedList = new ArrayList<Long>();
        }
        if (mSavedCheckedList != null) {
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the cancel flag so a load still in flight neither keeps scanning nor delivers its
        // list to this finished activity.
        if (mInitDataTask != null) {
            mInitDataTask.setCancel();
            mInitDataTask = null;
        }
        if (mListAdapter != null
               ) {
            mListAdapter.clearstate();
        }
    }

    /**
     * Copies the caller's extras into fields; the preselected names are kept only when the caller
     * did not ask for everything, since select-all mode ignores them.
     */
    private void setCheckedListResult() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
            	mRestoreFilePath = bundle.getString("backupFileName");
                mIsAllSelect = bundle.getBoolean("is_select_all_contacts");
                if (!mIsAllSelect) {
                    String[] selectApps = bundle
                            .getStringArray("choosed_select_apps");
                    if (selectApps != null && selectApps.length > 0) {
                        mSelectAppsName = new ArrayList<String>(
                                selectApps.length);
                        for (String name : selectApps) {
                            mSelectAppsName.add(name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds mSelectAppsName from checkedList by looking up each ticked position's file name;
     * with no ticks it only empties an existing list, so a never-created list stays null.
     */
    private void saveSelectedAppsResults() {
         if (mListAdapter != null) {
             List<Long> temp = mListAdapter.getItemList();
             if (temp != null && (temp == null || temp.size() != 0)) {
                 if (mSelectAppsName == null) {
                	 mSelectAppsName = new ArrayList<String>(temp.size());
                 } else {
                	 mSelectAppsName.clear();
                 }
                 int count = temp.size();
                 for (int i = 0; i < count; i++) {
                     AppSnippet item = (AppSnippet) mListAdapter.getItem(temp.get(i).intValue());
                	 if (item != null) {
                		 mSelectAppsName.add(item.getFileName());
                     }
                 }
             } else if (mSelectAppsName != null) {
            	 mSelectAppsName.clear();
             }
         }
    }

    /**
     * Walks every row in display order and collects the file names of ticked ones, so the returned
     * order follows the sorted list rather than the order in which rows were ticked.
     */
    private ArrayList<String> getSelectedFileNameList() {
        ArrayList<String> list = new ArrayList<String>();
        int count = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
        }
        for (int position = 0; position < count; position++) {
            if (mListAdapter != null && mListAdapter.hasSelectedItem((long) position)) {
                AppSnippet item = (AppSnippet) mListAdapter.getItem(position);
                if (item != null)
                list.add(item.getFileName());
            }
        }
        return list;
    }

    /**
     * Binds AppSnippet rows to the app_item layout and owns checkedList, the single record of
     * which row positions are ticked.
     */
    protected class AppRestoreAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private List<AppSnippet> mList;

        private int mLayoutId;
        public List<Long> checkedList;

        public AppRestoreAdapter(Context context, List<AppSnippet> list, int resource) {
            mInflater = LayoutInflater.from(context);
            mLayoutId = resource;
            checkedList = new ArrayList<Long>();
            mContext = context;
            mList = list;
        }

        /**
         * Adds ticks for a newly loaded list without clearing earlier ones. Example in select-all
         * mode: 4 of 4 rows ticked at pause gives mOldListCount 4 and 4 saved; if the reload
         * yields 6 rows, the counts differ but everything had been ticked, so all 6 are ticked
         * instead of only the old 4.
         */
        public void changeData(List<AppSnippet> list) {
            mList = list;
            if (!mIsAllSelect) {
                if (mSavedCheckedList == null) {
                    if (mSelectAppsName != null && mSelectAppsName.size() > 0) {
                        ArrayList<String> appList = new ArrayList<String>();
                        // Collects file names in the list's sorted order so a name's index equals
                        // its row position; for files a.apk and b.apk with preselected b.apk,
                        // position 1 is ticked.
                        for (AppSnippet item : mList) {
                            if (item != null) {
                                appList.add(item.getFileName());
                            }
                        }
                        for (String name : mSelectAppsName) {
                            if (appList != null
                                    && appList.contains(name)) {
                                checkedList.add((long) appList.indexOf(name));
                            }
                        }
                    }
                } else {
                    addCheckedFromSaved();
                }
            } else {
                if (mList != null && mList.size() > 0) {
                    if (mSavedCheckedList != null) {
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
         * Merges saved positions into checkedList, skipping nulls and positions already present;
         * returns early when either list is empty.
         */
        private void addCheckedFromSaved() {
            if (mList == null || mList.size() <= 0) {
                return;
            }
            long count = mList.size();
            if (mSavedCheckedList == null
                    || mSavedCheckedList.size() <= 0) {
                return;
            }
            for (Long i : mSavedCheckedList) {
                if (i != null && i <= count) {
                    if (!checkedList.contains(i)) {
                        checkedList.add(i);
                    }
                }
            }
        }

        /**
         * Ticks rows 0 to size-1, skipping positions already present so no row is counted twice in
         * getSelectedNumber.
         */
        private void setAllChecked() {
            if (mList == null || mList.size() <= 0) {
                return;
            }
            long count = mList.size();
            for (long i = 0; i < count; i++) {
                if (!checkedList.contains(i)) {
                    checkedList.add(i);
                }
            }
        }

        /**
         * Reuses a recycled row view when given one; the checkbox is set from checkedList every
         * time, so a reused view never keeps the previous row's tick.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mList == null) {
                return null;
            }

            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutId, parent, false);
            }

            AppSnippet item = mList.get(position);
            boolean ischecked = false;
            // The int position is cast to long so it boxes to Long and matches the stored values.
            if (!checkedList.isEmpty() && checkedList.contains((long) position)) {
                ischecked = true;
            }

            ImageView imgView = convertView.findViewById(R.id.item_image);
            TextView textView = convertView.findViewById(R.id.item_text);
            CheckBox checkbox = convertView.findViewById(R.id.item_checkbox);

            imgView.setBackgroundDrawable(item.getIcon());
            textView.setText(item.getName());
            checkbox.setChecked(ischecked);

            return convertView;
        }

        /**
         * Adds without a duplicate check; the click handler calls this only after hasSelectedItem
         * is false.
         */
        public void addSelected(Long listId) {
            checkedList.add(listId);
        }

        /**
         * The Long argument selects List.remove(Object), so this removes the matching value rather
         * than the element at that index.
         */
        public void removeSelected(Long listId) {
            checkedList.remove(listId);
        }

        public void clearstate() {
            checkedList.clear();
        }

        public boolean hasSelectedItem(Long listId) {
            return checkedList.contains(listId);
        }

        /**
         * Positions come from the list itself, so the row id is simply the position.
         */
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        public long getItemId(int position) {
            return mList == null ? 0 : position;
        }

        public List<Long> getItemList() {
            return checkedList;
        }

        public boolean isEmptyList() {
            return checkedList.isEmpty();
        }

        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        public int getSelectedNumber() {
            return checkedList == null ? 0 : checkedList.size();
        }

        /**
         * Same loop as setAllChecked, ticking every row without duplicating any already ticked.
         */
        public void setAllSelect() {
            if (mList == null || mList.size() <= 0) {
                return;
            }
            long count = mList.size();
            for (long i = 0; i < count; i++) {
                if (!checkedList.contains(i)) {
                    checkedList.add(i);
                }
            }
        }
    }

    /**
     * Scans the backup's App folder for APKs, turns each into an AppSnippet and sorts them by name
     * in the background, then hands the list to the adapter on the main thread. Cancellation is a
     * plain flag checked between files and before delivery.
     */
    private class InitDataTask extends AsyncTask<Void, Void, Long> {
        ArrayList<AppSnippet> mAppDataList;
        private boolean mIsCanceled = false;
        private boolean mIsRunning = false;

        /**
         * Only raises the flag; the background loop and onPostExecute check it and stop early.
         */
        public void setCancel() {
            mIsCanceled = true;
            MyLogger.logD(CLASS_TAG, "FilePreviewTask: set cancel");
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        /**
         * The list is applied inside a runnable posted to the handler, which swaps mData, lets
         * changeData reapply ticks, redraws, refreshes the buttons and hides the loading dialog.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (mIsCanceled) {
                return;
            }

            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A scan that returned early on cancel may leave a partial list, but
                        // delivery is already skipped by the flag above.
                        if (mAppDataList != null) {
                            mData = mAppDataList;
                            if (mListAdapter != null) {
                                mListAdapter.changeData(mAppDataList);
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                        updateFinishButtonState();
                        updateSelectCount();
                        updateSelectButtonState();
                        if (mLoadingDialog != null) {
                            mLoadingDialog.showLoading(false);
                        }
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mIsCanceled) {
                return;
            }
            // Shows the loading dialog through the handler before the scan begins.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
        }
        @Override
        protected Long doInBackground(Void... params) {
            // An APK that fails to parse is left out; the scan goes on with the next one.
            ArrayList<File> apkFileList = FileUtils.getAllApkFileInFolder(new File(mRestoreFilePath + File.separator + "App"));
        	mAppDataList = new ArrayList<AppSnippet>();

			if (apkFileList != null) {
				for (File file : apkFileList) {
					// Checked before each file so a cancel stops the scan within one parse.
					if (mIsCanceled) {
						return null;
					}
					try {
						AppSnippet item = FileUtils.getAppSnippet(PickRestoreAppActivity.this, file.getAbsolutePath());
						if(item != null)
							mAppDataList.add(item);
					} catch (XmlPullParserException e) {
					} catch (IOException e) {
					}
				}
			}
        	
            // sort data
            if (!mIsCanceled) {
                // Sorts by display name with String.compareTo, which is case-sensitive: "Zoo"
                // sorts before "apple". Row positions, and so the name-to-position mapping in
                // changeData, depend on this order.
                Collections.sort(mAppDataList, new Comparator<AppSnippet>() {
                    public int compare(AppSnippet object1,
                            AppSnippet object2) {
                        StringBuilder item1 = new StringBuilder(object1
                                .getName());
                        StringBuilder item2 = new StringBuilder(object2
                                .getName());

                        if ((null != item1) && (null != item2)) {
                            return item1.toString().compareTo(
                                    item2.toString());
                        }
                        return 0;
                    }
                });
            }

            return null;
        }
    }

    /**
     * True when at least as many positions are ticked as there are rows, e.g. 5 rows and 5 ticks;
     * an empty list counts as not all selected.
     */
    private boolean IsAllSelected() {
        int count = 0;
        int selected = 0;
        if (mListAdapter != null) {
            count = mListAdapter.getCount();
            if (count == 0) {
                return false;
            }
            selected = mListAdapter.getSelectedNumber();
        }
        if (count <= selected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the tick count on the OK button, e.g. the finish_select string followed by " (3)", and
     * keeps it enabled even at zero so the user can return with nothing chosen.
     */
    private void updateSelectCount() {
        if (mBtnOk != null) {
            int count = 0;
            if (mListAdapter != null) {
                count = mListAdapter.getSelectedNumber();
            }
            mBtnOk.setText(getResources().getString(R.string.finish_select) + " (" + count + ")");
            mBtnOk.setEnabled(true);
        }
    }

    /**
     * Disables the select-all button on an empty list; otherwise its label offers to cancel when
     * every row is ticked and to select all when not.
     */
    private void updateSelectButtonState() {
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
     * Keeps the OK button enabled in every case, so returning with no selection is allowed.
     */
    private void updateFinishButtonState() {
        if (mListAdapter != null) {
            mListAdapter.getCount();
        }
        if (mBtnOk != null) {
            mBtnOk.setEnabled(true);
        }
    }

    /**
     * The action bar's up arrow just finishes without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

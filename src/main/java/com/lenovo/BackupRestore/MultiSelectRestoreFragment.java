/*
 * Shows backup files found on storage as a checkable preference list and lets the user delete the
 * selected ones. onResume and SD-card mount events start a BackupFileScanner that reports back
 * through mHandler, and addScanResultsAsPreferences then rebuilds the list by category and keeps
 * only selections whose rows still exist. Row clicks and the select-all button edit the shared
 * mCheckedItemIds set, after which the delete button, its count label and the select-all label are
 * refreshed. The delete button collects the files of checked rows, asks for confirmation and hands
 * them to DeleteCheckItemTask, which removes them off the UI thread and then finishes the
 * activity.
 */
package com.lenovo.BackupRestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.BackupRestore.utils.BackupFilePreview;
import com.lenovo.BackupRestore.utils.BackupFileScanner;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MultiSelectRestoreFragment extends PreferenceFragment  {
    public static final int MSG_START = 1;
    public static final int MSG_FINISH = 2;
	protected ListView mListView;
	private final int START_ACTION_MODE_DELAY_TIME = 500;
    private final String STATE_DELETE_MODE = "deleteMode";
    private final String STATE_CHECKED_ITEMS = "checkedItems";
    protected List<Long> mSelectContacts = null;
    private CheckBox mSelectedCheckBox;
    private Button mBtnDelete;
    private Button mBtnSelectAll;
    private Activity mActivity;
    /**
     * True between onResume and onPause; scans only start, and SD-card events only act, while it
     * is set.
     */
    private boolean mIsActive = false;
    /**
     * Keys of the checked rows. Every button update reads this set, and confirmSyncCheckedPositons
     * swaps in a new set after each list rebuild.
     */
    private HashSet<String> mCheckedItemIds;
    private boolean mCheckChangedFromItem = false;
    private boolean mIsAllSelect = false;
    /**
     * Reused across delete clicks; it is cleared and refilled each time rather than reallocated.
     */
    private HashSet<File> mSavedDeleteFileList = null;
    /**
     * Created lazily by startScanFiles and kept across pause and resume; onDestroy detaches its
     * handler and drops it.
     */
    private BackupFileScanner mFileScanner;
    private SimpleLoadingDialog mLoadingDialog;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mLoadingDialog = new SimpleLoadingDialog(this.getActivity());
        mCheckedItemIds = new HashSet<String>();
        // The list is first loaded from XML; each scan result then replaces all of it through
        // removeAll.
        addPreferencesFromResource(R.xml.restore_tab_preference);	
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	/**
	 * Deletes the given files off the UI thread. The progress dialog is shown before and dismissed
	 * after, both posted through mHandler, and the activity is finished once deletion ends.
	 */
	private class DeleteCheckItemTask extends AsyncTask<HashSet<File>, String, Long> {
		private ProgressDialog mDeletingDialog = null;

		public DeleteCheckItemTask() {
			mDeletingDialog = new ProgressDialog(MultiSelectRestoreFragment.this.getActivity());
			// Not cancelable, so the user cannot return to the list while files are still being
			// removed.
			mDeletingDialog.setCancelable(false);
			mDeletingDialog.setMessage(MultiSelectRestoreFragment.this
					.getString(R.string.delete_please_wait));
			mDeletingDialog.setIndeterminate(true);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			Activity parentActivity = MultiSelectRestoreFragment.this.getActivity();
			if(parentActivity!=null){
				if(null != mHandler){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mDeletingDialog!=null){
								mDeletingDialog.dismiss();
							}
						}
					});
				}
				// Finishing is the only outcome of a delete; the list is not rescanned or updated
				// here.
				parentActivity.finish();
			}
		}

		@Override
		protected void onPreExecute() {
			Activity parentActivity = MultiSelectRestoreFragment.this.getActivity();
			if (parentActivity != null && mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDeletingDialog != null) {
							mDeletingDialog.show();
						}
					}
				});
			}
		}

		@Override
		protected Long doInBackground(HashSet<File>... params) {
			// Only the first set passed to execute is used, and each entry may be a file or a
			// folder. The task returns null because onPostExecute does not read its result.
			HashSet<File> deleteFiles = params[0];
			for (File file : deleteFiles) {
				FileUtils.deleteFileOrFolder(file);
			}
			return null;
		}
	}
	
    SDCardReceiver.OnSDCardStatusChangedListener mSDCardListener;
	private void registerSDCardListener() {
        // The callback's work is posted to mHandler. mIsActive is checked before posting and again
        // inside the runnable, because onPause may run between the two.
        mSDCardListener = new SDCardReceiver.OnSDCardStatusChangedListener() {
	            @Override
                public void onSDCardStatusChanged(final boolean mount) {
	                if (mIsActive) mHandler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                        	if(mIsActive){
	                        		if (mount) {
                                        // A newly mounted card triggers a fresh scan, whose
                                        // results arrive through mHandler and rebuild the list.
                                        startScanFiles();
                                    }
	                        		int strId = mount ? R.string.sdcard_swap_insert : R.string.sdcard_swap_remove;
                                    Activity parentActivity = MultiSelectRestoreFragment.this.getActivity();
                                    Toast.makeText(parentActivity, strId, Toast.LENGTH_SHORT).show();
	                        	}
	                            // On removal the list is cleared even when inactive, so rows for
	                            // files on the removed card cannot stay selectable; their checks
	                            // and the buttons are reset with it.
	                            if (!mount) {
	                                PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();
	                                ps.removeAll();
	                                confirmSyncCheckedPositons();
	                            }
	                        }
	                    });
	            }

                public void onSystemRoot(){

				}
	        };
	    // Registered on the shared SDCardReceiver instance; unRegisteSDCardListener, called from
	    // onDestroy, removes it.
	    SDCardReceiver.getInstance().registerOnSDCardChangedListener(mSDCardListener);
	}
	private void unRegisteSDCardListener(){
		if (mSDCardListener != null) {
	        SDCardReceiver.getInstance().unRegisterOnSDCardChangedListener(mSDCardListener);
	    }

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // init looks up views in the activity, so it runs here, after the activity has been
        // created, rather than in onCreate.
        mActivity = this.getActivity();
        init();
	}
	
	private void init(){
    	mListView = getListView();
        registerSDCardListener();
        mSelectedCheckBox  = mActivity.findViewById(R.id.checkAll);
        // The view with id btn_return serves as the delete button; updateSelectCount rewrites its
        // label to show the selection count.
        mBtnDelete = mActivity.findViewById(R.id.btn_return);
        mBtnDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                HashSet<String> checkedItems = mCheckedItemIds;
                // With nothing checked the activity is simply closed; otherwise the checked rows
                // are mapped to their files.
                if (checkedItems != null && checkedItems.size() == 0) {
                	MultiSelectRestoreFragment.this.getActivity().finish();
                }else{     	
                	PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();
                    int count = ps.getPreferenceCount();                  
                    if(mSavedDeleteFileList == null){
                    	mSavedDeleteFileList = new HashSet<File>();
                    }else
                    {
                    	mSavedDeleteFileList.clear();
                    }

                    // Only MultiCheckBoxPreference rows whose key is in the checked set contribute
                    // a file; category headers fail the instanceof test and are skipped.
                    for (int j = 0; j < count; j++) {
                        Preference p = ps.getPreference(j);
                        if (p != null && p instanceof MultiCheckBoxPreference) {
                        	MultiCheckBoxPreference p2 = (MultiCheckBoxPreference)p;
                        	String key = p2.getKey();
                            if(checkedItems.contains(key))
                            {
                            	mSavedDeleteFileList.add(p2.getAccociateFile());                  	
                            }

                        }
                    }
                    // The OK listener captures this same set object, so it deletes whatever the
                    // set holds when OK is pressed. Cancel or dismissing the dialog leaves the
                    // files untouched.
                    final HashSet<File> files = mSavedDeleteFileList; 
                    String strWarn = MultiSelectRestoreFragment.this.getString(R.string.delete_comfirm);
                    DialogInterface.OnClickListener btnOkListner = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDeleteItems(files);
                        }                       
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(MultiSelectRestoreFragment.this.getActivity()).
                            setIcon(FileUtils.getAlertDialogWarningIcon(MultiSelectRestoreFragment.this.getActivity())).
                            setTitle(R.string.warning).
                            setMessage(strWarn).
                            setPositiveButton(R.string.btn_ok, btnOkListner).
                            setNegativeButton(R.string.btn_cancel, null).setCancelable(true);
                    builder.create().show();
                }
			}  
        });
        mBtnSelectAll = mActivity.findViewById(R.id.btn_cancel);
        mBtnSelectAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    // Toggle: if fewer rows are checked than exist, everything is checked; if all are,
			    // the selection is cleared. For example, 3 rows with 2 checked become 3 checked,
			    // and 3 of 3 become 0. updatePreferenceItemChecked then makes the checkboxes match
			    // the set.
			    int newCount = getRestoreListCount();
				if(newCount != 0){
				    boolean isCurrentAllSelected = (getSelectCount() == newCount);
				    if(!isCurrentAllSelected){
			            setAllItemChecked(true);                 
	                }  
				    else if(mCheckedItemIds != null){
				        mCheckedItemIds.clear();
				    }        			    
				    updatePreferenceItemChecked();
				}			
				// The button states are refreshed even when the list is empty, so an empty list
				// leaves delete and select-all disabled.
				updateDeleteButton();
				updateSelectCount();
				updateSelectButtonState();
				
			}	
        });
        // Initial state: nothing is selected yet, so delete starts disabled with a count of 0, and
        // select-all reflects the current row count.
        mCheckChangedFromItem = false;
	    updateDeleteButton();
	    updateSelectCount();
	    updateSelectButtonState();
    }

    public void onPause() {
        super.onPause();
        // Stopping the scan here pairs with onResume starting a new one. Clearing mIsActive makes
        // later SD-card events and startScanFiles calls do nothing until resume.
        if (mFileScanner != null)
            mFileScanner.quitScan();
        mIsActive = false;
    }

    public void onResume() {
        super.onResume();
        mIsActive = true;
        // Without available storage no scan starts, and the list keeps whatever it last showed.
        boolean sdcardExist = SDCardUtils.isSdCardAvailable(getActivity());
        if (sdcardExist) {
            startScanFiles();
        }
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The scanner's handler is cleared so the scanner no longer holds this fragment's handler
        // once the fragment is destroyed.
        if (mFileScanner != null)
            mFileScanner.setHandler(null);
        mFileScanner = null;
        unRegisteSDCardListener();
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	private void startDeleteItems(HashSet<File> files) {  
        // An empty set only closes the activity. A non-empty set goes to DeleteCheckItemTask,
        // which also closes the activity when done.
        if(files != null && files.size() == 0){
        	MultiSelectRestoreFragment.this.getActivity().finish();
        }
        else{
            new DeleteCheckItemTask().execute(files);
        }
    } 
    private void startScanFiles() {
        // Does nothing while paused. The loading dialog is shown once here and hidden by mHandler
        // when results arrive.
        if (mIsActive) {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                mLoadingDialog.showLoading(true);
            // A kept scanner has its handler re-attached, since onDestroy may have cleared it.
            // startScan is skipped while a scan is running, so repeated calls during a scan do not
            // start a second one.
            if (mFileScanner == null)
                mFileScanner = new BackupFileScanner(this.getActivity(), mHandler);
            else
                mFileScanner.setHandler(mHandler);
            if (!mFileScanner.isScanning())
                mFileScanner.startScan();
        }
    }
	
    /**
     * Receives scanner results on the thread whose Looper it was created with; all other message
     * codes are ignored.
     */
    private Handler mHandler = new Handler()  {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0x0502: // scan results are ready
                    // Results that arrive after the fragment has left its activity are dropped,
                    // but the loading dialog is still hidden.
                    if(getActivity()!=null){
                    	addScanResultsAsPreferences(msg.obj);
                	}
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.showLoading(false);
                    }
                    break;
                default:
                    break;
                }
            }
        };
    
    /**
     * obj must be a HashMap of lists keyed by jsonData, zipData, personalData and appData; a null
     * obj throws at the first get. Each non-empty list adds a category header followed by one row
     * per file, in that fixed order. Missing or empty lists add nothing.
     */
    private void addScanResultsAsPreferences(final Object obj) {
        PreferenceScreen ps = getPreferenceScreen();
        ps.removeAll();
        HashMap<String, List<?>> list = (HashMap<String, List<?>>) obj;

        List<BackupFilePreview> jsonDatas = (List<BackupFilePreview>) list.get("jsonData");
        if (jsonDatas != null && !jsonDatas.isEmpty()) {
            addPreferenceCategory(ps, R.string.backup_json_data_history);//add category title
            for(BackupFilePreview jsonDataPreview:jsonDatas) {
                addMultiCheckBoxPreference(ps, jsonDataPreview, "json data");
            }
        }
        List<BackupFilePreview> zipDatas = (List<BackupFilePreview>) list.get("zipData");
        if (zipDatas != null && !zipDatas.isEmpty()) {
            // Zip entries reuse the json category title, so they appear under a second header with
            // the same text.
            addPreferenceCategory(ps, R.string.backup_json_data_history);//add category title
            for(BackupFilePreview jsonDataPreview:zipDatas) {
                addMultiCheckBoxPreference(ps, jsonDataPreview, "zip data");
            }
        }
        List<BackupFilePreview> contactDatas = (List<BackupFilePreview>) list.get("personalData");
        if (contactDatas != null && !contactDatas.isEmpty()) {
            addPreferenceCategory(ps, R.string.have_backup_personal_data_record);
            for (BackupFilePreview contactFile : contactDatas) {
                addMultiCheckBoxPreference(ps, contactFile, "personal data");
            }
        }
        List<BackupFilePreview> appDataFiles = (List<BackupFilePreview>) list.get("appData");
        if (appDataFiles != null && !appDataFiles.isEmpty()) {
            addPreferenceCategory(ps, R.string.have_backup_app_data_record);
            for (BackupFilePreview appDataPreview : appDataFiles) {
                addMultiCheckBoxPreference(ps, appDataPreview, "app");
            }
        }
        // The rows are new objects, so previous selections are reapplied to them, and selections
        // for files no longer listed are dropped.
        confirmSyncCheckedPositons();
    }
    private void addPreferenceCategory(PreferenceScreen ps, int title_id) {
        PreferenceCategory category = new PreferenceCategory(getActivity());	
        category.setTitle(title_id);      
        ps.addPreference(category);    
    }
    
    /**
     * items must be a BackupFilePreview whatever T is, since every branch casts to it. The type
     * string picks the title: app and personal data show the backup time via formatTimeString, zip
     * data shows the file name, and any other type shows the file name without its last extension.
     */
    private <T> void addMultiCheckBoxPreference(PreferenceScreen ps, T items, String type) {
        if (items == null || type == null) return;
        StringBuilder sb = null;
        boolean alway24Time = false;
        
        // The flag from AppFeatrue.IsQcom is passed unchanged to every getBackupTime call below.
        alway24Time = AppFeatrue.IsQcom(getActivity());
        
        MultiCheckBoxPreference prefer = new MultiCheckBoxPreference(getActivity());
        
        long fileLength = 0L;
        String filePath = null;
        File associateFile = null;
        if (type.equals("app")) {
            BackupFilePreview appDataPreview = (BackupFilePreview) items;
            prefer.setTitle(formatTimeString(appDataPreview.getBackupTime(alway24Time), false));
            fileLength = appDataPreview.getFileSize();
            associateFile = appDataPreview.getFile();
            filePath = appDataPreview.getFile().getAbsolutePath();
        } else if (type.equals("personal data")) {
            BackupFilePreview personalDataPreview = (BackupFilePreview) items;
            String text = personalDataPreview.getFileName();
            
            prefer.setTitle(formatTimeString(personalDataPreview.getBackupTime(alway24Time), false));
            fileLength = personalDataPreview.getFileSize();
            associateFile = personalDataPreview.getFile();
            filePath = personalDataPreview.getFile().getAbsolutePath();
        } else if(type.equals("zip data")){
            BackupFilePreview jsonDataPreview = (BackupFilePreview) items;
            String text = jsonDataPreview.getFileName();
            prefer.setTitle(text);
            fileLength = jsonDataPreview.getFileSize();
            associateFile = jsonDataPreview.getFile();
            filePath = jsonDataPreview.getFile().getAbsolutePath();
        } else{
            BackupFilePreview jsonDataPreview = (BackupFilePreview) items;
            String text = jsonDataPreview.getFileName();
            // Cuts at the last dot, so backup.2.json becomes backup.2. A name with no dot gives
            // index -1, and substring then throws.
            int index = text.lastIndexOf(".");
            text = text.substring(0,index);
            prefer.setTitle(text);
            fileLength = jsonDataPreview.getFileSize();
            associateFile = jsonDataPreview.getFile();
            filePath = jsonDataPreview.getFile().getAbsolutePath();
        }
        // The summary is the size label, a space and the display size, then the absolute path on
        // its own line when there is one.
        sb = new StringBuilder(getString(R.string.backup_data_size));
        sb.append(" ");
        sb.append(FileUtils.getDisplaySize(fileLength, getActivity()));
        if (filePath != null && !filePath.isEmpty()) {
            sb.append("\n");
            sb.append(filePath);
        }
        prefer.setSummary(sb.toString());
        prefer.showCheckbox(true);
        // Select-all and the sync code use this file's absolute path as the selection key, and
        // delete removes this file.
        prefer.setAccociateFile(associateFile);
        ps.addPreference(prefer);
    }
    /**
     * Applies the same checkbox visibility to every file row, skipping category headers.
     */
    private void showCheckBox(boolean bShow){
    	PreferenceScreen ps = getPreferenceScreen();
    	int count = ps.getPreferenceCount();
    	for (int j = 0; j < count; j++) {
            Preference p = ps.getPreference(j);
            if (p instanceof MultiCheckBoxPreference) {
            	MultiCheckBoxPreference p2 = (MultiCheckBoxPreference)p;
            	p2.showCheckbox(bShow);
	            }
    		}
    	}


    /**
     * Each click on a file row flips its check state. Returning true for every preference marks
     * the click as handled, including clicks on headers.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof MultiCheckBoxPreference) {
        	MultiCheckBoxPreference p = (MultiCheckBoxPreference)preference;
            setItemChecked(p, !p.isChecked());
            updateDeleteButton();
            updateSelectCount();            
            updateSelectButtonState();
        }
        return true;
    }
    
    public void setItemChecked(MultiCheckBoxPreference p, boolean checked) {
        // Nothing changes when the row already has the requested state. Otherwise the row's key is
        // added to or removed from the set, so the set and the checkbox stay in step before the
        // buttons are refreshed.
        if (p.isChecked() != checked) {
            p.setChecked(checked);
            String key = p.getKey();
            if (checked) {
                if (!mCheckedItemIds.contains(key)) {
                    mCheckedItemIds.add(key);
                }
            } else if (mCheckedItemIds.contains(key)) {
                mCheckedItemIds.remove(key);
            }
        }
        int count = (mCheckedItemIds != null) ? mCheckedItemIds.size() : 0;
        Log.d("back6","setItemChecked "+count +"  "+getRestoreListCount());
        updateDeleteButton();
        updateSelectCount();      
        updateSelectButtonState();
    }
    
    /**
     * Clears the set first; when checking, it then adds each row's absolute file path. After
     * setAllItemChecked(true), the set size equals getRestoreListCount unless two rows share a
     * path.
     */
    private void setAllItemChecked(boolean checked) {
    	PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();

        if (mCheckedItemIds != null)
           mCheckedItemIds.clear();
        int count = ps.getPreferenceCount();
        for (int j = 0; j < count; j++) {
            Preference p = ps.getPreference(j);
            if (p instanceof MultiCheckBoxPreference) {
            	MultiCheckBoxPreference p2 = (MultiCheckBoxPreference)p;
                p2.setChecked(checked);
                if (checked) {
                    String key = p2.getAccociateFile().getAbsolutePath();
                    if (!mCheckedItemIds.contains(key))
                        mCheckedItemIds.add(key);
                }
            }
        }
    }
    /**
     * Pushes the set to the UI: each row is checked exactly when its file path is in the set.
     */
    private void updatePreferenceItemChecked(){
    	PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();

        int count = ps.getPreferenceCount();

        for (int j = 0; j < count; j++) {
            Preference p = ps.getPreference(j);
            if (p instanceof MultiCheckBoxPreference) {
            	MultiCheckBoxPreference p2 = (MultiCheckBoxPreference)p;
            	String key = p2.getAccociateFile().getAbsolutePath();
            	if(mCheckedItemIds.contains(key)){
            	    p2.setChecked(true);
            	}
            	else{
                    p2.setChecked(false);
                }
            }
        }

    }
    private void updateDeleteButton(){
        if (mBtnDelete != null) {
  
            // Delete is enabled only when at least one key is selected.
            int count = (mCheckedItemIds != null) ? mCheckedItemIds.size() : 0;
            if (count > 0) {
                mBtnDelete.setEnabled(true);
            } else {
                mBtnDelete.setEnabled(false);
            }
        }
    }
    
    /**
     * Counts only file rows, not category headers, so a list with two headers and five files gives
     * 5. Returns 0 when there is no preference screen.
     */
    private int getRestoreListCount(){
    	int count = 0;
    	PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();
    	if(ps != null)
    	{
    	    int itemCount = ps.getPreferenceCount();
            for (int j = 0; j < itemCount; j++) {
                Preference p = ps.getPreference(j);
                if (p instanceof MultiCheckBoxPreference) {
                    count++;
                }
            }
    	}
        return count;
    }
    public void confirmSyncCheckedPositons() {

        // Keeps only keys whose rows still exist. For example, a selection of files A and B,
        // followed by a rescan listing A and C, becomes just A. Matching rows are checked; other
        // rows are left as created.
        HashSet<String> newListIds = new HashSet<String>();
        PreferenceScreen ps = MultiSelectRestoreFragment.this.getPreferenceScreen();
        int count = ps.getPreferenceCount();

        for (int j = 0; j < count; j++) {
            Preference p = ps.getPreference(j);
            if (p instanceof MultiCheckBoxPreference) {
            	MultiCheckBoxPreference p2 = (MultiCheckBoxPreference)p;
            	String key = p2.getAccociateFile().getAbsolutePath();
            	if (mCheckedItemIds.contains(key)) {  
            	    newListIds.add(key);
                    p2.setChecked(true);
                }
            }
        }
        // The old set is emptied before being replaced, so any holder of the old reference also
        // sees it empty.
        mCheckedItemIds.clear();
        mCheckedItemIds = newListIds;
        int newCount = (mCheckedItemIds != null) ? mCheckedItemIds.size() : 0;
        updateDeleteButton();
        updateSelectCount(); 
        updateSelectButtonState();
    }
    private void updateSelectCount(){
        int count = (mCheckedItemIds != null) ? mCheckedItemIds.size() : 0;
        // The label is the delete text followed by the count in parentheses; for example, 2
        // selected gives the text then (2). Unlike updateDeleteButton, this needs mBtnDelete to
        // have been set by init.
        mBtnDelete.setText(this.getResources().getString(R.string.menu_delete) + " ("+ count + ")" );
    }
    /**
     * Builds the row title: an app-data prefix when appData is set, then the since label, then a
     * space and timeStr if it is non-empty. A null or empty timeStr leaves just the labels.
     */
    private String formatTimeString(String timeStr, boolean appData) {
        String formattedTimeStr = null;
        StringBuilder sb = new StringBuilder();
        if (appData) {
            sb.append(getString(R.string.backup_app_data_preference_title));
            sb.append(" ");
        }
        sb.append(getString(R.string.backup_since));
        if (timeStr == null || (timeStr != null && timeStr.isEmpty())) {
            formattedTimeStr = sb.toString();
        } else if (timeStr != null && !timeStr.isEmpty()){
            sb.append(" ");
            sb.append(timeStr);
            formattedTimeStr = sb.toString();
        }
        return formattedTimeStr;
    }
    private int getSelectCount(){
    	int count = 0;
    	count = (mCheckedItemIds != null) ? mCheckedItemIds.size() : 0;
    	return count;
    }
    /**
     * With bForText true, the result says whether every row is selected; with false it is the
     * opposite, true when some row is unselected. For example, with 4 rows and 3 selected it
     * returns true for false and false for true. An empty list counts as all selected.
     */
    private boolean isAllChecked(boolean bForText){
    	boolean  bAllChecked = false;
    	if(bForText){
    		if(getRestoreListCount() == getSelectCount()){
        		bAllChecked = true;
        	}
    	}else{
    		
    		if(getRestoreListCount() == getSelectCount()){
        		bAllChecked = false;
    		}
    		else{
        		bAllChecked = true;
        	}
    	}
    	return bAllChecked;
    }
    
    protected void updateSelectButtonState() {
        // With no rows the button is disabled and shows the select-all text.
        if (getRestoreListCount() == 0) {
            if (mBtnSelectAll != null) {
                mBtnSelectAll.setEnabled(false);
                mBtnSelectAll.setText(R.string.select_all);
            }
        	
        } else {
            if (mBtnSelectAll != null) {
                mBtnSelectAll.setEnabled(true);
                // isAllChecked(false) is true while some row is unchecked, so the button offers
                // select all then, and cancel select all once every row is checked.
                if(isAllChecked(false)){
                	mBtnSelectAll.setText(R.string.select_all);
                }else{
                	mBtnSelectAll.setText(R.string.cancel_select_all);
                }
            }
        }
    }

}

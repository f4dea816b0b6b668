/*
 * Lets the user choose which contacts from a backup file to restore, then hands the choice back to
 * the calling screen. onCreate reads the intent extras. A background task then loads the contacts
 * through ContactRestoreComposer and signals the main-thread handler, which builds the list
 * adapter and refreshes the buttons. Selections are kept as 0-based row positions, stored as
 * Longs, in the adapter's checked list. Row clicks and the select-all button edit that list, and
 * the finish button copies it into the result extras, while onPause keeps a snapshot so a later
 * adapter can start from it.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lenovo.BackupRestore.modules.ContactRestoreComposer;
import com.lenovo.BackupRestore.utils.RestoreContact;
import com.lenovo.BackupRestore.utils.RestoreContactPhoneNumber;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PickRestoreContactActivity extends ListActivity {
	private static final String PHONE_NUM = "phone_num";
	private static final String DISPLAY_NAME = "display_name";
	private static final int READ_CONTACT_FINISH = 501;
	private static final int RESTORE_IMEDIATELY_ID = 1;
	/**
	 * Positions chosen before this screen opened, taken from "choosed_select_contacts". It stays
	 * null when the intent asks for all contacts or gives none, and it is overwritten with the
	 * current checks when finishing.
	 */
	protected List<Long> mSelectContacts = null;
	protected ListView mListView;
	protected ContactAdapter mListAdapter = null;
	/**
	 * Written by the background task and read by the handler after READ_CONTACT_FINISH.
	 */
	private List<RestoreContact> mContacts;
	private String mRestoreFilePath;
	private ReadContactsTask mReadContactsTask;
	private SimpleLoadingDialog mLoadingDialog;
	private CheckBox mSelectedCheckBox;
	private boolean mReadContactFinish = false;
	private boolean mCheckChangedFromItem = false;
	private Button mBtnOk;
	private Button mBtnSelectAll;
	private boolean mIsAllSelect = false;
	public static final int MSG_START = 1;
	public static final int MSG_FINISH = 2;
	/**
	 * Snapshot taken in onPause together with mOldListCount, the row count at that time; the
	 * adapter constructor compares both with the new data to decide which rows start checked.
	 */
	private ArrayList<Long> mSavedCheckedList = null;
	private int mOldListCount = 0;
	
	public interface CursorToStringConverter {
        CharSequence convertToString(Cursor cursor);
    }
	
    /**
     * Binds each row map's display name and phone text into the row, and sets the row's check box
     * from checkedList, which holds the checked row positions; the activity reads and edits that
     * list through the public methods below.
     */
    protected class ContactAdapter extends SimpleAdapter {
    	private List<Map<String, String>> mData;
    	protected String[] mFrom;
        protected int[] mTo;
        private ViewBinder mViewBinder;
        private LayoutInflater mFactory;
        int layout;
        private List<Long> checkedList;
        private Context mContext;

		public ContactAdapter(Context context,
				List<? extends Map<String, ?>> data, int layout, String[] from,
				int[] to, boolean isAllSelect) {
			// data display_name ,phone_num 
			super(context, data, layout, from, to);
			mData = (List<Map<String, String>>) data;
			mTo = to;
	        this.mFrom = from;
			mFactory = LayoutInflater.from(context);
			this.layout = layout;
			checkedList = new ArrayList<Long>();
			mContext = context;
			//initinal status set
			if (!isAllSelect) {
				if (mSavedCheckedList == null) {
					if (PickRestoreContactActivity.this.mSelectContacts == null
							|| PickRestoreContactActivity.this.mSelectContacts
									.size() == 0) {
					} else {
						for (Long i : PickRestoreContactActivity.this.mSelectContacts) {
							checkedList.add(i);
						}
					}
				} else {
					addCheckedFromSaved();
				}
			} else {
				if (data == null || data.size() <= 0) {
				} else {
					if (mSavedCheckedList != null) {
						// Same row count as at the last pause, so the saved checks apply as they
						// are.
						if (mOldListCount == data.size()) {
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
		 * Copies snapshot positions into checkedList, skipping nulls, duplicates and any value
		 * greater than the row count.
		 */
		private void addCheckedFromSaved() {
			if (mData == null || mData.size() <= 0) {
			} else {
				long size = mData.size();
				if (mSavedCheckedList != null && mSavedCheckedList.size() > 0) {
					for (Long i : mSavedCheckedList) {
						if (i == null || (i > size) || checkedList.contains(i)) {
							continue;
						}
						checkedList.add(i);
					}
				}
			}
		}

		/**
		 * Marks positions 0 to size-1, e.g. 4 rows give 0, 1, 2, 3. It does not check for
		 * duplicates, so it relies on checkedList being empty, as it is in the constructor.
		 */
		private void setAllChecked() {
			if (mData == null || mData.size() <= 0) {
			} else {
				long size = mData.size();
				for (long i = 0; i < size; i++) {
					checkedList.add(i);
				}
			}
		}
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, layout);
        }
        
        /**
         * Reuses the recycled row view when the list provides one, otherwise inflates the item
         * layout, then fills it.
         */
        private View createViewFromResource(int position, View convertView,
                ViewGroup parent, int resource) {
            View view;
            if (convertView == null) {
                view = mFactory.inflate(resource, parent, false);
            } else {
                view = convertView;
            }
            bindView(position, view);
            return view;
        }
        
        /**
         * An out-of-range position or missing data leaves the row view as it was.
         */
        private void bindView(int position, View view) {
        	Map<String, String> dataSet = null;
        	try{
        		if (mData != null){
        			dataSet = mData.get(position);
        		} 
        	} catch (IndexOutOfBoundsException e) {
        		dataSet = null;
        	}
        	if (dataSet == null) {
        		Log.d("back1", "(dataSet == null)  ");
        		return;
        	}
        	ViewBinder binder = mViewBinder;
        	String[] from = mFrom;
            int[] to = mTo;
            int count = mTo.length;
            boolean isCheckedItem = false;
            // Positions are compared as long, matching the Long values stored by the click handler
            // and the setters.
            if (!(checkedList.isEmpty())
    				&& checkedList.contains((long) position)) {
    			isCheckedItem = true;
    		}
            CheckBox c = view.findViewById(R.id.check);
            if (c != null) {
            	c.setChecked(isCheckedItem);
            }
            
            // Each view id in mTo shows the map value under the key at the same index in mFrom; a
            // null value shows as an empty string.
            for (int i = 0; i < count; i++) {
                final View v = view.findViewById(to[i]);

                if (v != null) {
                    final Object data = dataSet.get(from[i]);
                    String text = data == null ? "" : data.toString();
                    if (text == null) {
                        text = "";
                    }
                    boolean bound = false;

                    if (binder != null) {
                        bound = binder.setViewValue(v, data, text);
                    }
                    // With no binder, or a binder that declines, the view is treated as a
                    // TextView.
                    if (!bound) {
                    	((TextView) v).setText(text);
                    }
                }
            }
		}
        
        /**
         * No duplicate check is made here; the click handler checks with hasSelectedItem first.
         */
        public void addSelected(Long listId) {
			checkedList.add(listId);
		}

		/**
		 * Removes by value, because the argument is a Long object and not an index.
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
		 * Returns the live list, so callers that keep it see later changes; onPause and
		 * saveSelectedContactsResults copy its contents.
		 */
		public List<Long> getItemList() {
			return checkedList;
		}

		public boolean isEmptyList() {
			return checkedList.isEmpty();
		}

		public int getSelectedNumber() {
			return checkedList == null ? 0 : checkedList.size();
		}
		
		/**
		 * Adds only positions not already checked, so existing checks are kept and no duplicates
		 * arise.
		 */
		public void setAllSelect() {
			if (mData == null || mData.size() <= 0) {
			} else {
				long size = mData.size();
				for (long i = 0; i < size; i++) {
					if (!checkedList.contains(i)) {
						checkedList.add(i);
					}
				}
			}
		}
	}

	/**
	 * Runs on the thread that created the activity. If loading gave no list, nothing changes and
	 * the loading dialog stays up.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READ_CONTACT_FINISH:
				if (mContacts != null) {
					putContacts2List(mContacts);
					updateFinishButtonState();
					updateSelectCount();
					updateSelectButtonState();
					mReadContactFinish = true;
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						mLoadingDialog.showLoading(false);
					}
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * Loads contacts off the main thread. The cancel flag is checked only before loading starts,
	 * so a load already in progress still completes and posts its message.
	 */
	private class ReadContactsTask extends AsyncTask<Void, Void, Long> {
		private boolean mIsCanceled = false;
		
		public void setCancel() {
			mIsCanceled = true;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
							mLoadingDialog.showLoading(false);
						}
					}
				});
			}
		}
		
		@Override
		protected void onPreExecute() {
			if (!mIsCanceled) {
				if (mHandler != null) {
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
		}
		
		@Override
		protected Long doInBackground(Void... params) {
			if (!mIsCanceled) {
				readContacts();
				mHandler.sendMessage(mHandler
						.obtainMessage(READ_CONTACT_FINISH));		
			}
			return null;
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_restore_contacts);
        ActionBar actionBar = getActionBar();
    	if (actionBar != null) {
    		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    	}
    	mLoadingDialog = new SimpleLoadingDialog(this);
    	init();
    	mReadContactsTask = new ReadContactsTask();
    	// The task depends on init having set mRestoreFilePath from the intent.
    	mReadContactsTask.execute();
    }
    
    private void init(){
    	mListView = getListView();
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The row position serves as the id, so a click toggles that position in the
				// checked list; the buttons are refreshed and the list is redrawn to show the new
				// check state.
				if (null != mListAdapter) {
					long id = position;
					if (!mListAdapter.hasSelectedItem(id)) {
						mListAdapter.addSelected(id);
					} else if (mListAdapter.hasSelectedItem(id)) {
						mListAdapter.removeSelected(id);
					}
					updateFinishButtonState();
					updateSelectCount();
					updateSelectButtonState();
					mListAdapter.notifyDataSetChanged();
				}
			}
    	});
    	
    	mBtnSelectAll = findViewById(R.id.btn_cancel);
    	// Toggles between checking every row and clearing all checks, depending on IsAllSelected;
    	// with no rows only the button states are refreshed.
    	mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = 0;
				if (mListAdapter != null) {
					count = mListAdapter.getCount();
				}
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
	    			if(mListAdapter != null){
	    				mListAdapter.notifyDataSetChanged();
	    			}
				}
    			updateFinishButtonState();
    			updateSelectCount();
    			updateSelectButtonState();
			}
		});
    	
    	mSelectedCheckBox = findViewById(R.id.checkAll);
    	
    	// Fills mRestoreFilePath, mIsAllSelect and mSelectContacts from the intent before the list
    	// exists; the adapter constructor later uses them.
    	setCheckedListResult();
    	
    	
    	mBtnOk = findViewById(R.id.btn_return);
    	mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the adapter's checks into mSelectContacts first; if the list never
				// loaded, the intent's positions are returned as they were.
				saveSelectedContactsResults();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// select_contact_none stays true only when no position is chosen.
				boolean isSelect_contact_none = true;
				if(mSelectContacts == null || mSelectContacts.size() == 0){
				}else{
					// select_all_data is true only when the number of chosen positions equals the
					// row count, e.g. true for 5 of 5 and false for 3 of 5. The position array is
					// built the same way in both branches.
					if (mListAdapter != null && mSelectContacts.size() == mListAdapter.getCount()) {
						isSelect_contact_none = false;
						int i = 0;
						long[] array = new long[mSelectContacts.size()];
						Iterator<Long> iter = mSelectContacts.iterator();
						while (iter.hasNext()) {
							array[i] = iter.next();
							i++;
						}
						bundle.putLongArray("select_contacts", array);
						bundle.putBoolean("select_all_data", true);
					} else {
						isSelect_contact_none = false;
						int i = 0;
						long[] array = new long[mSelectContacts.size()];
						Iterator<Long> iter = mSelectContacts.iterator();
						while (iter.hasNext()) {
							array[i] = iter.next();
							i++;
						}
						bundle.putLongArray("select_contacts", array);
						bundle.putBoolean("select_all_data", false);
					}
				}
				bundle.putBoolean("select_contact_none", isSelect_contact_none);
				intent.putExtras(bundle);
				// Uses the request constant from PickBackupContactActivity as the result code.
				setResult(PickBackupContactActivity.REQUEST_GET_CONTACT_IN, intent);
				finish();
			}
		});
    	setCheckedListResult();
    	mCheckChangedFromItem = false;
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// Keeps the current checks and row count once the list is shown, so an adapter built again
		// restores them rather than the intent defaults. Before the read finishes there is
		// nothing to keep, and the intent defaults still apply.
		if (mSavedCheckedList == null && mListAdapter != null) {
			mSavedCheckedList = new ArrayList<Long>();
		}
		if (mSavedCheckedList != null) {
			mSavedCheckedList.clear();
			if (mListAdapter != null) {
				mOldListCount = mListAdapter.getCount();
				List<Long> tmp = mListAdapter.getItemList();
				if (tmp != null) {
					mSavedCheckedList.addAll(tmp);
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
        // Clears the checks and flags the task, so a task that has not yet started skips loading.
        if (mListAdapter != null) {
        	mListAdapter.clearstate();
        }
        if (mReadContactsTask != null) {
        	mReadContactsTask.setCancel();
        }
        mReadContactsTask = null;
    }

	/**
	 * Returns early when the intent carries no extras, leaving the defaults: a null path, not
	 * select-all, and no preselected positions.
	 */
	private void setCheckedListResult(){
		Intent intent = getIntent();
		if(intent == null || intent.getExtras() == null){
			return;
		}
		Bundle bundle	 = intent.getExtras();
        if(bundle != null){
		    mRestoreFilePath	 = bundle.getString("backupFileName");
		    mIsAllSelect = bundle.getBoolean("is_select_all_contacts");
		    if(!mIsAllSelect){
            	long[] select_contacts = bundle.getLongArray("choosed_select_contacts");
            	if(select_contacts != null && select_contacts.length > 0) {
            		int length = select_contacts.length;
            		mSelectContacts = new ArrayList<Long>(length);
            		for(int i = 0; i < length; i++) {
            			mSelectContacts.add(select_contacts[i]);
            		}
            	}
            }
		}
	}
	
	/**
	 * Replaces mSelectContacts with a copy of the adapter's checks, or empties it when none are
	 * checked; with no adapter it leaves mSelectContacts alone.
	 */
	private void saveSelectedContactsResults() {
		if (mListAdapter != null) {
			List<Long> tmp = mListAdapter.getItemList();
			if (tmp == null || (tmp != null && tmp.size() == 0)) {
				if (mSelectContacts != null) {
					mSelectContacts.clear();
				}
			} else {
				if (mSelectContacts == null) {
					mSelectContacts = new ArrayList<Long>(tmp.size());
				} else {
					mSelectContacts.clear();
				}
				Iterator<Long> itr = tmp.iterator();
				while (itr.hasNext()) {
					mSelectContacts.add(itr.next());
				}
			}
		}
	}
	
	private void readContacts(){
		ContactRestoreComposer composer = new ContactRestoreComposer(PickRestoreContactActivity.this);
	    composer.setParentFolderPath(mRestoreFilePath);
	    mContacts = composer.getContactRestoreData(mRestoreFilePath);
	}
	
	private void putContacts2List(List<RestoreContact> contacts){
		if (mContacts != null) {
			List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
			fillData(contacts, listData);
			mListAdapter = new ContactAdapter(this,
					listData, R.layout.view_contacts_item, new String[] {
							DISPLAY_NAME, PHONE_NUM }, new int[] { R.id.displayName,
							R.id.phone_number },
							mIsAllSelect);
			 if (getListView() != null) {
				 getListView().setAdapter(mListAdapter);
			 }
		}
	}
	
	/**
	 * Joins the non-null numbers, each followed by a space, e.g. two numbers give "111 222 ",
	 * while an empty list gives an empty string.
	 */
	private String getPhoneDisplay(ArrayList<RestoreContactPhoneNumber> phones) {
		StringBuilder number = new StringBuilder();
		for (RestoreContactPhoneNumber phone : phones) {
			if (phone != null) {
				Log.d("back3", "phone num " + phone.number);
				number.append(phone.number);
				number.append(" ");
			}
		}
		return number.toString();
	}
	
	/**
	 * Returns false when the adapter is empty, and true once the checked count reaches the row
	 * count. With no adapter both counts are 0 and it returns true, so callers check the row count
	 * first.
	 */
	private boolean IsAllSelected() {
		int count = 0;
		int selected_count = 0;
		if (mListAdapter != null) {
			count = mListAdapter.getCount();
			if (count == 0)
				return false;
			selected_count = mListAdapter.getSelectedNumber();
		}
		if (count > selected_count) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Row order follows contact order, with null contacts skipped. A missing or empty name shows
	 * the no_contact_name string instead.
	 */
	private void fillData(List<RestoreContact> contacts, List<Map<String, String>> listData){
        if (contacts == null || listData == null) {
        	return;
        }
		for (RestoreContact contact : contacts) {
				if (contact == null)
					continue;
				Map<String, String> map = new HashMap<String, String>();
				String displayname = contact.displayName.displayName;
				if (displayname == null
						|| (true == displayname.isEmpty())) {
					displayname = getString(R.string.no_contact_name);
				}
				map.put(DISPLAY_NAME, displayname);
				map.put(PHONE_NUM, getPhoneDisplay(contact.phone));

				listData.add(map);
		}	
	}
	
	private void updateSelectCount() {
		if (mBtnOk != null) {
			int selected_count = 0;
			if (mListAdapter != null) {
				selected_count = mListAdapter.getSelectedNumber();
			}
			// The label shows the count, e.g. 3 checks give the finish text followed by " (3)";
			// the button stays enabled even with no checks.
			mBtnOk.setText(getResources().getString(R.string.finish_select)+ " (" + selected_count + ")");
			mBtnOk.setEnabled(true);
		}
	}
	
	/**
	 * Disables the toggle when there are no rows; otherwise its text offers either to select all
	 * or to clear, depending on whether every row is checked.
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
	
	private void updateFinishButtonState() {
		int selectCount = 0;
		if (mListAdapter != null) {
			selectCount = mListAdapter.getCount();
		}
		if (mBtnOk != null)
			mBtnOk.setEnabled(true);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = false;
	    
	    switch (item.getItemId()) {
	    	// The home arrow closes the screen without setting a result, so the caller gets the
	    	// platform default result.
	    	case android.R.id.home:
	    		finish();
	    		consumed = true;
	    		break;
	    	default:
	    		consumed = super.onOptionsItemSelected(item);
	    }
	    
	    return consumed;
	}
}

/*
 * An activity that lists SMS and MMS messages from the inbox and the sent box as a checkable list
 * and returns the ticked message ids to the activity that started it. onCreate reads the caller's
 * earlier picks and flags from the intent, wires the row, select-all and OK listeners, and starts
 * a query chain. ThreadListQueryHandler stores the inbox cursor, starts the sent-box query, and
 * once that result arrives builds a new FolderViewListAdapter from both cursors. The isQuerying
 * and needQuery flags keep one chain running at a time while remembering one refresh request made
 * meanwhile. On OK, the adapter's key map is split into four id lists that go back in a result
 * bundle.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderViewList extends ListActivity {
	private static final String TAG = "FolderViewList";
	private static final boolean DEBUG = false;
	private static final boolean LOCAL_LOGV = false;		

	private static final String SELECT_TYPE = "Select_type";	
	
	private static final String CONV_TAG = "Mms/FolderViewList"; 
	private static final String FOR_MULTIDELETE = "ForMultiDelete";
	private static final String FOR_FOLDERMODE_MULTIDELETE = "ForFolderMultiDelete";

	public static final int FOLDERVIEW_DELETE_TOKEN = 1001;
	public static final int FOLDERVIEW_HAVE_LOCKED_MESSAGES_TOKEN = 1002;
	
	private static final int FOLDERVIEW_DELETE_OBSOLETE_THREADS_TOKEN = 1003;

	/**
	 * Only the inbox and sent tokens are handled in onQueryComplete; the inbox result is what
	 * starts the sent-box query.
	 */
	public static final int INBOXFOLDER_LIST_QUERY_TOKEN = 1111;	
	public static final int SENTFOLDER_LIST_QUERY_TOKEN = 1131;
	public static final int DRAFTFOLDER_LIST_QUERY_TOKEN = 1009;
	public static final int OUTBOXFOLDER_LIST_QUERY_TOKEN = 1121;	
    public static final int FAVORITEFOLDER_LIST_QUERY_TOKEN = 1132;

	public static final int REQUEST_CODE_DELETE_RESULT = 180;
	
	public static final int MENU_CHANGEVIEW = 1;
	public static final int MENU_DELETE = 0;
	public static final int MENU_MULTIDELETE = 0;
	public static final int MENU_VIEW = 1;
	public static final int MENU_VIEW_CONTACT = 2;
	public static final int MENU_ADD_TO_CONTACTS = 3;
	public static final int MENU_SIM_SMS = 4;
    public static final int MENU_FORWORD = 5;
    public static final int MENU_REPLY = 6;
	public static final int MENU_CALL = 7;
	public static final int MENU_EDIT_BEFORCALL = 8;	
    public static final int MENU_VIDEO_CALL = 9;
    public static final int MENU_IP_CALL = 10;
    public static final int MENU_LOCKED = 11;    
    public static final int MENU_UNLOCKED = 12;
    public static final int MENU_SAVE_SMS_TO_SIM = 13;
    public static final int MENU_ADD_BLACKLIST = 14;
	
	public static final int OPTION_INBOX = 0;
	public static final int OPTION_OUTBOX = 1;
	public static final int OPTION_DRAFTBOX = 2;
	public static final int OPTION_SENTBOX = 3;
    public static final int OPTION_FAVORITE = 6;

    public static final String FOLDERVIEW_KEY = "floderview_key";

	private static final int SIM_SELECT_FOR_SAVE_MSG_TO_SIM = 2;
	private static final int MSG_QUIT_SAVE_MESSAGE_THREAD = 100;
	private static final int MSG_SAVE_MESSAGE_TO_SIM = 102;
	private static final int MSG_SAVE_MESSAGE_TO_SIM_AFTER_SELECT_SIM = 104;
	private static final int MSG_SAVE_MESSAGE_TO_SIM_SUCCEED = 106;
	private static final int MSG_SAVE_MESSAGE_TO_SIM_FAILED_GENERIC = 108;
	private static final int MSG_SAVE_MESSAGE_TO_SIM_FAILED_SIM_FULL = 110;
	
	private static final String VIEW_ITEM_KEY_BOXNAME = "spinner_line_2";
	private AlertDialog mSIMSelectDialog;
	private int mSimCount = 0;
	/**
	 * Replaced after every completed inbox-plus-sent query pair and null until the first pair
	 * arrives, so each use checks it for null first.
	 */
	private FolderViewListAdapter mListAdapter = null;
	
	private int mType;	
	private ContactList mRecipients;
	private Contact mContact = null;
	private int mSelectedSimId; 
	private Context context = null;
	public static int mgViewID;
	public static final Uri SMS_URI = Uri.parse("content://sms/");
	public static final Uri MMS_URI = Uri.parse("content://mms/");
	public static final Uri WAPPUSH_URI = Uri.parse("content://wappush/");
	public static final Uri CB_URI = Uri.parse("content://cb/messages/");
	private static int mDeleteCounter = 0;

	private boolean mDisableSearchFlag = false;
	/**
	 * isQuerying is true from startAsyncQuery until the sent-box result is handled; needQuery
	 * records a refresh asked for in that window, so several requests collapse into one follow-up
	 * chain.
	 */
	private boolean isQuerying = false;
	private boolean needQuery = false;
	
	private boolean mIsNeedRestoreAdapterState = false;
	
	private TextView mCountTextView;
	private CheckBox mCheckBox;
	private long[] mListSelectedItem;
	private CheckBox mSelectedCheckBox;
	private SimpleAdapter mAdapter;

	private ThreadListQueryHandler mQueryHandler;
	private boolean isInActivity = false;
	
	private Button mBtnSelectAll;
	private Button mBtnOk;
	private boolean mCheckChangedFromItem = false;
	protected ListView mListView;

    /**
     * Ids from the caller's intent on entry, and rebuilt from the adapter's key map when OK is
     * pressed; a list stays null when the caller passed no ids for that box, and sent-box ids here
     * are plain ids with the adapter base already removed.
     */
    protected List<Long> mSelectSmsInboxMsgs = null;
    protected List<Long> mSelectSmsSentboxMsgs = null;
    protected List<Long> mSelectMmsInboxMsgs = null;
    protected List<Long> mSelectMmsSentboxMsgs = null;
    
    private SimpleLoadingDialog mLoadingDialog;
 
    /**
     * Most recent cursors from each query; they stay open while the adapter shows them, are handed
     * to setAllSelect for select-all, and are closed when replaced or in onDestroy.
     */
    private Cursor mLastQueryInboxCur = null;
    private Cursor mLastQuerySentboxCur = null;
    
    /**
     * Read from the intent by setCheckedListResult; when mIsAllSelect is true, no per-box id
     * arrays are read from the intent.
     */
    public boolean mIsAllSelect = false;
    public boolean mIsSelectSingle = false;
    public int mSelectSingleType = 0;
    
    /**
     * Stays null until the first onPause after an adapter exists; each new adapter receives it
     * together with mOldListCount.
     */
    private Map<Long, Boolean> mSavedCheckedList = null;
    private int mOldListCount = 0;
	
	/**
	 * Refreshes the list when the adapter reports changed content, but only while the activity is
	 * started, because onStop removes this listener and clears isInActivity.
	 */
	private final FolderViewListAdapter.OnContentChangedListener mContentChangedListener = new FolderViewListAdapter.OnContentChangedListener() {
    public void onContentChanged(FolderViewListAdapter adapter) {
                if (isInActivity) {
                    if(!isQuerying) {
                    	startAsyncQuery();
                    	needQuery = false;
                    }
                    else {
                        needQuery = true;
                    }
                }
            }
        };
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.folderview_list_screen);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
		
		Contact.init(this);
		// The handler must exist before startAsyncQuery at the end of onCreate, which passes it to
		// the inbox query.
		mQueryHandler = new ThreadListQueryHandler(getContentResolver());
		mLoadingDialog = new SimpleLoadingDialog(this);
		mCheckChangedFromItem = false;
		mListView = getListView();
		mCheckBox = findViewById(R.id.checkAll);

		// Tapping a row toggles the selection of that row's key in the adapter, then refreshes the
		// buttons and redraws the list.
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				if (mListAdapter != null) {
					Cursor cursor = (Cursor)mListAdapter.getItem(position);
					// The adapter item is used as a Cursor; a null or empty one means there is no
					// message row to toggle.
					if (cursor == null || (cursor != null && cursor.getCount() == 0)) {
						return ;
					}
					
					// Item type is 1 unless single-type mode is on with a nonzero type, in which
					// case it is 2; for example mIsSelectSingle true with mSelectSingleType 3
					// gives 2.
					int listItemType = 1;					
	                if(mIsSelectSingle) {
	                	if(mSelectSingleType == 0) {
	                		listItemType = 1;
	                	} else {
	                		listItemType = 2;
	                	}
	                }
					// Column 0 of the row cursor is read as the message id.
					int smsId = cursor.getInt(0);
					// Rows before mInboxCount come from the inbox cursor; with mInboxCount 3,
					// positions 0 to 2 count as inbox and position 3 as sent box.
					long itemId = mListAdapter.getKey(listItemType,	smsId, (position < mListAdapter.mInboxCount ? true : false));
					
					if (!mListAdapter.isContainItemId(itemId)) {
						mListAdapter.setSelectedState(itemId);
					} else if (mListAdapter.isContainItemId(itemId)) {
						mListAdapter.removeSelectedState(itemId);
					}
					
					// The three updates run after the toggle so the count and labels match the new
					// selection, and notifyDataSetChanged then redraws the row ticks.
					updateFinishButtonState();
					updateSelectCount();
					updateSelectButtonState();
					
					mListAdapter.notifyDataSetChanged();
				}
			}
			
		});

		// The view with id btn_cancel acts as the select-all toggle.
		mBtnSelectAll = findViewById(R.id.btn_cancel);
		mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = 0;
				if (mListAdapter != null) {
					count = mListAdapter.getCount();
				}
				if (count != 0) {
					// When not every row is selected it selects all rows of the last query
					// cursors; otherwise it clears the selection; with zero rows nothing changes
					// but the buttons are still refreshed.
					if (!IsAllSelected() && mListAdapter != null) {
						mListAdapter.setAllSelect(mLastQueryInboxCur, mLastQuerySentboxCur);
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
																		
		// Must run before the first adapter is built, since the flags and id lists it fills go
		// into the adapter constructor.
		setCheckedListResult();
		
		context = this;
		if (mListAdapter != null) {
			Log.d(TAG, "clear mListAdapter");
			mListAdapter.changeCursor(null, null);
			mListAdapter = null;
		}
		
		// Runs on this thread at once and only stores the SIM card count in mSimCount.
		mGetSimInfoRunnable.run();
		
		mBtnOk = findViewById(R.id.btn_return);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			// The adapter's map is converted into the four id lists first, so the bundle reflects
			// the current ticks and not the caller's original picks.
			public void onClick(View v) {
				saveSelectedMessagesResults();
				Intent it = new Intent();
				Bundle bundle = new Bundle();
				
				// bSelectNone stays true only if every list is null or empty; the all-selected
				// branch sets it false at once.
				boolean bSelectNone = true;
	            int allSelectItem = 0;
	            if (mSelectSmsInboxMsgs != null) {
	            	allSelectItem += mSelectSmsInboxMsgs.size();
	            }
	            if (mSelectSmsSentboxMsgs != null) {
	            	allSelectItem += mSelectSmsSentboxMsgs.size();
	            }
	            
	            if (mSelectMmsInboxMsgs != null) {
	            	allSelectItem += mSelectMmsInboxMsgs.size();
	            }
	            
	            if (mSelectMmsSentboxMsgs != null) {
	            	allSelectItem += mSelectMmsSentboxMsgs.size();
	            }
	            
	            // Total picks equal to the row count mark the result as select-all; for example 3
	            // inbox SMS plus 2 sent SMS picked out of 5 rows gives true. An empty list with
	            // nothing picked also matches (0 equals 0), so select_msg_none is then false.
	            if (mListAdapter != null && allSelectItem == mListAdapter.getCount()) {
	            	bundle.putBoolean("select_all_data", true);
	            	bSelectNone = false;
	            	
	                if (mSelectSmsInboxMsgs != null && mSelectSmsInboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	// The Long list is unboxed into a long array because the bundle carries
	                	// primitive arrays.
	                	long[] choosedSMSInbox = new long[mSelectSmsInboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectSmsInboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedSMSInbox[index] = (Long)iterator.next();
	                		index ++;
	                    }	
	                	
	                	bundle.putLongArray("select_smsinbox_msgs", choosedSMSInbox);
	                }
	                
	                if (mSelectSmsSentboxMsgs != null && mSelectSmsSentboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedSMSSentbox = new long[mSelectSmsSentboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectSmsSentboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedSMSSentbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_smssentbox_msgs", choosedSMSSentbox);
	                }
	                
	                if (mSelectMmsInboxMsgs != null && mSelectMmsInboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedMMSInbox = new long[mSelectMmsInboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectMmsInboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedMMSInbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_mmsinbox_msgs", choosedMMSInbox);
	                }
	                
	                if (mSelectMmsSentboxMsgs != null && mSelectMmsSentboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedMMSSentbox = new long[mSelectMmsSentboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectMmsSentboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedMMSSentbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_mmssentbox_msgs", choosedMMSSentbox);
	                }
	            } else {
	                if (mSelectSmsInboxMsgs != null && mSelectSmsInboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedSMSInbox = new long[mSelectSmsInboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectSmsInboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedSMSInbox[index] = (Long)iterator.next();
	                		index ++;
	                    }	
	                	
	                	bundle.putLongArray("select_smsinbox_msgs", choosedSMSInbox);
	                }
	                
	                if (mSelectSmsSentboxMsgs != null && mSelectSmsSentboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedSMSSentbox = new long[mSelectSmsSentboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectSmsSentboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedSMSSentbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_smssentbox_msgs", choosedSMSSentbox);
	                }
	                
	                if (mSelectMmsInboxMsgs != null && mSelectMmsInboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedMMSInbox = new long[mSelectMmsInboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectMmsInboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedMMSInbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_mmsinbox_msgs", choosedMMSInbox);
	                }
	                
	                if (mSelectMmsSentboxMsgs != null && mSelectMmsSentboxMsgs.size() != 0) {
	                	bSelectNone = false;
	                	
	                	long[] choosedMMSSentbox = new long[mSelectMmsSentboxMsgs.size()];
	                	int index = 0;
	                	Iterator iterator = mSelectMmsSentboxMsgs.iterator();
	                	while(iterator.hasNext()) { 
	                		choosedMMSSentbox[index] = (Long)iterator.next();
	                		index ++;
	                    }
	                	
	                	bundle.putLongArray("select_mmssentbox_msgs", choosedMMSSentbox);
	                }
	                
	            	bundle.putBoolean("select_all_data", false);
	            }
	            
            	// The single-type value is returned in both branches so the caller can tell which
            	// mode the picks were made in.
            	bundle.putInt("select_single_msgs_type", mSelectSingleType);
				
				bundle.putBoolean("select_msg_none", bSelectNone);
				
				it.putExtras(bundle);
				// The result is delivered with PickBackupContactActivity.REQUEST_GET_MSG_IN as the
				// result code, and finish() ends the activity right after.
				setResult(PickBackupContactActivity.REQUEST_GET_MSG_IN, it);
				finish();
			}
		});
		
		// Starts the first inbox-then-sent chain; onResume runs after this while isQuerying is
		// still true, so it only sets needQuery, and the sent-box handler then starts one more
		// chain before building the adapter.
		startAsyncQuery();		
	}
	
	/**
	 * Gives the old adapter null cursors before a new one replaces it, then builds the adapter
	 * with both cursors, the caller's picks, the flags and the onPause snapshot, and refreshes all
	 * buttons for it.
	 */
	private void initListAdapter(Cursor inboxcursor, Cursor sentboxcursor){
	    if(mListAdapter!=null)
	        mListAdapter.changeCursor(null, null);

		mListAdapter = new FolderViewListAdapter(this, inboxcursor, sentboxcursor,
			    mSelectSmsInboxMsgs, mSelectSmsSentboxMsgs, mSelectMmsInboxMsgs, mSelectMmsSentboxMsgs, 
			    mIsAllSelect, mIsSelectSingle, mSelectSingleType, mSavedCheckedList, mOldListCount);

		// The listener must be set on each new adapter, since it is tied to the adapter instance
		// and onStart only re-registers the current one.
		mListAdapter.setOnContentChangedListener(mContentChangedListener);
		
		getListView().setAdapter(mListAdapter);
	    // The adapter also serves as the list's recycler listener, so it is told when row views
	    // are recycled.
	    getListView().setRecyclerListener(mListAdapter);
	    
	    updateFinishButtonState();
	    updateSelectCount();
		updateSelectButtonState();
	}
	
	@Override
	protected void onResume() {
	    // Each resume requests a refresh: a query starts now if none is running, otherwise
	    // needQuery queues one for when the running chain ends.
	    super.onResume();
		if(!isQuerying) {
        	startAsyncQuery();
        	needQuery = false;
        }
        else {
            needQuery = true;
        }
	}
	
	@Override
    protected void onPause() {
		super.onPause();
        // Takes a snapshot of the ticks and the row count while paused, once the list is shown,
        // so the adapter rebuilt after the next query can restore them. Before the first query
        // ends the caller's picks still apply.
        if (mSavedCheckedList == null && mListAdapter != null) {
            mSavedCheckedList = new HashMap<Long, Boolean>();
        }
        
        if (mSavedCheckedList != null) {
            mSavedCheckedList.clear();
            if (mListAdapter != null) {
            	// The row count is saved with the ticks so the next adapter can compare it with
            	// its own count.
            	mOldListCount = mListAdapter.getCount();
                Map<Long, Boolean> check = mListAdapter.getItemList();
                if(check != null){
                	mSavedCheckedList.putAll(check);
                }
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		if (mListAdapter != null) {
            Log.d(TAG, "set OnContentChangedListener");
		    mListAdapter.setOnContentChangedListener(mContentChangedListener);
		}
		isInActivity = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isInActivity = false;
		if (mListAdapter != null) {
            Log.d(TAG, "clear OnContentChangedListener");
			mListAdapter.setOnContentChangedListener(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		// The last query's cursors and the ones the list still shows, which differ while a
		// requery runs, are closed at destroy.
		if (mLastQueryInboxCur != null && mLastQueryInboxCur.isClosed() == false) {
			mLastQueryInboxCur.close();
		}
		
		if (mLastQuerySentboxCur != null && mLastQuerySentboxCur.isClosed() == false) {
			mLastQuerySentboxCur.close();
		}
		
		if (mListAdapter != null) {   
		    // The selection is cleared before the cursors are detached from the adapter.
		    mListAdapter.clearstate();
		    mListAdapter.changeCursor(null, null);
		}
	}
	
	/**
	 * Reads the single-type and select-all flags and, only when not all-select, the four per-box
	 * id arrays; a missing or empty array leaves its list null.
	 */
	private void setCheckedListResult() {
		Intent it = getIntent();
		if (it != null && it.getExtras() != null) {
			Bundle bundle = it.getExtras();
			if (bundle != null) {
                Log.d("back9", "setCheckedListResult mIsSelectSingle " + mIsSelectSingle);
                mIsSelectSingle = bundle.getBoolean("is_select_single_msgs");
                Log.d("back9", "setCheckedListResult mIsAllSelect " + mIsAllSelect);
                mIsAllSelect = bundle.getBoolean("is_select_all_msgs");
                if(true == mIsSelectSingle){
                    // The type is read only in single-type mode, so otherwise mSelectSingleType
                    // keeps its default of 0.
                    mSelectSingleType = bundle.getInt("select_single_msgs_type");
                    Log.d("back9", "setCheckedListResult mSelectSingleType " + mSelectSingleType);
                }
                
				if(mIsAllSelect == false) {
					long[] smsinboxMsgs = bundle.getLongArray("choosed_select_smsinbox_msg");
					if (smsinboxMsgs != null && smsinboxMsgs.length > 0) {
						mSelectSmsInboxMsgs = new ArrayList<Long>(smsinboxMsgs.length);

						for (long id : smsinboxMsgs) {
							mSelectSmsInboxMsgs.add(Long.valueOf(id));
						}
					}
					
					long[] smssentboxMsgs = bundle.getLongArray("choosed_select_smssentbox_msg");
					if (smssentboxMsgs != null && smssentboxMsgs.length > 0) {
						mSelectSmsSentboxMsgs = new ArrayList<Long>(smssentboxMsgs.length);

						for (long id : smssentboxMsgs) {
							Log.d("back1", "setCheckedListResult smssentboxMsgs " + id);
							mSelectSmsSentboxMsgs.add(Long.valueOf(id));
						}
					}
					
					long[] mmsinboxMsgs = bundle.getLongArray("choosed_select_mmsinbox_msg");
					if (mmsinboxMsgs != null && mmsinboxMsgs.length > 0) {
						mSelectMmsInboxMsgs = new ArrayList<Long>(mmsinboxMsgs.length);

						for (long id : mmsinboxMsgs) {
							Log.d("back1", "setCheckedListResult smssentboxMsgs " + id);
							mSelectMmsInboxMsgs.add(Long.valueOf(id));
						}
					}
					
					long[] mmssentboxMsgs = bundle.getLongArray("choosed_select_mmssentbox_msg");
					if (mmssentboxMsgs != null && mmssentboxMsgs.length > 0) {
						mSelectMmsSentboxMsgs = new ArrayList<Long>(mmssentboxMsgs.length);

						for (long id : mmssentboxMsgs) {
							Log.d("back1", "setCheckedListResult mmssentboxMsgs " + id);
							mSelectMmsSentboxMsgs.add(Long.valueOf(id));
						}
					}
				}
			}
		}				
		
	}
	
	/**
	 * Rebuilds the four id lists from the adapter's key map, skipping keys mapped to false; an
	 * empty or null map clears existing lists, and with no adapter the caller's picks stay as they
	 * were.
	 */
	private void saveSelectedMessagesResults() {
		if (mListAdapter != null) {
			Map<Long, Boolean> map = mListAdapter.getItemList();
			if (map != null && (map != null && map.size() != 0)) {
				Iterator<Map.Entry<Long, Boolean>> iter = map.entrySet().iterator();
				
				// Each list is created when missing or emptied when present, so no id from the
				// intent survives unless it is still ticked.
				if (mSelectSmsInboxMsgs == null) {
					mSelectSmsInboxMsgs = new ArrayList<Long>();
				} else {
					mSelectSmsInboxMsgs.clear();
				}

				if (mSelectSmsSentboxMsgs == null) {
					mSelectSmsSentboxMsgs = new ArrayList<Long>();
				} else {
					mSelectSmsSentboxMsgs.clear();
				}

				if (mSelectMmsInboxMsgs == null) {
					mSelectMmsInboxMsgs = new ArrayList<Long>();
				} else {
					mSelectMmsInboxMsgs.clear();
				}

				if (mSelectMmsSentboxMsgs == null) {
					mSelectMmsSentboxMsgs = new ArrayList<Long>();
				} else {
					mSelectMmsSentboxMsgs.clear();
				}

				// Non-negative keys are SMS ids, negative keys are MMS ids; sentbox ids are offset by the adapter's bases
				while (iter.hasNext()) {
					Map.Entry<Long, Boolean> entry = iter.next();
					long key = entry.getKey();
					boolean val = entry.getValue();
					
					if (val) // for true
					{
						// Example: key 42 gives SMS inbox id 42, key SMS_SENTBOX_BASE + 5 gives SMS
						// sent id 5, key -7 gives MMS inbox id 7, and key -(MMS_SENTBOX_BASE + 9)
						// gives MMS sent id 9.
						if (key >= 0) {
							if (key < FolderViewListAdapter.SMS_SENTBOX_BASE) {
								mSelectSmsInboxMsgs.add(key);
								Log.d("back1", "saveSelectedMessagesResults  mSelectSmsInboxMsgs " + key);
							} else {
								Log.d("back1", "saveSelectedMessagesResults  mSelectSmsSentboxMsgs " + (key - FolderViewListAdapter.SMS_SENTBOX_BASE));
								mSelectSmsSentboxMsgs.add(key - FolderViewListAdapter.SMS_SENTBOX_BASE);
							}
						} else if (key < 0) {
							long realKey = (0 - key);
							if (realKey < FolderViewListAdapter.MMS_SENTBOX_BASE) {
								mSelectMmsInboxMsgs.add(realKey);
								Log.d("back1", "saveSelectedMessagesResults  mSelectMmsInboxMsgs " + realKey);
							} else {
								Log.d("back1", "saveSelectedMessagesResults  mSelectMmsSentboxMsgs " + (realKey - FolderViewListAdapter.MMS_SENTBOX_BASE));
								mSelectMmsSentboxMsgs.add(realKey - FolderViewListAdapter.MMS_SENTBOX_BASE);
							}
						}
					}
				}
			} else {
				if (mSelectSmsInboxMsgs != null) {
					mSelectSmsInboxMsgs.clear();
				}

				if (mSelectSmsSentboxMsgs != null) {
					mSelectSmsSentboxMsgs.clear();
				}

				if (mSelectMmsInboxMsgs != null) {
					mSelectMmsInboxMsgs.clear();
				}

				if (mSelectMmsSentboxMsgs != null) {
					mSelectMmsSentboxMsgs.clear();
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When mDisableSearchFlag is set the search key is consumed; every other key, and search
		// when the flag is clear, goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			if (mDisableSearchFlag) {

				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets needQuery, marks a chain as running, shows the loading dialog and starts only the
	 * inbox query; the sent-box query is started from the handler when the inbox result arrives.
	 */
	private void startAsyncQuery() {
		try {
			needQuery = false;
			isQuerying = true;

			mLoadingDialog.showLoading(true);

			FolderView.startQueryForInboxView(mQueryHandler, INBOXFOLDER_LIST_QUERY_TOKEN, null
					, mIsSelectSingle, mSelectSingleType);
		} catch (SQLiteException e) {
			// An SQLite error from starting the query is passed to
			// SqliteWrapper.checkSQLiteException.
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}
	
	/**
	 * Held as a field and run directly from onCreate, not posted to a thread.
	 */
	Runnable mGetSimInfoRunnable = new Runnable() {
		public void run() {
			getSimInfoList();
		}
	};

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	private void getSimInfoList() {
		mSimCount = AppFeatrue.getSimCardCount(FolderViewList.this);
	}
	
	/**
	 * True when the selected count is at least the row count, for example 5 of 5 rows; 4 of 5
	 * gives false. An empty list gives false, and with no adapter both counts are 0 so the result
	 * is true.
	 */
	private boolean IsAllSelected() {
		int countOfItems = 0;
		int selectedItems = 0;
		if(mListAdapter != null)
		{
			countOfItems = mListAdapter.getCount();
			if(countOfItems==0){
				return false;
			}
			selectedItems = mListAdapter.getSelectedNumber();
		}
	
		if (countOfItems <= selectedItems) {
			return true;
		} else	{
			return false;
		}
	}
	
	/**
	 * Shows the selected count in the OK label, for example 3 ticks gives the finish text followed
	 * by " (3)", and keeps OK enabled.
	 */
	private void updateSelectCount() {
       if(mBtnOk!=null){
	      int count = 0;
	      if (mListAdapter != null) {
		     count = mListAdapter.getSelectedNumber();
	      }

	      mBtnOk.setText(getResources().getString(R.string.finish_select) + " (" + count + ")");
	      mBtnOk.setEnabled(true);
	   }
	}

	/**
	 * With no rows the toggle is disabled and reads select all; otherwise it is enabled and its
	 * label shows the action a tap would take.
	 */
	private void updateSelectButtonState() {
		int count = 0;
		
		if (mListAdapter != null) {
			count = mListAdapter.getCount();  
		}
		
		if(count == 0){ 
			if(mBtnSelectAll != null){
				mBtnSelectAll.setEnabled(false); 
				mBtnSelectAll.setText(R.string.select_all);
			}
			
		}else{
			if(mBtnSelectAll != null){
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
	 * Keeps OK enabled whatever the row count, so an empty selection can still be returned.
	 */
	private void updateFinishButtonState() {
		int count = 0;
		
		if (mListAdapter != null) {
			count = mListAdapter.getCount();
		}
		
		if (mBtnOk != null) {
			mBtnOk.setEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up in the action bar closes the screen without setting a result here.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	/*
	 * make query for display friendly info
	 */
	public final class ThreadListQueryHandler extends AsyncQueryHandler {
		
		
		public ThreadListQueryHandler(ContentResolver cr) {
			super(cr);
		}
		

		/**
		 * Drives the two-step chain: the inbox result is stored and the sent-box query started;
		 * the sent-box result is stored, and then either a queued refresh restarts the chain or
		 * the adapter is built and the loading dialog hidden.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A result that arrives after destroy is closed, and the chain ends here.
			if (isDestroyed()) {
				if (cursor != null) {
					cursor.close();
				}
				return ;
			}
			if (INBOXFOLDER_LIST_QUERY_TOKEN == token) {
			    if (cursor == null || (cursor != null && cursor.getCount() == 0)) {
                    if (cursor == null) {
                        Log.d("back2", " INBOXFOLDER_LIST_QUERY_TOKEN cursor == null ");
                    } else {
                        Log.d("back2", " INBOXFOLDER_LIST_QUERY_TOKEN cursor.getCount " + cursor.getCount());
                    }
                    
                    // A null cursor keeps the previous inbox cursor; an empty cursor replaces it
                    // so stale rows are not shown. The one the list still shows is closed by
                    // initListAdapter.
                    if (null != cursor) {
	                    if (mLastQueryInboxCur != null && mLastQueryInboxCur.isClosed() == false && (mListAdapter == null || mListAdapter.mInboxCursor != mLastQueryInboxCur)) {
	                        mLastQueryInboxCur.close();
	                    }
	                    
	                    mLastQueryInboxCur = cursor;
                    }
                    
			        // The sent-box query is started even for a null or empty inbox, so sent
			        // messages can still be listed.
			        try {
	                    FolderView.startQueryForSentboxView(mQueryHandler, SENTFOLDER_LIST_QUERY_TOKEN, null
	                    		, mIsSelectSingle, mSelectSingleType);
	                } catch (SQLiteException e) {
	                    
	                }
	                
	                return ;
                }
			    
				// The old cursor is closed before it is replaced so each query leaves only one
				// live inbox cursor. The one the list still shows is closed by initListAdapter,
				// when the sent-box result replaces the adapter.
				if (mLastQueryInboxCur != null && mLastQueryInboxCur.isClosed() == false && (mListAdapter == null || mListAdapter.mInboxCursor != mLastQueryInboxCur)) {
					mLastQueryInboxCur.close();
				}
				
				// The adapter is not touched here; the new inbox cursor is shown only after the
				// sent-box result arrives.
				mLastQueryInboxCur = cursor;
				
				try {
					FolderView.startQueryForSentboxView(mQueryHandler, SENTFOLDER_LIST_QUERY_TOKEN, null, mIsSelectSingle, mSelectSingleType);					
				} catch (SQLiteException e) {
					
				}

			} else if (SENTFOLDER_LIST_QUERY_TOKEN == token) {
                Log.d("back2", "sentbox 1 ");
                // A null sent-box cursor keeps the previous one and an empty one replaces it, as
                // for the inbox.
                if (cursor == null || (cursor != null && cursor.getCount() == 0)) {
                    if (cursor == null) {
                        Log.d("back2", " SENTFOLDER_LIST_QUERY_TOKEN cursor == null ");
                    } else {
                        Log.d("back2", " SENTFOLDER_LIST_QUERY_TOKEN cursor.getCount " + cursor.getCount());
                    }
                    
                    if (null != cursor) {
	                    if (mLastQuerySentboxCur != null && mLastQuerySentboxCur.isClosed() == false && (mListAdapter == null || mListAdapter.mSentboxCursor != mLastQuerySentboxCur)) {
	                        mLastQuerySentboxCur.close();
	                    }
	                    
	                    mLastQuerySentboxCur = cursor;
                    }
                    
                    // Cleared before the restart check so that a change notified after this point
                    // starts a new chain right away instead of being queued.
                    isQuerying = false;
                    
                    // A refresh asked for during the chain restarts it while the activity is
                    // visible, skipping the adapter rebuild and leaving the loading dialog shown;
                    // when stopped, the adapter is built from the current cursors instead.
                    if(needQuery && isInActivity){
                         Log.d("back2", "SENTFOLDER_LIST_QUERY_TOKEN 1 startAsyncQuery");
                         startAsyncQuery();
                    } else {
                        // Either cursor may be null here when neither the current nor any earlier
                        // query returned one for that box.
                        initListAdapter(mLastQueryInboxCur, mLastQuerySentboxCur);
                        mLoadingDialog.showLoading(false);
                    }
                    
                    return ;
                }
                
				if (mLastQuerySentboxCur != null && mLastQuerySentboxCur.isClosed() == false && (mListAdapter == null || mListAdapter.mSentboxCursor != mLastQuerySentboxCur)) {
					mLastQuerySentboxCur.close();
				}
				
				mLastQuerySentboxCur = cursor;
				
				// Same ending as the empty case: clear the running flag, then restart or build the
				// adapter and hide the loading dialog.
				isQuerying = false;
				if(needQuery && isInActivity){
					Log.d("back2", "SENTFOLDER_LIST_QUERY_TOKEN 2 startAsyncQuery");
					startAsyncQuery();
				} else {
					initListAdapter(mLastQueryInboxCur, mLastQuerySentboxCur);
					mLoadingDialog.showLoading(false);
				}
			} 
		}
		
	}

}

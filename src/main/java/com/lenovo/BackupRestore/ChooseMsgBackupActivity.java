/*
 * Shows a two-row list, SMS and MMS, in which the user picks which messages to back up; each row
 * shows how many of its messages are selected out of its total. startAsyncQuery runs four folder
 * queries in a chain through ThreadListQueryHandler: SMS inbox, SMS sent, MMS inbox, then MMS
 * sent. Each result is kept in an mLastQuery cursor field, and the last one builds a fresh
 * ChooseMsgBackupAdapter. Tapping a row's arrow opens FolderViewList for that type, and
 * onActivityResult merges the returned id arrays and row counts. The OK button puts the four id
 * arrays in the result and finishes. The flags isQuerying, needQuery and isInActivity decide
 * whether a refresh starts now or waits for the running chain to end.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.BackupRestore.SelectMessage.FolderViewList;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChooseMsgBackupActivity  extends ListActivity 
    implements
        CheckedListActivity.OnCheckedCountChangedListener{

	private static String CLASS_TAG = "BackupRestore/ChooseMsgBackupActivity";
	
	/**
	 * Message codes handled by mHandler. MSG_START shows the loading dialog; MSG_FINISH refreshes
	 * the OK button and hides the dialog.
	 */
	public static final int MSG_START = 1;
    public static final int MSG_FINISH = 2;
    
    private String CONTACT_TYPE = "contact";
    
    private int mSimCount = 0;
    
    /**
     * True from startAsyncQuery until the MMS sent result arrives, so refresh requests made in
     * between set needQuery and do not start a second chain.
     */
    private boolean isQuerying = false;
    /**
     * A refresh asked for while a chain was running; the MMS sent step restarts the chain when
     * this is set and the activity is started.
     */
    private boolean needQuery = false;
    /**
     * True between onStart and onStop; content changes and a pending needQuery only start queries
     * while it is set.
     */
    private boolean isInActivity = false;
    
	/**
	 * Created in initHandler; it reacts to MSG_START and MSG_FINISH.
	 */
	protected Handler mHandler;
	/**
	 * One handler serves all four tokens, so each query's completion can start the next one
	 * through it.
	 */
	private ThreadListQueryHandler mQueryHandler;
    
	/**
	 * Alpha for a row that has at least one message, against DISABLE_ALPHA for a row whose total
	 * is 0.
	 */
	private static final float ENABLE_ALPHA = 1.0F; 
	private static final float DISABLE_ALPHA = .4F;
	
    protected ListView mListView;
    private Button mBtnOk;
    private Button mBtnSelectAll;
    private SimpleLoadingDialog mLoadingDialog;
    private String mBackupFolder;

	/**
	 * Each token chooses the folder URI in startQueryForMsgView and marks the chain step in
	 * onQueryComplete. An unknown token falls back to the SMS inbox URI.
	 */
	public static final int SMS_INBOXFOLDER_LIST_QUERY_TOKEN = 1111;
	public static final int SMS_SENTFOLDER_LIST_QUERY_TOKEN = 1121;
	public static final int MMS_INBOXFOLDER_LIST_QUERY_TOKEN = 1131;
	public static final int MMS_SENTFOLDER_LIST_QUERY_TOKEN = 1132;
	
    /**
     * Ids of the selected SMS per folder; null means none were picked in that folder. They are
     * filled from the launching intent, from a FolderViewList result, or from column 0 of the
     * cursors when a whole type is selected.
     */
    protected long[] mSelectSmsInboxMsgs = null;
    protected long[] mSelectSmsSentboxMsgs = null;
    
    /**
     * The same as the SMS arrays, for the MMS inbox and sent folders.
     */
    protected long[] mSelectMmsInboxMsgs = null;
    protected long[] mSelectMmsSentboxMsgs = null;
    
    /**
     * Read from the launching intent; when true, both per-type flags below are set.
     */
    private boolean mIsAllSelect = false;
    /**
     * When set, getSmsSelectCount and getMmsSelectCount use the cursor totals instead of the array
     * lengths, and initAllSelectMsg fills that type's arrays from its cursors.
     */
    private boolean mIsAllSmsSelect = false;
    private boolean mIsAllMmsSelect = false;
    
	/**
	 * Replaced by a new adapter each time a query chain completes; the placeholder built in
	 * onCreate has no cursors.
	 */
	private ChooseMsgBackupAdapter mListAdapter;
	
	/**
	 * Latest result of each folder query. A result that is non-null replaces and closes the
	 * previous one; the same cursor objects are passed into the adapter, and they are closed again
	 * in onPause and onDestroy.
	 */
	private Cursor mLastQuerySmsInboxCur = null;
	private Cursor mLastQuerySmsSentboxCur = null;
	private Cursor mLastQueryMmsInboxCur = null;
	private Cursor mLastQueryMmsSentboxCur = null;
	
	/**
	 * Runs the four folder queries one after another (SMS inbox, SMS sent,
	 * MMS inbox, MMS sent) and fills the list once the last one completes.
	 */
	public final class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		/**
		 * Stores the result for the token, closing any older open cursor in that field, then
		 * starts the next token. A null result leaves the previous cursor in place, while an empty
		 * non-null result replaces it. Only the MMS sent step ends the chain, so a query that
		 * never returns stops every later step.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A result that arrives after destroy is closed, and the chain ends here.
			if (isDestroyed()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			if (SMS_INBOXFOLDER_LIST_QUERY_TOKEN == token) {
				// The non-empty and empty branches differ only in logging; in both, a non-null
				// cursor becomes the new inbox cursor.
				if (null != cursor && cursor.getCount() != 0) {
					Log.d("back2", " SMS_INBOXFOLDER_LIST_QUERY_TOKEN 2");
					if (mLastQuerySmsInboxCur != null) {
						if (!mLastQuerySmsInboxCur.isClosed()) {
							mLastQuerySmsInboxCur.close();
						}
					}
					mLastQuerySmsInboxCur = cursor;
				} else {
					Log.d("back2", " SMS_INBOXFOLDER_LIST_QUERY_TOKEN 1");
					if (null != cursor) {
						if (mLastQuerySmsInboxCur != null) {
							if (!mLastQuerySmsInboxCur.isClosed()) {
								mLastQuerySmsInboxCur.close();
							}
						}
						mLastQuerySmsInboxCur = cursor;
					}
				}
				
				// The SMS queries pass no selection; if starting the next step throws, the
				// exception is swallowed and no later step of the chain starts.
				try {
					startQueryForMsgView(mQueryHandler,SMS_SENTFOLDER_LIST_QUERY_TOKEN, null, null);
				} catch (SQLiteException e) {
					// query failures are ignored
				} catch (Exception e) {
					// query failures are ignored
				}
			} else if (SMS_SENTFOLDER_LIST_QUERY_TOKEN == token) {
				if (null != cursor && cursor.getCount() != 0) {
					Log.d("back2", " SMS_SENTFOLDER_LIST_QUERY_TOKEN 2");
					if (mLastQuerySmsSentboxCur != null) {
						if (!mLastQuerySmsSentboxCur.isClosed()) {
							mLastQuerySmsSentboxCur.close();
						}
					}
					mLastQuerySmsSentboxCur = cursor;
					try {
						// MMS folders are filtered by two m_type exclusions whose values come from
						// Constants.MMS_EXCLUDE_TYPE_ARGU; the same filter is used for the inbox
						// and the sent step.
						startQueryForMsgView(mQueryHandler,MMS_INBOXFOLDER_LIST_QUERY_TOKEN, "m_type <> ? AND m_type <> ?",
								Constants.MMS_EXCLUDE_TYPE_ARGU);
					} catch (SQLiteException e) {
						// query failures are ignored
					} catch (Exception e) {
						// query failures are ignored
					}
				} else {
					Log.d("back2", " SMS_SENTFOLDER_LIST_QUERY_TOKEN 1");
					
					if (null != cursor) {
						if (mLastQuerySmsSentboxCur != null) {
							if (!mLastQuerySmsSentboxCur.isClosed()) {
								mLastQuerySmsSentboxCur.close();
							}
						}
						mLastQuerySmsSentboxCur = cursor;
					}
					try {
						startQueryForMsgView(mQueryHandler,MMS_INBOXFOLDER_LIST_QUERY_TOKEN, "m_type <> ? AND m_type <> ?",
								Constants.MMS_EXCLUDE_TYPE_ARGU);
					} catch (SQLiteException e) {
						// query failures are ignored
					} catch (Exception e) {
						// query failures are ignored
					}
				}
			} else if (MMS_INBOXFOLDER_LIST_QUERY_TOKEN == token) {
				if (null != cursor && cursor.getCount() != 0) {
					Log.d("back2", " MMS_INBOXFOLDER_LIST_QUERY_TOKEN 2");
					if (mLastQueryMmsInboxCur != null) {
						if (!mLastQueryMmsInboxCur.isClosed()) {
							mLastQueryMmsInboxCur.close();
						}
					}
					mLastQueryMmsInboxCur = cursor;
					try {
						startQueryForMsgView(mQueryHandler,MMS_SENTFOLDER_LIST_QUERY_TOKEN,  "m_type <> ? AND m_type <> ?",
								Constants.MMS_EXCLUDE_TYPE_ARGU);
					} catch (SQLiteException e) {
						// query failures are ignored
					} catch (Exception e) {
						// query failures are ignored
					}
				} else {
					Log.d("back2", " MMS_INBOXFOLDER_LIST_QUERY_TOKEN 1");
					
					if (null != cursor) {
						if (mLastQueryMmsInboxCur != null) {
							if (!mLastQueryMmsInboxCur.isClosed()) {
								mLastQueryMmsInboxCur.close();
							}
						}
						mLastQueryMmsInboxCur = cursor;
					}
					try {
						startQueryForMsgView(mQueryHandler,MMS_SENTFOLDER_LIST_QUERY_TOKEN, "m_type <> ? AND m_type <> ?"
								,Constants.MMS_EXCLUDE_TYPE_ARGU);
					} catch (SQLiteException e) {
						// query failures are ignored
					} catch (Exception e) {
						// query failures are ignored
					}
				}
			} else if (MMS_SENTFOLDER_LIST_QUERY_TOKEN == token) {
				if (null != cursor && cursor.getCount() != 0) {
					if (mLastQueryMmsSentboxCur != null) {
						if (!mLastQueryMmsSentboxCur.isClosed()) {
							mLastQueryMmsSentboxCur.close();
						}
					}
					Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 2");
					mLastQueryMmsSentboxCur = cursor;
                    // Cleared before the check below, so that startAsyncQuery can set it again
                    // when a rerun is pending.
                    isQuerying = false;
					// A rerun is taken only when a refresh was requested during this chain and the
					// activity is started; the list is then rebuilt on the next completion instead
					// of now.
					if (needQuery && isInActivity) {
					    Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 5 startAsyncQuery");
					    startAsyncQuery();
					} else {
					    Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 6 startAsyncQuery");
					    // Builds the new adapter from the four stored cursors, then fills the id
					    // arrays of any fully selected type, then hides the dialog that
					    // startAsyncQuery showed.
					    initListAdapter(mLastQuerySmsInboxCur, mLastQuerySmsSentboxCur, mLastQueryMmsInboxCur, mLastQueryMmsSentboxCur);
						initAllSelectMsg();
					    
						if (mLoadingDialog != null) {
						    mLoadingDialog.showLoading(false);
						}
					}
				} else {
					Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 1");
					if (null != cursor) {
						if (mLastQueryMmsSentboxCur != null) {
							if (!mLastQueryMmsSentboxCur.isClosed()) {
								mLastQueryMmsSentboxCur.close();
							}
						}
						
						mLastQueryMmsSentboxCur = cursor;
					}
                    isQuerying = false;
					if (needQuery && isInActivity) {
					    Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 3 startAsyncQuery");
					    startAsyncQuery();
					} else {
					    Log.d("back2", " MMS_SENTFOLDER_LIST_QUERY_TOKEN 4 ");
						initListAdapter(mLastQuerySmsInboxCur, mLastQuerySmsSentboxCur, mLastQueryMmsInboxCur, mLastQueryMmsSentboxCur);
    					initAllSelectMsg();
					    
    					if (mLoadingDialog != null) {
					        mLoadingDialog.showLoading(false);
					    }
					}
				}
			}
		}
	}
	
	/**
	 * Called by the adapter's content observers. While started, a change starts a new chain at
	 * once, or, if a chain is running, marks needQuery so the MMS sent step reruns it.
	 */
	private final OnContentChangedListener mContentChangedListener = new OnContentChangedListener() {
		   @Override
		   public void onContentChanged(ChooseMsgBackupAdapter adapter) {
			   if (isInActivity) {
	               if (!isQuerying) {
	                 startAsyncQuery();         
	                 needQuery = false;
	               }else {
	                 needQuery = true;
	               }
			   }
		   }
		};

	/**
	 * Sets up the views, a placeholder adapter and the selection passed in by the caller, then
	 * starts the first query chain. The placeholder has no cursors, so both rows read 0/0 until
	 * the chain completes and initListAdapter replaces it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d("back2", "#oncreate");
		
		setContentView(R.layout.choose_restore_contacts);
		
		//add the "Up button"
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }
        
        // Created before the first startAsyncQuery, which needs it to post the first query.
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        
        // The dialog is shown by startAsyncQuery and hidden when the chain ends.
        mLoadingDialog = new SimpleLoadingDialog(this);
        initHandler();
        
        // Zero select counts here; the real counts are computed in initListAdapter once cursors
        // exist.
        mListAdapter=new ChooseMsgBackupAdapter(this, R.layout.choose_contacts_backup_item, null, null, null, null,0,0);
    	getListView().setAdapter(mListAdapter);
    	// Loads the caller's selection into the arrays and flags before any query completes, so
    	// the first built adapter can count them.
    	setCheckedListResult();
        
        Log.d("back2", "#oncreate 2");
        mListView = getListView();
        
        // The layout's btn_cancel view serves as the select-all button and is hidden; btn_return
        // below is the OK button.
        mBtnSelectAll=findViewById(R.id.btn_cancel);
        if (mBtnSelectAll != null) {
        	mBtnSelectAll.setVisibility(View.GONE);
        }
        Log.d("back2", "#oncreate 3");
        mBtnOk = findViewById(R.id.btn_return);
	    // Builds the result for the caller from the row counts and the four id arrays, then
	    // finishes with the REQUEST_GET_MSG_IN value as the result code.
	    mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();						 
				 Bundle bundle= new Bundle();
				 boolean isSelectNone = true;

	             // Both numbers are sums over the rows' ItemData, not over the arrays. For
	             // example, SMS at 3/5 and MMS at 2/2 give select 5 and all 7, so select_all_data
	             // is false.
	             int select = getSelectCount();
	             int all =getAllTotalCount();
	             if (select != 0) {
	               isSelectNone = false;
                 if (select != all) {
	                 bundle.putBoolean("select_all_data", false);
	               } else {
	                 bundle.putBoolean("select_all_data", true);
	                 }
                 if (mSelectSmsInboxMsgs != null && mSelectSmsInboxMsgs.length > 0) {
                     // The bundle gets a fresh copy, not the field's own array; arrays that are
                     // empty or null are left out of the result entirely.
                     long[] temp = new long[mSelectSmsInboxMsgs.length];
                     for(int i=0; i<mSelectSmsInboxMsgs.length; i++) {
                         temp[i] = mSelectSmsInboxMsgs[i];
                     }
                      bundle.putLongArray("select_smsinbox_msgs", temp);
                 } 
                 if (mSelectSmsSentboxMsgs != null && mSelectSmsSentboxMsgs.length > 0) {
                     long[] temp = new long[mSelectSmsSentboxMsgs.length];
                     for(int i=0; i<mSelectSmsSentboxMsgs.length; i++) {
                         temp[i] = mSelectSmsSentboxMsgs[i];
                     }
                     bundle.putLongArray("select_smssentbox_msgs", temp);
                 }
                 if (mSelectMmsInboxMsgs != null && mSelectMmsInboxMsgs.length > 0) {
                     long[] temp = new long[mSelectMmsInboxMsgs.length];
                     for(int i=0; i<mSelectMmsInboxMsgs.length; i++) {
                         temp[i] = mSelectMmsInboxMsgs[i];
                     }
                      bundle.putLongArray("select_mmsinbox_msgs", temp);
                 } 
                 if (mSelectMmsSentboxMsgs != null && mSelectMmsSentboxMsgs.length > 0) {
                     long[] temp = new long[mSelectMmsSentboxMsgs.length];
                     for(int i=0; i<mSelectMmsSentboxMsgs.length; i++) {
                         temp[i] = mSelectMmsSentboxMsgs[i];
                     }
                     bundle.putLongArray("select_mmssentbox_msgs", temp);
                 }
	             }
	             // Always set, so the caller can tell a zero selection from a missing key; with
	             // select 0 no id arrays are added.
	             bundle.putBoolean("select_msg_none", isSelectNone);
	             intent.putExtras(bundle);
                 setResult(PickBackupContactActivity.REQUEST_GET_MSG_IN, intent);
                 finish();
			}
		});
        
        // On recreation the button label is refreshed from the placeholder rows, which read 0
        // until the chain completes.
        if(savedInstanceState!= null) {
			updateFinishButtonState();
			updateSelectCount();
		}
        
        AppFeatrue.refresh(this);
        startAsyncQuery();
	}

    
    /**
     * The handler is created in onCreate on the main thread and uses that thread's looper, so
     * handleMessage can touch views. Both branches check their target for null because messages
     * may arrive before setup is finished.
     */
    protected final void initHandler() {
        mHandler= new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_START:
                    	if (mLoadingDialog != null) { 
                            mLoadingDialog.showLoading(true);
    					}
                        break;
    
                    case MSG_FINISH:
                    	if (mListAdapter != null) {
                            updateFinishButtonState();
                            updateSelectCount();
    				    }
                    	if (mLoadingDialog != null) {
    						mLoadingDialog.showLoading(false);
    					}
                        break;
                    default:
                        break;
                }
            }
        };
        
    }
	/**
	 * Adds nothing to the saved state, so after recreation the selection comes back only from the
	 * launching intent through setCheckedListResult.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);
				
	}

    /**
     * Closes the four last-query cursors. The rows keep their stored counts, and onResume starts a
     * new chain that replaces the cursors.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseAllMsgCursor();
    }
    
    /**
     * Starts a new chain, or marks needQuery when one is already running so that its last step
     * reruns it.
     */
    @Override 
    protected void onResume() {
      super.onResume();

      AppFeatrue.refresh(this);
      if (!isQuerying) {
        startAsyncQuery();          
        needQuery = false;
      }else {
        needQuery = true;
      }
    }
    
    /**
     * Attaches the change listener to the current adapter and marks the activity as started;
     * onStop reverses both, so changes reported while stopped are dropped and covered by the query
     * in onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(mListAdapter != null){
            mListAdapter.setOnContentChangedListener(mContentChangedListener);
        }
        isInActivity = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        isInActivity = false;
        if (mListAdapter != null) {
            mListAdapter.setOnContentChangedListener(null);
        }
    }
    
    /**
     * Closes the cursors and empties the adapter's checked list; query results that arrive later
     * are closed by the isDestroyed check in onQueryComplete.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseAllMsgCursor();
        if (mListAdapter != null) {
            mListAdapter.clearstate();
        }
    }
    
    /**
     * Reads the selection the caller passed in. When is_select_all_msgs is true, the id arrays are
     * left alone and both types are marked fully selected; when it is false, each folder's array
     * is taken and an empty array is stored as null.
     */
    private void setCheckedListResult() {
  	  Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing key reads as false, so an intent without it goes down the
                    // per-folder branch.
                    mIsAllSelect = bundle.getBoolean("is_select_all_msgs");
                    
                    if(!mIsAllSelect) {      
                        long[] smsinboxMsgs = bundle.getLongArray("choosed_select_smsinbox_msg");
                        if (smsinboxMsgs != null && smsinboxMsgs.length > 0) {
                        	mSelectSmsInboxMsgs = smsinboxMsgs;
                        }  else {
                        	mSelectSmsInboxMsgs = null;
                        }
                        
                        long[] smssentboxMsgs = bundle.getLongArray("choosed_select_smssentbox_msg");
                        if (smssentboxMsgs != null && smssentboxMsgs.length > 0) {
                        	mSelectSmsSentboxMsgs = smssentboxMsgs;
                        } else {
                        	mSelectSmsSentboxMsgs = null;
                        }
                        
                        long[] mmsinboxMsgs = bundle.getLongArray("choosed_select_mmsinbox_msg");
                        if (mmsinboxMsgs != null && mmsinboxMsgs.length > 0) {
                        	mSelectMmsInboxMsgs = mmsinboxMsgs;
                        } else {
                        	mSelectMmsInboxMsgs = null;
                        }
                        
                        long[] mmssentboxMsgs = bundle.getLongArray("choosed_select_mmssentbox_msg");
                        if (mmssentboxMsgs != null && mmssentboxMsgs.length > 0) {
                        	mSelectMmsSentboxMsgs = mmssentboxMsgs;
                        } else {
                        	mSelectMmsSentboxMsgs = null;
                        }
                    } else {
                  	  // The arrays for these types are filled later by initAllSelectMsg from the
                  	  // query cursors.
                  	  mIsAllSmsSelect = true;
                  	  mIsAllMmsSelect = true;
                    }
                }
            }
        }
  	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Resets the refresh flags, shows the loading dialog and starts the chain at the SMS inbox;
     * the later tokens are started by onQueryComplete.
     */
    private void startAsyncQuery() {
        try {
            needQuery = false;
            isQuerying = true;
            if (mLoadingDialog != null) {
              	mLoadingDialog.showLoading(true);
            }
            Log.d("back2", "#oncreate 4");
            // The query itself runs later in a posted Runnable, so an exception here can only come
            // from cancelling or posting, not from the provider.
            startQueryForMsgView(mQueryHandler,SMS_INBOXFOLDER_LIST_QUERY_TOKEN, null, null);

        } catch (SQLiteException e) {
            // A SQLiteException is passed to SqliteWrapper.checkSQLiteException; any other
            // exception is dropped, and the chain then does not start.
            SqliteWrapper.checkSQLiteException(this, e);
        } catch (Exception e) {
            // query failures are ignored
        }
  }

    /**
     * Cancels a not-yet-started query with the same token, maps the token to its folder URI and
     * posts the query 10 ms later on the handler's own thread. It is static, so the handler to use
     * is passed in. The final copies are what the Runnable captures.
     */
    private static void startQueryForMsgView(AsyncQueryHandler query_handler,int token, String where, String[] selectionArgs) {
		query_handler.cancelOperation(token);

		final AsyncQueryHandler queryHandler =query_handler;
		final int queryToken=token;
		final String mwhere = where;
		final String[] selArgs=selectionArgs;

		Uri uri;
		uri=Telephony.Sms.Inbox.CONTENT_URI;
		if(SMS_SENTFOLDER_LIST_QUERY_TOKEN==token){
			uri=Telephony.Sms.Sent.CONTENT_URI;	
		}else if(MMS_INBOXFOLDER_LIST_QUERY_TOKEN==token){
			uri=Telephony.Mms.Inbox.CONTENT_URI;
		}else if(MMS_SENTFOLDER_LIST_QUERY_TOKEN==token){
			uri=Telephony.Mms.Sent.CONTENT_URI;
		}

		final Uri folderUri = uri;
		 query_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A null projection returns every column, and rows come newest first;
					// initAllSelectMsg reads column 0 of this projection as the message id.
					queryHandler.startQuery(queryToken, null, folderUri, 
	        				null, mwhere, selArgs, "date DESC");
				}
			}, 10);
    }
    
    /**
     * Detaches the previous adapter by swapping its cursors to null, which unregisters its
     * observers, closes its cursors and resets its rows to 0/0. It then builds a new adapter with
     * the computed select counts.
     */
    private void initListAdapter(Cursor smsInboxCursor, Cursor smsSentboxCursor, Cursor mmsInboxCursor, Cursor mmsSentboxCursor) {
        if (mListAdapter != null) {
        	mListAdapter.changeCursor(null, null, null, null, 0, 0);
        }
        
        mListAdapter = new ChooseMsgBackupAdapter(this, R.layout.choose_contacts_backup_item, smsInboxCursor, smsSentboxCursor, mmsInboxCursor, mmsSentboxCursor, getSmsSelectCount(), getMmsSelectCount());
        // Set here because onStart attached the listener only to the earlier adapter; the listener
        // checks isInActivity itself.
        mListAdapter.setOnContentChangedListener(mContentChangedListener);
        getListView().setAdapter(mListAdapter);

        updateFinishButtonState();
        updateSelectCount();
    }
    
    /**
     * Handles the result of FolderViewList. select_back true leaves everything unchanged.
     * select_msg_none clears the returned type. select_all_data takes whatever arrays came back.
     * Any other result replaces only the returned type's arrays. Each path then refreshes the row
     * counts, the button and the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      switch (requestCode) {
          case PickBackupContactActivity.REQUEST_GET_MSG_IN:
              if (data != null) {
                  Bundle bundle = data.getExtras();
                  if (bundle != null) {
                      // A missing select_back reads as false, so results without it are processed.
                      if(true != bundle.getBoolean("select_back")) {
                      	boolean isSelectNone = bundle.getBoolean("select_msg_none");
                      	if(!isSelectNone) {
                      		boolean isSelectAll = bundle.getBoolean("select_all_data");
	                          if(true == isSelectAll) {
	                              // bundle.get returns null for a missing key, and null or empty
	                              // arrays leave the stored array unchanged in this branch.
	                              long[] smsinboxMsgs = (long[])bundle.get("select_smsinbox_msgs");
	                              if (smsinboxMsgs != null && smsinboxMsgs.length > 0) {
	                            	  mSelectSmsInboxMsgs = smsinboxMsgs;
	                              } 
	                              
	                              long[] smssentboxMsgs = (long[])bundle.get("select_smssentbox_msgs");
	                              if (smssentboxMsgs != null && smssentboxMsgs.length > 0) {
	                            	  mSelectSmsSentboxMsgs = smssentboxMsgs;
	                              }
	                              
	                              long[] mmsinboxMsgs = (long[])bundle.get("select_mmsinbox_msgs");
	                              if (mmsinboxMsgs != null && mmsinboxMsgs.length > 0) {
	                            	  mSelectMmsInboxMsgs = mmsinboxMsgs;
	                              } 
	                              
	                              long[] mmssentboxMsgs = (long[])bundle.get("select_mmssentbox_msgs");
	                              if (mmssentboxMsgs != null && mmssentboxMsgs.length > 0) {
	                            	  mSelectMmsSentboxMsgs = mmssentboxMsgs;
	                              }
	                              
	                              // A type counts as fully selected when either of its folders
	                              // came back. For example, 3 inbox ids and no sent ids set
	                              // mIsAllSmsSelect and put 3 on the SMS row, or its total if the
	                              // total is lower.
	                              if (smsinboxMsgs != null || smssentboxMsgs != null) {
	                            	  mIsAllSmsSelect = true;
	                              }
	                              
	                              if (mmsinboxMsgs != null || mmssentboxMsgs != null) {
	                            	  mIsAllMmsSelect = true;
	                              }
	                              
	                              int count = 0;
	                              if (smsinboxMsgs != null) {
	                            	  count += smsinboxMsgs.length;
	                              }
	                              if (smssentboxMsgs != null) {
	                            	  count += smssentboxMsgs.length;
	                              }
	                              // The SMS row is set to the returned count. updateListItemSelect
	                              // stores the row total when the count reaches it.
	                              updateListItemSelect(ItemData.TYPE_SMS, count);
	                              
	                              count = 0;
	                              if (mmsinboxMsgs != null) {
	                            	  count += mmsinboxMsgs.length;
	                              }
	                              if (mmssentboxMsgs != null) {
	                            	  count += mmssentboxMsgs.length;
	                              }
	                              updateListItemSelect(ItemData.TYPE_MMS, count);
	                          } else {
	                              // A missing type reads as 0, which is TYPE_SMS.
	                              int msgType = bundle.getInt("select_single_msgs_type");
	                              // The locals start as the stored arrays, and only the returned
	                              // type's pair is reassigned below; an empty returned array is
	                              // stored as null but still adds 0 to the count.
	                              long[] smsinboxMsgs = mSelectSmsInboxMsgs, smssentboxMsgs = mSelectSmsSentboxMsgs, mmsinboxMsgs = mSelectMmsInboxMsgs, mmssentboxMsgs = mSelectMmsSentboxMsgs;
	                              if (msgType == ItemData.TYPE_SMS) {
	                                  mIsAllSmsSelect = false;
	                                  
	                                  smsinboxMsgs = (long[])bundle.get("select_smsinbox_msgs");
		                              if (smsinboxMsgs != null && smsinboxMsgs.length > 0) {
		                            	  mSelectSmsInboxMsgs = smsinboxMsgs;
		                              } else {
		                            	  mSelectSmsInboxMsgs = null;
		                              }
		                              smssentboxMsgs = (long[])bundle.get("select_smssentbox_msgs");
		                              if (smssentboxMsgs != null && smssentboxMsgs.length > 0) {
		                            	  mSelectSmsSentboxMsgs = smssentboxMsgs;
		                              } else {
		                            	  mSelectSmsSentboxMsgs = null;
		                              }
	                              } else {
	                                  mIsAllMmsSelect = false;
	                                  
	                                  mmsinboxMsgs = (long[])bundle.get("select_mmsinbox_msgs");
		                              if (mmsinboxMsgs != null && mmsinboxMsgs.length > 0) {
		                            	  mSelectMmsInboxMsgs = mmsinboxMsgs;
		                              } else {
		                            	  mSelectMmsInboxMsgs = null;
		                              }
		                              mmssentboxMsgs = (long[])bundle.get("select_mmssentbox_msgs");
		                              if (mmssentboxMsgs != null && mmssentboxMsgs.length > 0) {
		                            	  mSelectMmsSentboxMsgs = mmssentboxMsgs;
		                              } else {
		                            	  mSelectMmsSentboxMsgs = null;
		                              }
	                              }
	                              
	                              int count1 = 0;
	                              if (smsinboxMsgs != null) {
	                            	  count1 += smsinboxMsgs.length;
	                              }
	                              if (smssentboxMsgs != null) {
	                            	  count1 += smssentboxMsgs.length;
	                              }
	                              // The row of the type that did not come back keeps the count of
	                              // its stored ids.
	                              updateListItemSelect(ItemData.TYPE_SMS, count1);
	                              
	                              count1 = 0;
	                              if (mmsinboxMsgs != null) {
	                            	  count1 += mmsinboxMsgs.length;
	                              }
	                              if (mmssentboxMsgs != null) {
	                            	  count1 += mmssentboxMsgs.length;
	                              }
	                              updateListItemSelect(ItemData.TYPE_MMS, count1);
	                          }
	                          
		                      // Refreshes the button text from the updated rows, then redraws the
		                      // list so each row shows its new select count.
		                      updateSelectCount();
	                          updateFinishButtonState();
	                              
	                          if (mListAdapter != null) {
	                              mListAdapter.notifyDataSetChanged();
	                          }
                          }  else {
                          	 // With nothing picked, only the returned type's ids and all-selected
                          	 // flag are cleared; the other type keeps its selection.
                          	 int msgType = bundle.getInt("select_single_msgs_type");
                          	 if(msgType == ItemData.TYPE_SMS) {
                          		 mIsAllSmsSelect = false;
                          		 mSelectSmsInboxMsgs = null;
                          		 mSelectSmsSentboxMsgs = null;
                          	 }else {
                          		 mIsAllMmsSelect = false;
                          		 mSelectMmsInboxMsgs = null;
                          		 mSelectMmsSentboxMsgs = null;
                          	 }
                          	 
                          	 // msgType doubles as the row index here, which holds because TYPE_SMS
                          	 // and TYPE_MMS are 0 and 1.
                          	 updateListItemSelect(msgType, 0);
                          	 
                          	 updateSelectCount();
	                         updateFinishButtonState();
	                              
	                         if (mListAdapter != null) {
	                              mListAdapter.notifyDataSetChanged();
	                         }
                          }
                      }
                  }
              }
              break;
          default:
              break;
      }
  }

    /**
     * Opens FolderViewList for one row. A fully selected row sends only is_select_all_msgs;
     * otherwise the stored non-empty id arrays of that type are sent. The result returns through
     * onActivityResult with the same request code.
     */
    protected void goToPickMsgsItem(ItemData item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // A row at 0/0 also counts as fully selected; getView disables the arrow of such rows.
        if (item.getSelect() == item.getTotal()) {

            bundle.putBoolean("is_select_all_msgs", true);
        } else {
            bundle.putBoolean("is_select_all_msgs", false);
            
            int type = item.getType();
            if (type == ItemData.TYPE_SMS) {
            	Log.d("back9", "#goToPickMsgsItem TYPE_SMS");
            	
            	if (mSelectSmsInboxMsgs != null && mSelectSmsInboxMsgs.length > 0) {
                    bundle.putLongArray("choosed_select_smsinbox_msg", mSelectSmsInboxMsgs);
                } 
            	if (mSelectSmsSentboxMsgs != null && mSelectSmsSentboxMsgs.length > 0) {
                    bundle.putLongArray("choosed_select_smssentbox_msg", mSelectSmsSentboxMsgs);
                } 
            } else if (ItemData.TYPE_MMS == type) {
            	Log.d("back9", "#goToPickMsgsItem TYPE_MMS");
            	
            	if (mSelectMmsInboxMsgs != null && mSelectMmsInboxMsgs.length > 0) {
                    bundle.putLongArray("choosed_select_mmsinbox_msg", mSelectMmsInboxMsgs);
                } 
            	if (mSelectMmsSentboxMsgs != null && mSelectMmsSentboxMsgs.length > 0) {
                    bundle.putLongArray("choosed_select_mmssentbox_msg", mSelectMmsSentboxMsgs);
                } 
            }
        }
        
        // Always set, together with the row's type, so the picker shows only that type and the
        // result names it in select_single_msgs_type.
        bundle.putBoolean("is_select_single_msgs", true);
        bundle.putInt("select_single_msgs_type", item.getType());
        intent.putExtras(bundle);
        intent.setClass(this, FolderViewList.class);
        startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_MSG_IN);
    }
    
    /**
     * type is used as the row index, which holds because rows are built in TYPE_SMS (0), TYPE_MMS
     * (1) order. A count at or above the total is stored as the total, for example 6 of 5 gives 5.
     */
    private void updateListItemSelect(int type, int selectNum) {
        int itemCount = 0;
    	if (mListAdapter != null) {
            itemCount = mListAdapter.getCount();
    	}
    	
		// A type at or beyond the row count is ignored instead of reaching getItem.
		if (type < itemCount) {
            ItemData item = null;
            if (mListAdapter != null) {
                item = (ItemData)mListAdapter.getItem(type);
            }
            if (item != null) {
            	if (selectNum < item.getTotal()) {
            		item.setSelect(selectNum);
            	} else {
            		item.setSelect(item.getTotal());
            	}
            }
        }
    }
    
    /**
     * When the SMS all-selected flag is set, the result is the summed count of the two SMS
     * cursors, with null or closed cursors counting as 0. Otherwise it is the summed length of the
     * two SMS id arrays. For example, 4 inbox rows and 2 sent rows give 6; arrays of length 3 and
     * null give 3. The value is not clamped to the total.
     */
    private int getSmsSelectCount() {
    	int count = 0;
    	int totalCount = 0;
    	
    	if (mLastQuerySmsInboxCur != null && !mLastQuerySmsInboxCur.isClosed()) {
        	totalCount += mLastQuerySmsInboxCur.getCount();
        }
    	if (mLastQuerySmsSentboxCur != null && !mLastQuerySmsSentboxCur.isClosed()) {
        	totalCount += mLastQuerySmsSentboxCur.getCount();
        }
    	
    	if (mIsAllSmsSelect) {
    		count = totalCount;
    	} else {
    		
    		if (mSelectSmsInboxMsgs != null && mSelectSmsInboxMsgs.length > 0) {
            	count += mSelectSmsInboxMsgs.length;
            }
    		if (mSelectSmsSentboxMsgs != null && mSelectSmsSentboxMsgs.length > 0) {
            	count += mSelectSmsSentboxMsgs.length;
            }
    	}
    	
    	return count;
    }
    
    /**
     * The MMS counterpart of getSmsSelectCount, using the two MMS cursors and arrays in the same
     * way.
     */
    private int getMmsSelectCount() {
    	int count = 0;
    	int totalCount = 0;
    	
    	if (mLastQueryMmsInboxCur != null && !mLastQueryMmsInboxCur.isClosed()) {
        	totalCount += mLastQueryMmsInboxCur.getCount();
        }
    	if (mLastQueryMmsSentboxCur != null && !mLastQueryMmsSentboxCur.isClosed()) {
        	totalCount += mLastQueryMmsSentboxCur.getCount();
        }
    	
    	if (mIsAllMmsSelect) {
    		count = totalCount;
    	} else {
    		
    		if (mSelectMmsInboxMsgs != null && mSelectMmsInboxMsgs.length > 0) {
            	count += mSelectMmsInboxMsgs.length;
            }
    		if (mSelectMmsSentboxMsgs != null && mSelectMmsSentboxMsgs.length > 0) {
            	count += mSelectMmsSentboxMsgs.length;
            }
    	}
    	
    	return count;
    }
	
    /**
     * Adds each row's stored total; the OK button compares it with getSelectCount to decide
     * select_all_data.
     */
    private int getAllTotalCount() {
    	int count = 0;
    	if (mListAdapter != null) {
            int itemCount = mListAdapter.getCount();
            for (int i = 0; i < itemCount; i++) {
                count += mListAdapter.getItemTotalCount(i);
            }
        }
    	
    	return count;
    }

    /**
     * Reads the select count stored on each row, not the id arrays, so it reflects the last call
     * to updateListItemSelect or setItemSelectAndTotal.
     */
    private int getSelectCount() {
    	int count = 0;
    	if (mListAdapter != null) {
            int itemCount = mListAdapter.getCount();
            for (int i = 0; i < itemCount; i++) {
                count += mListAdapter.getItemSelectCount(i);
            }
        }
    	
    	return count;
    }
    
    /**
     * Writes the label as the finish_select string followed by the count in parentheses, and
     * leaves the button enabled even at 0, where a click reports select_msg_none.
     */
    private void updateSelectCount() {
    	if (mBtnOk != null) {
            int count = getSelectCount();
            
            mBtnOk.setText(getResources().getString(R.string.finish_select) + " (" + count + ")");                
            
            mBtnOk.setEnabled(true);
        }
    }
    
    /**
     * Enables the OK button whatever the selection count is.
     */
    private void updateFinishButtonState() {
        getSelectCount();
        if (mBtnOk != null) {
            mBtnOk.setEnabled(true);
        }
    }

    /**
     * Adapter for the two rows, SMS at index 0 and MMS at index 1, each holding select and total
     * counts. The four cursors are kept so their counts give the totals and their observers report
     * changes, which onContentChanged forwards to the activity's listener. checkedList tracks row
     * ids separately from the displayed counts.
     */
    public  class ChooseMsgBackupAdapter extends BaseAdapter {

        /**
         * Bit tested in init; when it is set, content and data set observers are created for all
         * four cursors.
         */
        public static final int FLAG_REGISTER_CONTENT_OBSERVER = 2;

    	private LayoutInflater mInflater;
		private int mLayoutId;
        /*** Indicates whether to refresh a layout item upon content change */
        private OnContentChangedListener mOnContentChangedListener;
        /**
         * Row ids, which are the type values 0 and 1 boxed as Long, toggled by
         * revertItemCheckedByPosition and setAllSelect.
         */
        public List<Long> checkedList;

        /**
         * Stores the four cursors and, if FLAG_REGISTER_CONTENT_OBSERVER is
         * set in flags, registers content and data set observers on them.
         */
        void init(Context context, Cursor c_smsinbox,Cursor c_smssentbox,Cursor c_mmsinbox,Cursor c_mmssentbox, int flags) {
        	// The cursors are stored as given; this adapter closes them when swapCursor replaces
        	// them.
        	mSmsInboxCursor = c_smsinbox;
        	mSmsSentboxCursor = c_smssentbox;
        	mMmsInboxCursor = c_mmsinbox;
        	mMmsSentboxCursor = c_mmssentbox;
        	
        	mSmsInboxDataValid = c_smsinbox != null;
        	mSmsSentboxDataValid = c_smssentbox != null;
        	mMmsInboxDataValid = c_mmsinbox != null;
        	mMmsSentboxDataValid = c_mmssentbox != null;
            mContext = context;
            if ((flags & FLAG_REGISTER_CONTENT_OBSERVER) == FLAG_REGISTER_CONTENT_OBSERVER) {
                mSmsInboxChangeObserver = new ChangeObserver();
                mSmsSentboxChangeObserver = new ChangeObserver();
                mMmsInboxChangeObserver = new ChangeObserver();
                mMmsSentboxChangeObserver = new ChangeObserver();
                
                mSmsInboxDataSetObserver = new MyDataSetObserver();
                mSmsSentboxDataSetObserver = new MyDataSetObserver();
                mMmsInboxDataSetObserver = new MyDataSetObserver();
                mMmsSentboxDataSetObserver = new MyDataSetObserver();
            } else {
                mSmsInboxChangeObserver = null;
                mSmsSentboxChangeObserver = null;
                mMmsInboxChangeObserver = null;
                mMmsSentboxChangeObserver = null;
                
                mSmsInboxDataSetObserver = null;
                mSmsSentboxDataSetObserver = null;
                mMmsInboxDataSetObserver = null;
                mMmsSentboxDataSetObserver = null;
            }
            
            // Each cursor gets its own pair of observers, which swapCursor unregisters before
            // closing that cursor.
            if (c_smsinbox != null) {
            	if (mSmsInboxChangeObserver != null) {
            		c_smsinbox.registerContentObserver(mSmsInboxChangeObserver);
            	}
            	if (mSmsInboxDataSetObserver != null) {
            		c_smsinbox.registerDataSetObserver(mSmsInboxDataSetObserver);
            	}
            }
            if (c_smssentbox != null) {
            	if (mSmsSentboxChangeObserver != null) {
            		c_smssentbox.registerContentObserver(mSmsSentboxChangeObserver);
            	}
            	if (mSmsSentboxDataSetObserver != null) {
            		c_smssentbox.registerDataSetObserver(mSmsSentboxDataSetObserver);
            	}
            }
            
            if (c_mmsinbox != null) {
            	if (mMmsInboxChangeObserver != null) {
            		c_mmsinbox.registerContentObserver(mMmsInboxChangeObserver);
            	}
            	if (mMmsInboxDataSetObserver != null) {
            		c_mmsinbox.registerDataSetObserver(mMmsInboxDataSetObserver);
            	}
            }
            if (c_mmssentbox != null) {
            	if (mMmsSentboxChangeObserver != null) {
            		c_mmssentbox.registerContentObserver(mMmsSentboxChangeObserver);
            	}
            	if (mMmsSentboxDataSetObserver != null) {
            		c_mmssentbox.registerDataSetObserver(mMmsSentboxDataSetObserver);
            	}
            }
        }

        /**
         * Resets both rows from the new cursors' counts and the given select counts, then installs
         * the cursors. With all four null, both rows become 0/0 and the old cursors are closed.
         */
        public void changeCursor(Cursor smsinboxcursor,Cursor smssentboxcursor,Cursor mmsinboxcursor,Cursor mmssentboxcursor, int smsSelectCount, int mmsSelectCount) {
        	
             initListItemData();
        	
        	setItemSelectAndTotal(smsinboxcursor, smssentboxcursor, mmsinboxcursor, mmssentboxcursor, smsSelectCount, mmsSelectCount);
        	
        	this.swapCursor(smsinboxcursor,smssentboxcursor,mmsinboxcursor,mmssentboxcursor);
        }
        
        /**
         * For each of the four slots whose cursor changed, unregisters the observers from the old
         * cursor, closes it if open, and registers them on the new cursor. If no slot received a
         * non-null cursor, all valid flags are cleared and observers are told the data is invalid;
         * otherwise they are told it changed. It always returns null.
         */
        public Cursor swapCursor(Cursor newSmsInboxCursor,Cursor newSmsSentboxCursor,Cursor newMmsInboxCursor,Cursor newMmsSentboxCursor) {
			boolean firstinit = false;
            if (newSmsInboxCursor != mSmsInboxCursor) {
                Cursor oldCursor = mSmsInboxCursor;
                if (oldCursor != null) {
                    if (mSmsInboxChangeObserver != null) oldCursor.unregisterContentObserver(mSmsInboxChangeObserver);
                    if (mSmsInboxDataSetObserver != null) oldCursor.unregisterDataSetObserver(mSmsInboxDataSetObserver);
                }
                if (oldCursor != null && !oldCursor.isClosed()) oldCursor.close();
                mSmsInboxCursor = newSmsInboxCursor;
                if (mSmsInboxCursor != null) {
                    if (mSmsInboxChangeObserver != null) mSmsInboxCursor.registerContentObserver(mSmsInboxChangeObserver);
                    if (mSmsInboxDataSetObserver != null) mSmsInboxCursor.registerDataSetObserver(mSmsInboxDataSetObserver);
                    mSmsInboxDataValid = true;
                    // notify the observers about the new cursor
                    firstinit = true;
                }
            }

            if (newSmsSentboxCursor != mSmsSentboxCursor) {
                Cursor oldSentboxCursor = mSmsSentboxCursor;
                 
                if (oldSentboxCursor != null) {
                    if (mSmsSentboxChangeObserver != null) oldSentboxCursor.unregisterContentObserver(mSmsSentboxChangeObserver);
                    if (mSmsSentboxDataSetObserver != null) oldSentboxCursor.unregisterDataSetObserver(mSmsSentboxDataSetObserver);
                }
                if (oldSentboxCursor != null && !oldSentboxCursor.isClosed()) oldSentboxCursor.close();
                mSmsSentboxCursor = newSmsSentboxCursor;
                if (mSmsSentboxCursor != null) {
                    if (mSmsSentboxChangeObserver != null) mSmsSentboxCursor.registerContentObserver(mSmsSentboxChangeObserver);
                    if (mSmsSentboxDataSetObserver != null) mSmsSentboxCursor.registerDataSetObserver(mSmsSentboxDataSetObserver);
                    mSmsSentboxDataValid = true;
                    // notify the observers about the new cursor
                    firstinit = true;
                } 
            }
            
            if (newMmsInboxCursor != mMmsInboxCursor) {
                Cursor oldCursor = mMmsInboxCursor;
                if (oldCursor != null) {
                    if (mMmsInboxChangeObserver != null) oldCursor.unregisterContentObserver(mMmsInboxChangeObserver);
                    if (mMmsInboxDataSetObserver != null) oldCursor.unregisterDataSetObserver(mMmsInboxDataSetObserver);
                }
                if (oldCursor != null && !oldCursor.isClosed()) oldCursor.close();
                mMmsInboxCursor = newMmsInboxCursor;
                if (mMmsInboxCursor != null) {
                    if (mMmsInboxChangeObserver != null) mMmsInboxCursor.registerContentObserver(mMmsInboxChangeObserver);
                    if (mMmsInboxDataSetObserver != null) mMmsInboxCursor.registerDataSetObserver(mMmsInboxDataSetObserver);
                    mMmsInboxDataValid = true;
                    // notify the observers about the new cursor
                    firstinit = true;
                }
            }

            if (newMmsSentboxCursor != mMmsSentboxCursor) {
                Cursor oldMmsSentboxCursor = mMmsSentboxCursor;
                 
                if (oldMmsSentboxCursor != null) {
                    if (mMmsSentboxChangeObserver != null) oldMmsSentboxCursor.unregisterContentObserver(mMmsSentboxChangeObserver);
                    if (mMmsSentboxDataSetObserver != null) oldMmsSentboxCursor.unregisterDataSetObserver(mMmsSentboxDataSetObserver);
                }
                if (oldMmsSentboxCursor != null && !oldMmsSentboxCursor.isClosed()) oldMmsSentboxCursor.close();
                mMmsSentboxCursor = newMmsSentboxCursor;
                if (mMmsSentboxCursor != null) {
                    if (mMmsSentboxChangeObserver != null) mMmsSentboxCursor.registerContentObserver(mMmsSentboxChangeObserver);
                    if (mMmsSentboxDataSetObserver != null) mMmsSentboxCursor.registerDataSetObserver(mMmsSentboxDataSetObserver);
                    mMmsSentboxDataValid = true;
                    // notify the observers about the new cursor
                    firstinit = true;
                } 
            }
            // Reached with all four new cursors null, or with all four unchanged; in both cases
            // the data is reported invalid.
            if (!firstinit) {
                mSmsInboxDataValid = mSmsSentboxDataValid = mMmsInboxDataValid = mMmsSentboxDataValid = false;
                notifyDataSetInvalidated();
            } else
        	notifyDataSetChanged();

            return null;
        }

        /**
         * Always registers observers and builds the two rows. Null cursors give totals of 0, so
         * the placeholder in onCreate shows 0/0 for both rows.
         */
        public ChooseMsgBackupAdapter(Context context, int resource, Cursor smsinboxcursor,Cursor smssentboxcursor,Cursor mmsinboxcursor,Cursor mmssentboxcursor, int smsSelectCount, int mmsSelectCount) {
            init(context, smsinboxcursor,smssentboxcursor,mmsinboxcursor,mmssentboxcursor, FLAG_REGISTER_CONTENT_OBSERVER);
            mContext = context;
            mLayoutId = resource;
            mInflater = LayoutInflater.from(context);
            checkedList = new ArrayList<Long>();

        	initListItemData();
        	setItemSelectAndTotal(smsinboxcursor, smssentboxcursor, mmsinboxcursor, mmssentboxcursor, smsSelectCount, mmsSelectCount);
        }
        
        /**
         * Creates the row list only once, SMS first and MMS second; updateListItemSelect and the
         * activity's callers rely on that order to use the type as index.
         */
        private void initListItemData() {
        	if (mDataList == null) {
                mDataList = new ArrayList<ItemData>();
                if (mDataList != null) {
                    mDataList.add(new ItemData(ItemData.TYPE_SMS, true, 0, 0));
                    mDataList.add(new ItemData(ItemData.TYPE_MMS, true, 0, 0));
                }
            }
        }
        
        /**
         * Adds the counts of the cursors that are non-null and open. For example, an open inbox
         * with 4 rows and a closed sent cursor give 4.
         */
        private int getTotalFromCursor(Cursor inboxcursor, Cursor sentboxcursor) {
            int count = 0;
            
            if (inboxcursor != null && !inboxcursor.isClosed()) {
                count += inboxcursor.getCount();
            }
            if (sentboxcursor != null && !sentboxcursor.isClosed()) {
                count += sentboxcursor.getCount();
            }
            
            return count;
        }
        
        /**
         * Sets the item select and total fields.
         * 
         * @param smsinboxcursor
         *            SMS inbox cursor
         * @param smssentboxcursor
         *            SMS sentbox cursor
         * @param mmsinboxcursor
         *            MMS inbox cursor
         * @param mmssentboxcursor
         *            MMS sentbox cursor
         */
        private void setItemSelectAndTotal(Cursor smsinboxcursor, Cursor smssentboxcursor,
                Cursor mmsinboxcursor, Cursor mmssentboxcursor,int smsSelectCount, int mmsSelectCount) {
            // A null row at either index causes both rows to be rebuilt before counts are written,
            // so the SMS and MMS order is kept.
            if (mDataList != null) {
                ItemData item = mDataList.get(0);
                if(null == item){
                    mDataList.clear();
                    mDataList.add(new ItemData(ItemData.TYPE_SMS, true, 0, 0));
                    mDataList.add(new ItemData(ItemData.TYPE_MMS, true, 0, 0));
                    item = mDataList.get(0);
                }
                // The select count is stored as given and is not clamped to the total computed
                // next.
                item.setSelect(smsSelectCount);
                item.setTotal(getTotalFromCursor(smsinboxcursor, smssentboxcursor));

                item = mDataList.get(1);
                if (null == item) {
                    mDataList.clear();
                    mDataList.add(new ItemData(ItemData.TYPE_SMS, true, 0, 0));
                    mDataList.add(new ItemData(ItemData.TYPE_MMS, true, 0, 0));
                    item = mDataList.get(1);
                }
                item.setSelect(mmsSelectCount);
                item.setTotal(getTotalFromCursor(mmsinboxcursor, mmssentboxcursor));
            }
        }

        /**
         * Set listener for content change.
         */
        public void setOnContentChangedListener(OnContentChangedListener l) {
            mOnContentChangedListener = l;
        }
        /**
         * Forwards a change to the listener when at least one of the four cursors is non-null and
         * open. After onPause has closed them all, changes are not forwarded.
         */
        protected void onContentChanged() {
            if (mSmsInboxCursor == null || mSmsInboxCursor.isClosed()){
                if (mSmsSentboxCursor == null || mSmsSentboxCursor.isClosed()) {
                    if (mMmsInboxCursor == null || mMmsInboxCursor.isClosed()) {
                        if (mMmsSentboxCursor != null && !mMmsSentboxCursor.isClosed()
                                && mOnContentChangedListener != null) {
                            mOnContentChangedListener.onContentChanged(this);
                        }
                    } else {
                        if (mOnContentChangedListener != null) {
                            mOnContentChangedListener.onContentChanged(this);
                        }
                    }
                } else {
                    if (mOnContentChangedListener != null) {
                        mOnContentChangedListener.onContentChanged(this);
                    }
                }
            } else {
                if (mOnContentChangedListener != null) {
                    mOnContentChangedListener.onContentChanged(this);
                }
            }
        }

        /**
         * Replaces the row list directly; callers that index by type expect SMS at 0 and MMS at 1.
         */
        public void changeData(ArrayList<ItemData> list) {
			mDataList = list;
		}

		/**
		 * Returns 0 when no list exists, which makes updateListItemSelect skip the update.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (mDataList != null){
				count = mDataList.size();
			}
			
			return count;
		}
		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}
		
		/**
		 * Stores the count without clamping; updateListItemSelect is the path that clamps to the
		 * total.
		 */
		public void setSelectCount(int position, int count) {
			ItemData item = mDataList.get(position);
			if (item != null) {
				item.setSelect(count);
			}
		}
		
		public int getItemTotalCount(int position) {
			int res = 0;
			ItemData item = mDataList.get(position);
			if (item != null) {
				res = item.getTotal();
			}
			
			return res;
		}
		
		public int getItemSelectCount(int position) {
			int res = 0;
			ItemData item = mDataList.get(position);
			if (item != null) {
				res = item.getSelect();
			}
			
			return res;
		}

		/**
		 * The row id is the type, so ids are 0 and 1 and match the Long values kept in
		 * checkedList.
		 */
		@Override
		public long getItemId(int position) {
			return mDataList.get(position).getType();
		}
	    private ArrayList<ItemData> mDataList;

	    /**
	     * The click handler goes on the arrow container, so only that area opens the picker.
	     */
	    private void setRigthArrowListner(View view,View.OnClickListener lisnter){
			 View right_arrow_View= view.findViewById(R.id.right_arraw_container);
			 if (right_arrow_View != null) {
			 	right_arrow_View.setOnClickListener(lisnter);
			 }
	   	}
	    /**
	     * Reuses convertView when given. The label shows select and total counts, and rows with a
	     * total of 0 are dimmed with a hidden, disabled arrow.
	     */
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (mDataList == null)return null;
		    view = convertView;

		    if (view == null) {
		    	view = mInflater.inflate(mLayoutId, parent, false);
		    }

		    final ItemData item = mDataList.get(position);
		    final View content = view.findViewById(R.id.item_content);

		    // A new listener bound to this position's item is set on every bind, so a recycled
		    // view never opens the picker for a previous row.
		    View.OnClickListener rightArrowClickLisnter=new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						goToPickMsgsItem(item);
					}
			};
			setRigthArrowListner(view,rightArrowClickLisnter);
		    TextView textView = view.findViewById(R.id.item_text);
		    final CheckBox chxbox = view.findViewById(R.id.item_checkbox);
		    if (chxbox != null) {
		        chxbox.setVisibility(View.GONE);
		    }
		    
		    // With Chinese as the language, the numbers get the select and total labels; otherwise
		    // a row with 3 of 5 chosen reads as its name followed by (3/5).
		    StringBuilder sb = new StringBuilder();
    		sb.append(getString(item.getTextId()));
            sb.append(" (");
            if(true == FileUtils.isChineseLanguage()){
                sb.append(getString(R.string.select));
                sb.append(":" + item.getSelect());
                sb.append("/");
                sb.append(getString(R.string.total));
                sb.append(":" + item.getTotal());
            }else{
                sb.append(item.getSelect());
                sb.append("/");
                sb.append(item.getTotal());
            }
            sb.append(")");
            textView.setText(sb.subSequence(0, sb.length()));
		    
		    int count = item.getTotal();
    	    if (count > 0) {
    	        content.setAlpha(ENABLE_ALPHA);
    	    } else {
    	        content.setAlpha(DISABLE_ALPHA);

    	        // Only a row with no messages has its content click listener removed; rows with
    	        // messages keep whatever the layout set.
    	        content.setOnClickListener(null);
    	    }
    	    
    	    ImageView rightArrawImage = view.findViewById(R.id.right_arraw);
    	    View right_arraw_container = view.findViewById(R.id.right_arraw_container);
    	    if (rightArrawImage != null) {
    	        // The arrow is shown and enabled only when the row has messages, matching
    	        // isEnabled.
    	        if (item.getTotal() > 0) {
    	            rightArrawImage.setVisibility(View.VISIBLE);
    	        } else {
    	            rightArrawImage.setVisibility(View.INVISIBLE);
    	        }
    	        
    	        if (item.getTotal() == 0) {
                    rightArrawImage.setEnabled(false);
                    if (right_arraw_container != null) {
                        right_arraw_container.setEnabled(false);
                    }
                } else {
                    rightArrawImage.setEnabled(true);
                    if (right_arraw_container != null) {
                        right_arraw_container.setEnabled(true);
                    }
                }
    	    }

		    return view;
		}
	    
		/**
		 * A row can be clicked only when its total is above 0; a null item reads as disabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			ItemData item = mDataList.get(position);
			return item != null ? (item.getTotal() > 0) : false;
		}
		
		/**
	     * Toggles the check state of an item.
	     * 
	     * @param position
	     */
	    public void revertItemCheckedByPosition(int position) {
	        // Only enabled rows toggle. The refresh goes to mListAdapter, the activity's current
	        // adapter, which may be a newer one than this.
	        if (isEnabled(position)) {
	          long id = getItemId(position);
	          
	          if (hasSelectedItem(id)) {
	          	removeSelected(id);
	          } else {
	          	addSelected(id);
	          }
	          
	          updateFinishButtonState();
			  updateSelectCount();
			  
			  if (mListAdapter != null) {
                  mListAdapter.notifyDataSetChanged();
              }
	        }
	    }
	    
	    /**
	     * Always false for a disabled row, even when its id is in checkedList.
	     */
	    public boolean isItemCheckedByPosition(int position) {
	    	boolean isSelect = false;
	    	
	        if (isEnabled(position)) {
	          long id = getItemId(position);
	          
	          isSelect = hasSelectedItem(id);
	        }
	        
	        return isSelect;
	    }

	    /**
	     * Add item to checked list.
	     * 
	     * @param listId
	     */
	    public void addSelected(Long listId) {
	    	// The contains check keeps each row id in the list at most once.
	    	if (!checkedList.contains(listId)) {
	    		checkedList.add(listId);
	    	}
	    }

	    /**
	     * Remove item from checked list.
	     * 
	     * @param listId
	     */
	    public void removeSelected(Long listId) {
	    	// The parameter is a Long, so List.remove(Object) runs and removes the matching id by
	    	// value, not the element at that index.
	    	checkedList.remove(listId);
	    }

	    /**
	     * Clear all checked items.
	     * 
	     */
	    public void clearstate() {
	    	// Called from onDestroy; the row counts are not affected.
	    	checkedList.clear();
	    }

	    /**
	     * Test whether this item had been checked.
	     * 
	     * @param listId
	     * @return
	     */
	    public boolean hasSelectedItem(Long listId) {
	    	// Matches by Long equality, so an id must be boxed as Long, not Integer, to be found.
	    	boolean res = checkedList.contains(listId);
	    	
	    	return res;
	    }

	    /**
	     * Get all checked item.
	     * 
	     * @return
	     */
	    public List<Long> getItemList() {
	        return checkedList;
	    }

	    /**
	     * Get the number of items had been checked.
	     * 
	     * @return
	     */
	    public int getSelectedNumber() {
	    	// A null list reads as 0 selected.
	    	return (null == checkedList) ? 0 : checkedList.size();
	    }
	    
	    /**
	     * set All selected
	     */
	    public void setAllSelect() {
	    	// Adds each row's type as a Long id, skipping ids already present.
	    	if (mDataList != null && mDataList.size() > 0) {
            	Iterator<ItemData> iter = mDataList.iterator();
                while(iter.hasNext()) {
                    ItemData item = iter.next();
                    if (item != null) {
                    	int type = item.getType();
                    	// The cast makes the value box to Long; an Integer would never equal the
                    	// Long ids in checkedList.
                    	if (!checkedList.contains((long)type)) {
                    		checkedList.add((long)type);
                    	}
                    }
                }
            }
	    }
	    
		/**
		 * Reports content changes of the cursor it is registered on to onContentChanged, which can
		 * lead to a new query chain.
		 */
		private class ChangeObserver extends ContentObserver {
			public ChangeObserver() {
			    // The Handler is created on the thread that builds the adapter, the main thread
			    // here, so onChange runs there.
			    super(new Handler());
			}

			/**
			 * Returns true, so changes notified by this process are delivered as well.
			 */
			@Override
			public boolean deliverSelfNotifications() {
			    return true;
			}

			@Override
			public void onChange(boolean selfChange) {
			    onContentChanged();
			     
			}
		}
		
		/**
		 * Passes cursor data set events on to this adapter's own observers, such as the ListView.
		 */
		private class MyDataSetObserver extends DataSetObserver {
			@Override
			public void onChanged() {
			    mSmsInboxDataValid = mSmsSentboxDataValid = mMmsInboxDataValid = mMmsSentboxDataValid = true;
			    
			    notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
			    mSmsInboxDataValid = mSmsSentboxDataValid = mMmsInboxDataValid = mMmsSentboxDataValid = true;
			    
			    notifyDataSetInvalidated();
			}
		}
		
		/**
		 * Set in init and again in the constructor to the same context.
		 */
		protected Context mContext;
		
	    /**
	     * Set in init and swapCursor to record whether each slot holds a cursor.
	     */
	    protected boolean mSmsInboxDataValid;
	    protected boolean mSmsSentboxDataValid;
	    protected boolean mMmsInboxDataValid;
	    protected boolean mMmsSentboxDataValid;
	    
		/**
		 * The cursors installed by init or swapCursor; swapCursor closes the ones it replaces.
		 */
		protected Cursor mSmsInboxCursor;
		protected Cursor mSmsSentboxCursor;
		protected Cursor mMmsInboxCursor;
		protected Cursor mMmsSentboxCursor;
		
		/**
		 * Content observers, one per cursor slot, created in init when the register flag is set.
		 */
		protected ChangeObserver mSmsInboxChangeObserver;
		protected ChangeObserver mSmsSentboxChangeObserver;
		protected ChangeObserver mMmsInboxChangeObserver;
		protected ChangeObserver mMmsSentboxChangeObserver;
		
		/**
		 * Data set observers, one per cursor slot, created together with the content observers.
		 */
		protected DataSetObserver mSmsInboxDataSetObserver;
		protected DataSetObserver mSmsSentboxDataSetObserver;
		protected DataSetObserver mMmsInboxDataSetObserver;
		protected DataSetObserver mMmsSentboxDataSetObserver;
	}

    /**
     * One list row: its type, an enable flag, and the select and total counts shown by getView.
     */
    private class ItemData
    {
        /**
         * These values double as the row's index in the list and as its id in checkedList.
         */
        public static final int TYPE_SMS = 0;
        public static final int TYPE_MMS = 1;
        
        public int mType;
        public int mTotal = 0;
        public int mSelect = 0;
        /**
         * Leaves the select and total counts at 0.
         */
        public ItemData(int type, boolean isEnable){

            mType = type;
            mIsEnable = isEnable;
        }

        public ItemData(int type, boolean isEnable, int select, int total) {
        	mType = type;
        	mIsEnable = isEnable;
        	mSelect = select;
        	mTotal = total;
        }
        
        /**
         * Any type other than TYPE_MMS, including unknown ones, uses the SMS name.
         */
        public int getTextId() {
            int ret = R.string.sms_name;
            switch (mType) {
	            case TYPE_SMS:
	                ret = R.string.sms_name;
	                break;
	                
	            case TYPE_MMS:
	                ret = R.string.mms_name;
	                break;
	                
	            default:
	                break;
            }

            return ret;
        }

        public int getType() {
            return mType;
        }
        
        public boolean mIsEnable;
        public boolean isEnable() {
            return mIsEnable;
        }
        
        public void setEnable(boolean enable) {
            mIsEnable = enable;
        }
        
        /*** Set total value for item */
        public void setTotal(int total) {
        	mTotal = total;
        }
        
        /*** Get the value of total */
        public int getTotal() {
        	return mTotal;
        }
        
        public void setSelect(int para) { 
        	mSelect = para; 
        }
        
        public int getSelect() { 
        	return mSelect; 
        }
    } 
    
    /**
     * Called by ChooseMsgBackupAdapter when an observed cursor reports a content change, passing
     * that adapter.
     */
    public interface OnContentChangedListener {
        void onContentChanged(ChooseMsgBackupAdapter adapter);
    }
    
    /**
     * Part of CheckedListActivity.OnCheckedCountChangedListener; the method body is empty.
     */
    @Override
    public void onCheckedCountChanged() {
    }
    
    /**
     * Closes each stored query cursor that is still open but keeps the references, so counts read
     * from them afterwards are 0 until a new chain replaces them.
     */
    private void releaseAllMsgCursor() {
        if (mLastQuerySmsInboxCur != null) {
            if (!mLastQuerySmsInboxCur.isClosed()) {
                mLastQuerySmsInboxCur.close();
            }
        }
        if (mLastQuerySmsSentboxCur != null) {
            if (!mLastQuerySmsSentboxCur.isClosed()) {
                mLastQuerySmsSentboxCur.close();
            }
        }
        
        if (mLastQueryMmsInboxCur != null) {
            if (!mLastQueryMmsInboxCur.isClosed()) {
                mLastQueryMmsInboxCur.close();
            }
        }
        if (mLastQueryMmsSentboxCur != null) {
            if (!mLastQueryMmsSentboxCur.isClosed()) {
                mLastQueryMmsSentboxCur.close();
            }
        }
    }
    
    /**
     * For each type marked fully selected, copies column 0 of every row of its two cursors into
     * that folder's id array; the value is read as an int and stored as a long. Folders with a
     * null, closed or empty cursor keep their current array.
     */
    private void initAllSelectMsg() {
		if (mIsAllSmsSelect) {
			if (mLastQuerySmsInboxCur != null             
					&& !mLastQuerySmsInboxCur.isClosed()) {
				int count = mLastQuerySmsInboxCur.getCount();
				if (count > 0) {
					// The array is reallocated only when its length differs from the row count.
					// For example, 3 rows with a stored array of length 2 give a new long[3].
					if (mSelectSmsInboxMsgs == null || mSelectSmsInboxMsgs.length != count) {
						mSelectSmsInboxMsgs = new long[count];
					}

					int i = 0;
					try {
						// A fresh query cursor starts before its first row, so the loop reads rows
						// in date-descending order. Any exception is swallowed and leaves the
						// array partly filled.
						while (mLastQuerySmsInboxCur.moveToNext()) {
							mSelectSmsInboxMsgs[i] = mLastQuerySmsInboxCur.getInt(0);
							
							i++;
						}
						
						// Leaves the cursor on its first row after the copy.
						mLastQuerySmsInboxCur.moveToFirst(); 
					} catch(Exception e) {
					
					}
				}
			}
			if (mLastQuerySmsSentboxCur != null             
					&& !mLastQuerySmsSentboxCur.isClosed()) {
				int count = mLastQuerySmsSentboxCur.getCount();
                if (count > 0) {
                    if (mSelectSmsSentboxMsgs == null || mSelectSmsSentboxMsgs.length != count) {
                        mSelectSmsSentboxMsgs = new long[count];
                    }

                    int i = 0;
                    try {
	                    while (mLastQuerySmsSentboxCur.moveToNext()) {
	                        mSelectSmsSentboxMsgs[i] = mLastQuerySmsSentboxCur.getInt(0);
	                        
	                        i++;
	                    }
	                    
	                    mLastQuerySmsSentboxCur.moveToFirst(); 
                    } catch(Exception e) {
                    
                    }
                }
			}
		}

		if (mIsAllMmsSelect) {
			if (mLastQueryMmsInboxCur != null             
					&& !mLastQueryMmsInboxCur.isClosed()) {
				int count = mLastQueryMmsInboxCur.getCount();
                if (count > 0) {
                    if (mSelectMmsInboxMsgs == null || mSelectMmsInboxMsgs.length != count) {
                        mSelectMmsInboxMsgs = new long[count];
                    }

                    int i = 0;
                    try {
	                    while (mLastQueryMmsInboxCur.moveToNext()) {
	                        mSelectMmsInboxMsgs[i] = mLastQueryMmsInboxCur.getInt(0);
	                        
	                        i++;
	                    }
	                    
	                    mLastQueryMmsInboxCur.moveToFirst(); 
                    } catch(Exception e) {
                    
                    }
                }
			}
			if (mLastQueryMmsSentboxCur != null             
					&& !mLastQueryMmsSentboxCur.isClosed()) {
				int count = mLastQueryMmsSentboxCur.getCount();
                if (count > 0) {
                    if (mSelectMmsSentboxMsgs == null || mSelectMmsSentboxMsgs.length != count) {
                        mSelectMmsSentboxMsgs = new long[count];
                    }

                    int i = 0;
                    try {
	                    while (mLastQueryMmsSentboxCur.moveToNext()) {
	                        mSelectMmsSentboxMsgs[i] = mLastQueryMmsSentboxCur.getInt(0);
	                        
	                        i++;
	                    }
	                    
	                    mLastQueryMmsSentboxCur.moveToFirst(); 
                    } catch(Exception e) {
                    
                    }
                }
			}
		}
    }

    /**
     * The Up button finishes without calling setResult, so the caller gets RESULT_CANCELED with no
     * data and keeps its earlier selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
           finish();
           result=true;
           break;
        default:
            result=super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}

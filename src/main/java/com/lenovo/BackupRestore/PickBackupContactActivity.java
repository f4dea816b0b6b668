/*
 * Shows a checkable list of contacts and returns the checked contact ids to the activity that
 * started it. The contacts come from the contacts provider and, depending on a feature flag, from
 * SIM records. onCreate reads the incoming extras to pick a source type and any preselected ids,
 * then starts a ReadContactTask. The task's background pass fills two parallel lists (row maps and
 * contact ids), and its UI-thread completion either builds a ContactAdapter or hands the new lists
 * to the existing one. The adapter owns the set of checked ids, which item clicks and the
 * select-all button toggle; onPause copies that set into mSavedCheckedList so the reload started
 * in onResume can restore it. Pressing OK packs the source, the checked ids and the all/none flags
 * into a result intent and finishes.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.SIMInfo;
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

import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickBackupContactActivity extends ListActivity {
    private static String CLASS_TAG = "BackupRestore";
    /**
     * Bundle keys. CONTACT_FROM is read from the incoming extras, and together with
     * SELECT_CONTACTS, SELECT_ALL_DATA, SELECT_ALL_DATA_COUNT and SELECT_CONTACT_NONE it is
     * written to the result built by the OK button.
     */
    public static final String SELECT_CONTACTS = "select_contacts";
    public static final String SELECT_BACK = "select_back";
    public static final String CONTACT_FROM = "contact_from";
    public static final String SELECT_PHONE_CONTACTS = "select_phone_contacts";
    public static final String SELECT_SIM1_CONTACTS = "select_sim1_contacts";
    public static final String SELECT_SIM2_CONTACTS = "select_sim2_contacts";
    public static final String SELECT_MSG_NONE = "select_msg_none";
    public static final String SELECT_CONTACT_NONE = "select_contact_none";
    public static final String SELECT_INBOX_MSGS = "select_inbox_msgs";
    public static final String SELECT_SENTBOX_MSGS = "select_sentbox_msgs";
    public static final String SELECT_SMSINBOX_MSGS = "select_smsinbox_msgs";
    public static final String SELECT_SMSSENTBOX_MSGS = "select_smssentbox_msgs";
    public static final String SELECT_MMSINBOX_MSGS = "select_mmsinbox_msgs";
    public static final String SELECT_MMSSENTBOX_MSGS = "select_mmssentbox_msgs";
    public static final String SELECT_APPS_NAME = "select_apps_name";
    public static final String SELECT_APPS_INDEX = "select_apps_index";
    public static final String SELECT_ALL_DATA = "select_all_data";
    public static final String SELECT_ALL_DATA_COUNT = "select_all_data_count";
    /**
     * Map key for the phone number in each row map; it sits next to DISPLAY_NAME in the adapter's
     * from array, so the two TextViews of a row get the name and the number.
     */
    private static final String PHONE_NUM = "phone_num";
    static final String[] PHONE_EMAIL_PROJECTION = new String[] {
            android.provider.BaseColumns._ID,
            android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
            android.provider.ContactsContract.CommonDataKinds.Phone.LABEL,
            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
            android.provider.ContactsContract.Contacts.DISPLAY_NAME,
            android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
    };
    
    /**
     * REQUEST_GET_CONTACT_IN also serves as the result code passed to setResult when OK is
     * pressed.
     */
    public static final int REQUEST_GET_CONTACT_IN = 1050;
    public static final int REQUEST_GET_MSG_IN = 1051;
    public static final int REQUEST_GET_APP_IN = 1052;
    /**
     * Ids preselected by the caller through the choosed_select_contacts extra, overwritten with
     * the adapter's checked ids when OK is pressed; it stays null when the caller passed none.
     */
    protected List<Long> mSelectContacts = null;
    private Button mBtnOk = null;
    private Button mBtnSelectAll = null; 
    /**
     * Source reported back under CONTACT_FROM, holding a ContactFrom value (the initial 1 equals
     * ContactFrom.PHONE); onCreate sets it from the chosen type.
     */
    private int mIContactIn =1;
    private final static String DISPLAY_NAME = android.provider.ContactsContract.Contacts.DISPLAY_NAME; 
    private CheckBox mCheckBox;
    private CheckBox mSelectedCheckBox;
    private int mSimCount = 0;
    /**
     * Contacts column filtered in doInBackground: the PHONE_CONTACT case matches -1, and the SIM
     * cases match 1, 2 or a SIM id.
     */
    public final static String COLUMN_SIM_SOURCE_TYPE = "indicate_phone_or_sim_contact";
    public  static final Uri People_URI = android.provider.ContactsContract.Contacts.CONTENT_URI;

    protected ListView mListView;
    protected ContactAdapter mListAdapter = null;

    private SimpleLoadingDialog mLoadingDialog;

    /**
     * Message codes handled by mHandler: MSG_START shows the loading dialog, and MSG_FINISH
     * installs the adapter, refreshes the buttons and hides the dialog.
     */
    public static final int MSG_START = 1;
    public static final int MSG_FINISH = 2;
    
    private boolean mCheckChangedFromItem = false;
    /**
     * Taken from the is_select_all_contacts extra; when true, every loaded contact starts checked
     * instead of only the preselected ids.
     */
    private boolean mIsAllSelect = false;
    /**
     * Contact ids in the same order as the row maps of the current read, so index i in both lists
     * describes the same row; SIM entries carry the 100000 offset.
     */
    private List<Long> mContactList = null;

    private final static int QUERY_TOKEN = 1;
    /**
     * Source type codes passed to ReadContactTask. They differ from the ContactFrom values
     * (SIM1_CONTACT is 3 while ContactFrom.SIM1 is 2), and getLastChooseContactFrom maps one to
     * the other.
     */
    private final static int ALL_CONTACT = 1; /*Phone + SIM1 + SIM2 (Contacts)*/
    private final static int PHONE_CONTACT = 2; /* Phone Contact */
    private final static int SIM1_CONTACT = 3; /* Sim1 Contact */
    private final static int SIM2_CONTACT = 4; /*Sim2 Contact */
    private final static int PHONE_SIM1_CONTACT = 5; /*Phone+Sim1 Contact*/
    private final static int PHONE_SIM2_CONTACT = 6; /*Phone+Sim2 Contact*/
    private final static int SIM1_SIM2_CONTACT = 7; /*Sim1+Sim2 Contact*/
    private final static String CLAUSE_ONLY_VISIBLE = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
    private final static int GEMINI_SIM_1 = 0;
    private final static int GEMINI_SIM_2 = 1;
    
    /**
     * Set once in setupViews from the CONTACT_FROM extra and read again on every onResume to
     * choose what to reload.
     */
    private int mLastChooseContactType = ALL_CONTACT;
    /**
     * Snapshot of the checked ids taken in onPause. It stays null until the first pause, and
     * changeData uses that null to tell a first load from a reload.
     */
    private ArrayList<Long> mSavedCheckedList = null;
    /**
     * Row count at the last pause; changeData compares it with the new row count and with the size
     * of the saved checked set.
     */
    private int mOldListCount = 0;
    /**
     * Loads rows for the type given as the first execute argument on a background thread and
     * installs them on the UI thread. onCreate and onResume start a new instance only when the
     * current one is not running.
     */
    private class ReadContactTask extends AsyncTask<Integer,Void,Long>{
    	/**
    	 * Set by onDestroy through setCancel; once it is set, onPreExecute and onPostExecute skip
    	 * their work, so a late result never touches the views.
    	 */
    	private boolean mIsCanceled = false;
    	/**
    	 * True from onPreExecute until a non-canceled onPostExecute. onPreExecute runs
    	 * synchronously inside execute, so the onResume that follows onCreate already sees true
    	 * and does not start a second read.
    	 */
    	private boolean mIsRunning = false;
    	private List<Map<String,String>> mContactDisplayList = null;
    	
    	public void setCancel(){
    		mIsCanceled = true;
    	}

    	public boolean isRunning(){
    		return mIsRunning;
    	}
    	@Override
    	protected void onPostExecute(Long result) {
    		super.onPostExecute(result);
    		if(!mIsCanceled){
    			if(mHandler != null){
	    			mHandler.post(new Runnable(){
	
						@Override
						public void run() {
							if(mListAdapter == null){
								mListAdapter = new ContactAdapter(PickBackupContactActivity.this, 
										mContactDisplayList, 
										R.layout.view_contacts_item,
										new String[]{DISPLAY_NAME,PHONE_NUM}, new int[]{R.id.displayName,R.id.phone_number},mIsAllSelect,mContactList);
							}else{
								mListAdapter.changeData(mContactDisplayList,mContactList,mIsAllSelect);
								mListAdapter.notifyDataSetChanged();
							}
					        // Setting the adapter again and refreshing the OK count and the
					        // select-all label keeps both buttons in step with the new rows.
					        if(mListAdapter != null){
					            getListView().setAdapter(mListAdapter);
					            updateFinishButtonState();
					            updateSelectCount();
					            updateSelectButtonState();
					        }
							if(mLoadingDialog != null){
								mLoadingDialog.showLoading(false);
							}
						}
    				});
    			}
    			mIsRunning = false;
    		}
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if(!mIsCanceled){
    			mIsRunning = true;
    			mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    		}
    	}
    	
		@Override
		protected Long doInBackground(Integer... params) {
			int type = params[0];
            ContentResolver curResolver = PickBackupContactActivity.this.getContentResolver();
            String selection = null;
            // Each run fills lists of its own: the adapter keeps reading the previous ones on the
            // UI thread until changeData hands it these.
            if(mContactDisplayList == null){
            	mContactDisplayList = new ArrayList<Map<String, String>> ();
            }else{
            	mContactDisplayList.clear();
            }
            mContactList = new ArrayList<Long>();
            // Every defined type code passes this test, so the contacts query always runs and only
            // its selection varies.
            if((PHONE_CONTACT == type) || (PHONE_SIM1_CONTACT == type) 
            		|| (PHONE_SIM2_CONTACT == type) || (SIM1_CONTACT == type)
            		|| (SIM2_CONTACT == type) || (SIM1_SIM2_CONTACT == type)
            		|| (ALL_CONTACT == type)
            ){                
                if (true == AppFeatrue.getIndicatePhoneOrSimContact(PickBackupContactActivity.this)) {
                    // Each case yields a WHERE clause on the source column; ALL_CONTACT leaves it
                    // null, so every contact is listed.
                    switch(type){
                        case ALL_CONTACT:
                            selection = null;
                            break;
                        case PHONE_CONTACT:
                        	selection = COLUMN_SIM_SOURCE_TYPE + " =-1";
                            break;
                        case SIM1_CONTACT:
                        	// With one SIM card, the filter uses that card's id when IsMtkPlatform
                        	// is true, or otherwise tries 1 and falls back to 2; with any other
                        	// card count it uses the SIM id of slot 0.
                        	String simSelection = COLUMN_SIM_SOURCE_TYPE + " =1";
                        	selection = simSelection;
							if (1 == AppFeatrue.getSimCardCount(PickBackupContactActivity.this))  {
								if (AppFeatrue.IsMtkPlatform(PickBackupContactActivity.this)) {
                                    int simCardId1 = AppFeatrue.getOneSimCardId(PickBackupContactActivity.this);
									simSelection = COLUMN_SIM_SOURCE_TYPE + " =" + Integer.toString(simCardId1);
                                    selection = simSelection;
                                } else {
                                    // Fall back to the other SIM type when no contact matches
                                    Cursor phnoeCursor = null;
                                    try {
                                        // This probe query only decides the selection: its rows
                                        // are discarded and the main query below runs again with
                                        // the chosen clause. An exception here leaves the
                                        // selection at 1.
                                        phnoeCursor = curResolver.query(People_URI, null, simSelection, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
                                        if (phnoeCursor == null) {
                                            simSelection = COLUMN_SIM_SOURCE_TYPE + " =2";
                                        } else {
                                            if (phnoeCursor != null) {
                                                if (phnoeCursor.getCount() == 0) {
                                                    simSelection = COLUMN_SIM_SOURCE_TYPE + " =2";
                                                }
                                            }
                                        }
                                    } catch (SQLiteException e) {
                                    } catch (Exception e) {
                                    } finally {
                                        if (phnoeCursor != null && !phnoeCursor.isClosed()) {
                                            phnoeCursor.close();
                                        }
                                    }
                                    selection = simSelection;
                                }
                            } else {
								simSelection = COLUMN_SIM_SOURCE_TYPE + " ="
                                        + Long.toString(AppFeatrue.getDualSimCardSlot0SimId(PickBackupContactActivity.this));
                                selection = simSelection;
                            }
                            break;
                        case SIM2_CONTACT:
                        	// Mirrors SIM1_CONTACT: on the single-card path it tries 2 and then 1,
                        	// and otherwise it uses the SIM id of slot 1.
                        	simSelection = COLUMN_SIM_SOURCE_TYPE + " =2";
                        	selection = simSelection;
							if (1 == AppFeatrue.getSimCardCount(PickBackupContactActivity.this))  {
								if (AppFeatrue.IsMtkPlatform(PickBackupContactActivity.this)) {
                                    int simCardId2 = AppFeatrue.getOneSimCardId(PickBackupContactActivity.this);
									simSelection = COLUMN_SIM_SOURCE_TYPE + " =" + Integer.toString(simCardId2);
                                    selection = simSelection;
                                } else {
                                    // Fall back to the other SIM type when no contact matches
                                    Cursor simCursor = null;
                                    try {
                                        simCursor = curResolver.query(People_URI, null, simSelection, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
                                        if (simCursor == null) {
                                            simSelection = COLUMN_SIM_SOURCE_TYPE + " =1";
                                        } else {
                                            if (simCursor != null) {
                                                if (simCursor.getCount() == 0) {
                                                    simSelection = COLUMN_SIM_SOURCE_TYPE + " =1";
                                                }
                                            }
                                        }
                                    } catch (SQLiteException e) {
                                    } catch (Exception e) {
                                    } finally {
                                        if (simCursor != null && !simCursor.isClosed()) {
                                            simCursor.close();
                                        }
                                    }
                                    selection = simSelection;
                                }
                            } else {
								simSelection = COLUMN_SIM_SOURCE_TYPE + " ="
                                        + Long.toString(AppFeatrue.getDualSimCardSlot1SimId(PickBackupContactActivity.this));
                                selection = simSelection;
                            }
                            break;
                        case PHONE_SIM1_CONTACT:
                            // OR joins two source values; for example, PHONE_SIM1_CONTACT yields
                            // indicate_phone_or_sim_contact =-1 OR indicate_phone_or_sim_contact
                            // =1.
                            selection = COLUMN_SIM_SOURCE_TYPE + " =-1"
                                    + " OR "
                                    + COLUMN_SIM_SOURCE_TYPE + " =1";
                            break;
                        case PHONE_SIM2_CONTACT:
                            selection = COLUMN_SIM_SOURCE_TYPE + " =-1"
                                    + " OR "
                                    + COLUMN_SIM_SOURCE_TYPE + " =2";
                            break;
                        case SIM1_SIM2_CONTACT:
                            selection = COLUMN_SIM_SOURCE_TYPE + " =1"
                                    + " OR "
                                    + COLUMN_SIM_SOURCE_TYPE + " =2";
                            break;
                    }
                } else {                                   
                    // Without the source column the provider is queried unfiltered, and SIM
                    // records come from the second stage.
                    selection = null;
                }
                if(((PHONE_CONTACT == type) ||
                		(PHONE_SIM1_CONTACT == type) || (PHONE_SIM2_CONTACT == type))
                		&& (mContactList != null)){
                	mContactList.clear();
                }
                Cursor phoneCursor = null;
                try {
                    // Ordering by SORT_KEY_PRIMARY sets the order the user sees; SIM rows appended
                    // later follow in the order their own query returns them.
                    phoneCursor = curResolver.query(People_URI, null, selection, null,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY);
                    if (phoneCursor != null && phoneCursor.getCount() > 0) {

                        while (phoneCursor.moveToNext()) {
                            Map<String, String> map = new HashMap<String, String>();
                            String name = phoneCursor.getString(phoneCursor
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			    // A null or empty name is replaced by the no_contact_name string so the row is
			    // never blank; SIM rows below get an empty string instead.
			    if (null == name || true == name.isEmpty()) {
			        name =getString(R.string.no_contact_name);
			    }

                            map.put(DISPLAY_NAME, name);

                            long contactId = phoneCursor.getLong(phoneCursor
                                    .getColumnIndex(ContactsContract.Contacts._ID));
                            // Each contact costs one Phone query bound by CONTACT_ID, so load time
                            // grows with the number of contacts while the loading dialog is
                            // showing.
                            String whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + "=?";
                            String clauseArgs[] = new String[] {
                                    Long.toString(contactId)
                            };
                            String number = null;
                            Cursor cursorTmp = null;
                            try {
                                cursorTmp = curResolver.query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        new String[] {
                                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                                        }, whereClause, clauseArgs, null);
                                if (cursorTmp != null) {
                                    // Take the primary number, otherwise the last one
                                    while (cursorTmp.moveToNext()) {
                                        number = cursorTmp.getString(0);
                                        if (cursorTmp.getInt(1) > 0) {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
						    } finally {
						        if (cursorTmp != null && !cursorTmp.isClosed()) {
						            cursorTmp.close();
						        }
						    }
                            // A contact with no number still gets a row, with an empty PHONE_NUM.
                            if ((number != null) && (number.length() > 0)) {
                                map.put(PHONE_NUM, number);
                            } else {
                                map.put(PHONE_NUM, "");
                            }
                            // The map and the id are appended together, which keeps index i of
                            // both lists on the same contact.
                            mContactDisplayList.add(map);
                            if(mContactList == null){
                            	mContactList = new ArrayList<Long>();
                            }
                            mContactList.add(contactId);
                        }
                    }
                } catch (SQLiteException e) {
				} catch (Exception e) {
                } finally {
                    if (phoneCursor != null && !phoneCursor.isClosed()) {
                        phoneCursor.close();
                    }
                }
            } /* PHONE */
            // The SIM stage runs only when the source flag is false and the type is one of the
            // five listed; PHONE_CONTACT and PHONE_SIM2_CONTACT never reach it.
            if (!AppFeatrue.getIndicatePhoneOrSimContact(PickBackupContactActivity.this)
            		&& ((SIM1_CONTACT == type) || (SIM2_CONTACT == type) || (PHONE_SIM1_CONTACT == type)
            				|| (ALL_CONTACT == type) || (SIM1_SIM2_CONTACT == type))) {
				// For the SIM-only types, the unfiltered rows from the first stage are dropped so
				// that only SIM records remain; for ALL_CONTACT and PHONE_SIM1_CONTACT they stay,
				// and the SIM rows follow them.
				if((SIM1_CONTACT == type) || (SIM2_CONTACT == type) || (SIM1_SIM2_CONTACT == type)){
				    if (mContactDisplayList != null) {
				        mContactDisplayList.clear();
					}
					if(mContactList != null){
						mContactList.clear();
					}
				}
                Uri adnContentUri = Uri.parse("content://icc/adn");
                Cursor simCursor = null;
                try {
                    // SIM1, SIM2 and both-SIM types read the same record list here; the type only
                    // decides whether the earlier rows are kept.
                    simCursor = curResolver.query(adnContentUri, null, null, null, null);
                    if (simCursor != null && simCursor.getCount() > 0) {
                        if (mContactDisplayList == null) {
                            mContactDisplayList = new ArrayList<Map<String, String>>();
						}
                        while (simCursor.moveToNext()) {
                            Map<String, String> map = new HashMap<String, String>();
                            String name = simCursor.getString(simCursor.getColumnIndex("name"));
                            if (name == null || (name != null && name.length() == 0)) {
                                name = "";
                            }
                            map.put(DISPLAY_NAME, name);
                            String num = simCursor.getString(simCursor.getColumnIndex("number"));
                            if (num == null || (num != null && num.length() == 0)) {
                                num = "";
                            }
                            map.put(PHONE_NUM, num);
                            mContactDisplayList.add(map);
                            // The _id string is parsed as a long: a row whose _id is 7 gets the id
                            // 100007. A non-numeric _id throws, and the catch below ends the task
                            // with the rows added so far.
                            String cid = simCursor.getString(simCursor.getColumnIndex("_id"));
                            // SIM entries are offset to keep them apart from phone contact ids
			                long simContactId = Long.valueOf(cid) + 100000L;
                            mContactList.add(Long.valueOf(simContactId));
                        }
                    }
				} catch (SQLiteException e) {
					// Either failure returns early and keeps the rows already read; the returned
					// value is null on every path.
					return null;
                } catch (Exception e) {
					return null;
                } finally {
				    if (simCursor != null && !simCursor.isClosed()) {
				        simCursor.close();
				    }
				}
			}
			return null;
		}
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.choose_backup_contacts);
        getSimInfoList();
        ActionBar ab = getActionBar();
        if(ab != null){
            ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
        setupViews();
        mLoadingDialog = new SimpleLoadingDialog(this);
        mCheckChangedFromItem = false;
        mListView = this.getListView();

        mCheckBox = findViewById(R.id.checkAll);
        // Toggles the clicked row's contact id in the adapter's checked set, then refreshes the OK
        // count and the select-all label. The position is turned into an id through mContactList,
        // so this relies on the two lists being parallel.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                if(mHandler != null){
                    mHandler.post(new Runnable(){
    					@Override
    					public void run() {
    				    	if((mListAdapter != null) && 
    			        			(mListAdapter == null || mListAdapter.getCount() != 0)){
    			        		Long contactId = mListAdapter.getContactIdFromPosition(position);		        		
    			        		if(!mListAdapter.hasSelectedItem(contactId)){
    			        			mListAdapter.addSelected(contactId);
    			        		}else{
    			        			if(mListAdapter.hasSelectedItem(contactId)){
    			        				mListAdapter.removeSelected(contactId);
    			        			}
    			        		}
    			        		updateFinishButtonState();
    			        		updateSelectCount();
    			        		updateSelectButtonState();
    			        		mListAdapter.notifyDataSetChanged();
    					    }
    					}
                    });
                }
            }
        });   
        // The view with id btn_cancel serves as the select-all toggle: it checks every loaded id
        // unless all are already checked, in which case it clears the checked set.
        mBtnSelectAll = findViewById(R.id.btn_cancel);
        mBtnSelectAll.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mHandler != null){
                    mHandler.post(new Runnable(){
    					@Override
    					public void run() {
    						int listCount = 0;
    			        	if(mListAdapter != null){
    			            	listCount = mListAdapter.getCount();
    			        	}
    			        	if(listCount != 0){
    			        		if(!IsAllSelected()){
    			            	 	if(mListAdapter != null){
    			           		 	  mListAdapter.setAllSelect();
    			            	 	}
    			       	 		}else{
    				            	 if(mListAdapter != null){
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
                }
                
            }
        });
        // The title follows the source type; any type not listed here keeps the
        // multi_select_contact title.
        int title_id = R.string.multi_select_contact;
		if (SIM1_CONTACT == mLastChooseContactType) {
            title_id = R.string.select_sim1_contact;
        } else if (SIM2_CONTACT == mLastChooseContactType) {
            title_id = R.string.select_sim2_contact;
        } else if (PHONE_CONTACT == mLastChooseContactType) {
            title_id = R.string.select_phone_contact;
        } else if (ALL_CONTACT == mLastChooseContactType) {
            title_id = R.string.multi_select_contact;
        }
        this.setTitle(title_id);
        
        // The preselection must be read before the first read completes, because the adapter
        // constructor uses mIsAllSelect and mSelectContacts.
        setCheckedListResult();
        if (PHONE_CONTACT == mLastChooseContactType){
        	// mIContactIn is returned to the caller as CONTACT_FROM.
        	mIContactIn = ContactFrom.PHONE;
        	if(mReadContactTask == null || (mReadContactTask != null && mReadContactTask.isRunning() == false)){
        		mReadContactTask = new ReadContactTask();
        		mReadContactTask.execute(PHONE_CONTACT);
        	}
        } else if (SIM1_CONTACT == mLastChooseContactType){
        	mIContactIn = ContactFrom.SIM1;
        	// SIM reads start here only when at least one SIM was counted; with none, onCreate
        	// starts no task for SIM1_CONTACT or SIM2_CONTACT.
        	if ((mSimCount > 0)&&(mReadContactTask == null || (mReadContactTask != null && mReadContactTask.isRunning() == false))) {
        		mReadContactTask = new ReadContactTask();
        		mReadContactTask.execute(SIM1_CONTACT);
			}
        } else if (SIM2_CONTACT == mLastChooseContactType) {
        	mIContactIn = ContactFrom.SIM2;
        	if ((mSimCount > 0)&&(mReadContactTask == null || (mReadContactTask != null && mReadContactTask.isRunning() == false))) {
        		mReadContactTask = new ReadContactTask();
        		mReadContactTask.execute(SIM2_CONTACT);
			}
        } else if (ALL_CONTACT == mLastChooseContactType) {
        	mIContactIn = ContactFrom.ALL;
        	if(mReadContactTask == null || (mReadContactTask != null && mReadContactTask.isRunning() == false)){
        		mReadContactTask = new ReadContactTask();
        		mReadContactTask.execute(ALL_CONTACT);
        	}

        }       
    }    
    
	@Override
	protected void onPause() {
		super.onPause();
		if(mSavedCheckedList == null){
			mSavedCheckedList = new ArrayList<Long> ();
		}
		if(mSavedCheckedList != null){
			mSavedCheckedList.clear();
			if(mListAdapter != null){
				mOldListCount = mListAdapter.getCount();
				List<Long> list = mListAdapter.getItemList();
				if(list != null){
					mSavedCheckedList.addAll(list);
				}
			}
		}
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        AppFeatrue.refresh(this);
        getSimInfoList();
        if(mReadContactTask == null || (mReadContactTask != null && mReadContactTask.isRunning() == false)){
    		mReadContactTask = new ReadContactTask();
    		mReadContactTask.execute(mLastChooseContactType);
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mListAdapter != null) mListAdapter.clearstate();
        // Marks a running read as canceled so that its onPostExecute leaves the views alone after
        // destruction.
        if(mReadContactTask != null && (true == mReadContactTask.isRunning())){
        	mReadContactTask.setCancel();
        	mReadContactTask = null;
        }

    }
   /**
    * Reads the caller's preselection: first is_select_all_contacts, and only when that is false,
    * the choosed_select_contacts id array. An absent or empty array leaves mSelectContacts
    * unchanged.
    */
   private void setCheckedListResult() {
	   Intent intent = getIntent();
	   if(null != intent && null != intent.getExtras()){
		   Bundle bundle = intent.getExtras();
		   if(null != bundle){
			   mIsAllSelect = bundle.getBoolean("is_select_all_contacts");
			   if(false == mIsAllSelect){
                   
				   long[] selectConacts = bundle.getLongArray("choosed_select_contacts");
				   if(null != selectConacts && selectConacts.length > 0){
					   mSelectContacts = new ArrayList<Long>(selectConacts.length);
					   for(long index : selectConacts){
						   mSelectContacts.add(Long.valueOf(index));
					   }
				   }
			   }
		   }
	   }
   }

   /**
    * Copies the adapter's checked ids into mSelectContacts. With no adapter it leaves
    * mSelectContacts as it was, so the caller's preselection is returned unchanged.
    */
   private void saveSelectedContactsResults(){ 
	   if(mListAdapter != null){
		   List<Long> list = mListAdapter.getItemList();
		   if(list == null || (list != null && list.size() == 0)){
			   if(mSelectContacts != null){
				   mSelectContacts.clear();
			   }
		   }else{
				   if(mSelectContacts == null){
					   mSelectContacts = new ArrayList<Long>(list.size());
				   }else{
					   mSelectContacts.clear();
				   }
				   for(Long list_id : list){
					   mSelectContacts.add(list_id);
				   }
		   }
	   }
   }
   /**
    * Maps the ContactFrom value in the CONTACT_FROM extra to a type code. With no extras the
    * default is PHONE_CONTACT; with extras that lack the key, getInt returns 0, which matches no
    * ContactFrom value and gives ALL_CONTACT.
    */
   private void getLastChooseContactFrom() {
        Intent intent = getIntent();
        int iContactFrom = ContactFrom.PHONE;
        if (null != intent && null != intent.getExtras()) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                iContactFrom = bundle.getInt(CONTACT_FROM);
            }
        }
        if (ContactFrom.SIM1 == iContactFrom) {
            mLastChooseContactType = SIM1_CONTACT;
        } else if (ContactFrom.SIM2 == iContactFrom) {
            mLastChooseContactType = SIM2_CONTACT;
        } else if (ContactFrom.PHONE == iContactFrom) {
            mLastChooseContactType = PHONE_CONTACT;
        } else {
            mLastChooseContactType = ALL_CONTACT;
        }
   }

    /**
     * When IsMtkPlatform is true, the count comes from the inserted SIM list; otherwise it comes
     * from AppFeatrue.getSimCardCount.
     */
    private void getSimInfoList() {
    	if (AppFeatrue.IsMtkPlatform(this)) {
    		List<SIMInfo> simInfoList = SIMInfo.getInsertedSIMList(this);
    		mSimCount = simInfoList.isEmpty() ? 0 : simInfoList.size();    		
    	}else {
    		mSimCount = AppFeatrue.getSimCardCount(this);
    	}
   }
   
   private void setupViews(){
	   getLastChooseContactFrom();
	   mBtnOk = findViewById(R.id.btn_select_group_ok);
   	   mBtnOk.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View v) {
           saveSelectedContactsResults();
           Intent intent = new Intent();
           Bundle bundle = new Bundle();
           boolean isSelectNone = true;
           bundle.putInt(CONTACT_FROM, mIContactIn);
           if (mSelectContacts == null || (mSelectContacts != null && mSelectContacts.size() == 0)) {
           	bundle.putBoolean(SELECT_CONTACT_NONE, true);
           } else {
        	   if(mListAdapter != null && (mSelectContacts.size() == mListAdapter.getCount())){
        		   isSelectNone = false;
        		   bundle.putBoolean(SELECT_ALL_DATA, true);
                   long[] selectConacts = new long[mSelectContacts.size()];
                   int i = 0;
                   for (Long l : mSelectContacts) {
                       selectConacts[i++] = l.longValue();
                   }
                   bundle.putLongArray(SELECT_CONTACTS, selectConacts);
                   bundle.putLong(SELECT_ALL_DATA_COUNT,mSelectContacts.size());
        	   }else{
        		   isSelectNone = false;
        		   long[] selectConacts = new long[mSelectContacts.size()];
                   int i = 0;
                   for (Long l : mSelectContacts) {
                       selectConacts[i++] = l.longValue();
                   }
                   bundle.putLongArray(SELECT_CONTACTS, selectConacts);
                   bundle.putBoolean(SELECT_ALL_DATA, false);
        	   }
           }
           // Written last, so it replaces the earlier value: true only when no ids were checked.
           bundle.putBoolean(SELECT_CONTACT_NONE, isSelectNone);
           intent.putExtras(bundle);
           setResult(REQUEST_GET_CONTACT_IN, intent);
           finish();
           
       }
   });

      
   }

	/**
	 * Compares the checked count with the row count. An empty list reports false, while a missing
	 * adapter leaves both counts at 0 and reports true.
	 */
	private boolean IsAllSelected(){
		int listCount = 0;
		boolean isSelected = false;
		int selectCount = 0;
		if (mListAdapter != null) {
			listCount = mListAdapter.getCount();
			if(listCount == 0){
				return isSelected;
			}else{
				selectCount = mListAdapter.getSelectedNumber();
			}
		}
		if (listCount <= selectCount) {
				isSelected = true;
		} else {
				isSelected = false;
		}
			return isSelected;
		}

   /**
    * Labels the OK button with the checked count; for example, three checked ids give the
    * finish_select text followed by (3).
    */
   private void updateSelectCount(){
   	if (mBtnOk != null) {
			int iChecked = 0;
	       	if(mListAdapter != null){
            	iChecked = mListAdapter.getSelectedNumber();
	       	}
			mBtnOk.setText(getResources().getString(R.string.finish_select)+
				" ("+iChecked+")");
			mBtnOk.setEnabled(true);
		}
   }
   
   /**
    * On an empty list the button is disabled with the select_all label; otherwise it shows
    * cancel_select_all when every row is checked, so the next press clears the selection.
    */
   private void updateSelectButtonState(){
	   int listCount = 0;
	   if(mListAdapter != null){
		   listCount = mListAdapter.getCount();
	   }
   	   if (listCount == 0) {
	       if(mBtnSelectAll != null){
	         mBtnSelectAll.setEnabled(false);
	         mBtnSelectAll.setText(R.string.select_all);
	       }
       } else{
           if(mBtnSelectAll != null){
              mBtnSelectAll.setEnabled(true);
              if(!IsAllSelected()){
                  mBtnSelectAll.setText(R.string.select_all);
              }else{
                  mBtnSelectAll.setText(R.string.cancel_select_all);
              }
           }
	     
	   }
   }
   
   /**
    * Leaves the OK button enabled whatever the row count.
    */
   private void updateFinishButtonState(){
       if (mListAdapter != null) {
            mListAdapter.getCount();
       }
       if (mBtnOk != null) mBtnOk.setEnabled(true);
   }

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Created by a field initializer while the activity is constructed, so the no-argument Handler
	 * binds to the UI thread's looper; its messages and posted runnables therefore run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {
	  		@Override
	  		public void handleMessage(Message msg) {
	  			switch (msg.what) {
	  				case MSG_START:
	  					mLoadingDialog.showLoading(true);
	  					break;
	  				case MSG_FINISH:
	  		      		if(mListAdapter != null){
	  		      			getListView().setAdapter(mListAdapter);
	  					 	updateFinishButtonState();
	  					 	updateSelectCount();
	  					 	updateSelectButtonState();
	  		      		}
	  					if (mLoadingDialog != null) {
	  						mLoadingDialog.showLoading(false);
					}
	  					break;
	      		}
	  	}
   	};


   /**
    * Binds the row maps and their parallel ids to rows of view_contacts_item and keeps the checked
    * ids in checkedList. That list holds no duplicates, because every add checks contains first.
    * Each row's CheckBox reflects only checkedList; taps reach the list's item listener, not the
    * box.
    */
   protected class ContactAdapter extends SimpleAdapter{
    	private List<Map<String,String>> mData;
        private List<Long> mContactData = null;
        protected String[] mFrom;
        protected int[] mTo;
        private LayoutInflater mFactory;
        public List<Long> checkedList;
        int layout;
        private Context mContext;
        /**
         * Sets up the initial checked set. With isAllSelect it holds every non-null id; otherwise
         * it holds only the caller-preselected ids present in this load, so preselected {3, 9}
         * with loaded {3, 4} checks just 3.
         */
        public ContactAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to, boolean isAllSelect,List<Long> contactData) {
            super(context, data, resource, from, to);
            mData = (List<Map<String,String>>) data;
            mContactData = contactData;
            mTo = to;
	        mFrom = from;
	        mFactory = LayoutInflater.from(context);
            layout = resource;
            checkedList =new ArrayList<Long>();
            mContext = context;
            if(false == isAllSelect){
            	if(mSelectContacts != null && (mSelectContacts.size() > 0)){
            		for(Long id : mSelectContacts){
            			if((mContactData != null ) && (true == mContactData.contains(id))){
            				if(!checkedList.contains(id)){
            					checkedList.add(id);
            				}
            			}
            		}
            	}
            }else{
            	if(mContactData != null && mContactData.size() > 0){
                	for (Long id : mContactData) {
                		if (id != null && (!checkedList.contains(id))) {
                			checkedList.add(id);
                		}
                	}
                }
            }            
        }
        /**
         * Replaces both lists and rebuilds checkedList from scratch. Without select-all it uses
         * the caller's preselection on the first load and the onPause snapshot afterwards. With
         * select-all, old count 10 with all 10 saved and a new count of 12 carries the all-checked
         * state over and checks all 12, while an unchanged count restores the saved set as it was.
         */
        public void changeData(List<? extends Map<String, ?>> data,List<Long> contactData,boolean isAllSelect){
        	mData = (List<Map<String,String>>)data;
        	mContactData = contactData;
	        if(checkedList != null){
	        	checkedList.clear();
	        }
            if(false == isAllSelect){
            	if(mSavedCheckedList == null){
	            	if(mSelectContacts != null && (mSelectContacts.size() > 0)){
	            		for(Long id : mSelectContacts){
	            			if((mContactData != null ) && (true == mContactData.contains(id))){
	            				if(!checkedList.contains(id)){
	            					checkedList.add(id);
	            				}
	            			}
	            		}
	            	}
            	}else{
            		addCheckedFromSaved();
            	}
            }else{
            	if((mContactData != null && mContactData.size() > 0)){
            		if(mSavedCheckedList != null){
            			if(mOldListCount == mContactData.size()){
            				addCheckedFromSaved();
            			}else if(mOldListCount == mSavedCheckedList.size()){
            				setAllChecked();
            			}else{
            				addCheckedFromSaved();
            			}
            		}else{
            			setAllChecked();
            		}
               }
            }    	
        }
        
        /**
         * Keeps only the saved ids still present in the new data, so contacts removed while paused
         * drop out of the selection.
         */
        private void addCheckedFromSaved(){
        	if((mContactData != null) && (mContactData.size() > 0)){
        		long size = mContactData.size();
        		if(mSavedCheckedList != null && mSavedCheckedList.size() > 0){
        			for(Long id : mSavedCheckedList){
        				if(id != null){
        					if((true == mContactData.contains(id))){
		            			if(!checkedList.contains(id)){
		            					checkedList.add(id);
		            				}
		            			}
		            		}
		            }
        		}
        	}
        }
        
        private void setAllChecked(){
        	if(mContactData != null && mContactData.size() > 0){
            	for (Long id : mContactData) {
            		if (id != null && (!checkedList.contains(id))) {
            			checkedList.add(id);
            		}
            	}
            }
        }
        
        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
           return createViewFromResource(position, convertView, parent, layout);
        }
        /**
         * Reuses convertView when one is given, so scrolling does not inflate a new row each time;
         * binding always resets the check state and the texts.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent,int resource) {
			View v;
			if (convertView == null) {
				v = mFactory.inflate(resource, parent, false);
			} else {
				v = convertView;
			}
			bindView(position, v);
			return v;
		}
  
        
        /**
         * Skips binding when the position falls outside either list, which leaves a recycled view
         * with its previous contents. Each from key is written to the matching to view, which must
         * be a TextView.
         */
        private void bindView(int position, View view) {
            Map<String, String> dataSet = null;
            Long dataID = null;
			try {
				if(null != mData){
					dataSet = mData.get(position);			
				}
			} catch (IndexOutOfBoundsException ex) {

			}
			try {
               if(null != mContactData){
				    dataID = mContactData.get(position);		
                }	
			} catch (IndexOutOfBoundsException ex) {

			}
			if (dataSet == null || dataID == null) {
				return;
			}
            String[] from = mFrom;
            int[] to = mTo;
            int count = mTo.length;
            boolean selected = false;
            if (!checkedList.isEmpty() && checkedList.contains(dataID)) {
            	selected = true;
            }
            CheckBox checkBox = view.findViewById(R.id.check);
            if(checkBox != null){
            	checkBox.setChecked(selected);
            }
			for (int i = 0; i < count; i++) {
				final View v = view.findViewById(to[i]);
				if (v != null) {
					boolean bound = false;
					final Object data = dataSet.get(from[i]);
					String text = data == null ? "" : data.toString();
					if (text == null) {
						text = "";
					}
                    
					if (!bound) {
					    ((TextView) v).setText(text);
					}
				}
			}
		}
        /**
         * Throws IndexOutOfBoundsException when the position is past the end of the id list; the
         * item listener passes positions taken from the list view itself.
         */
        public Long getContactIdFromPosition(int position){
        	return mContactData != null ? mContactData.get(position) : null;
        }
        public void addSelected(Long listId){
        	if(!checkedList.contains(listId)){
        		checkedList.add(listId);
        	}
        }
        public void removeSelected(Long listId){
        	checkedList.remove(listId);
        }
        public void clearstate() {
    	   checkedList.clear();
        }
        public boolean hasSelectedItem(Long listId){
	    	return checkedList.contains(listId);
	    }
        public List<Long> getItemList(){
	    	return checkedList;
	    }

         @Override
        public int getCount() {
	    	int count=0;
	    	if(mData != null){
	    		count = mData.size();
	    	}
            return count;
        }
        public int getSelectedNumber(){
	        return checkedList == null ? 0 : checkedList.size();
	    }
        
        /**
         * Adds every loaded id that is not already checked and keeps the existing entries.
         */
        public void setAllSelect(){
        	if(mContactData != null && mContactData.size() > 0){
            	for (Long id : mContactData) {
            		if (id != null && (!checkedList.contains(id))) {
            			checkedList.add(id);
            		}
            	}
            }
        }
    }
   /**
    * The current or last read. It is replaced only when isRunning is false, and onDestroy sets it
    * to null after canceling it.
    */
   private ReadContactTask mReadContactTask;    
   
	  public interface CursorToStringConverter {
	        public CharSequence convertToString(Cursor c);
	    }
	    
	  /**
	   * Source values exchanged through CONTACT_FROM; ALL is 7, the sum of PHONE 1, SIM1 2 and
	   * SIM2 4.
	   */
	  public class ContactFrom {
	        public static final int PHONE = 1 ;
	        public static final int SIM1 = 2;
	        public static final int SIM2 = 4;
	        public static final int ALL = 7;
	    }
	    
	  public interface ViewBinder {
	        boolean setViewValue(View view, Cursor cursor, int columnIndex);
	    }
   
}

/*
 * Shows a list of contact sources, the phone and whichever SIM slots hold a card, each with a
 * selected/total count. The user opens a picker for one source, and the combined selection goes
 * back to the caller. onCreate restores any earlier selection from the launching intent. An
 * InitDataTask then counts contacts per source off the main thread and, when it finishes, builds
 * or refreshes the ContactItemData rows the adapter shows. Each source keeps an all-selected flag
 * and an id array, which onActivityResult updates from the picker and the finish button packs into
 * the result bundle.
 */
package com.lenovo.BackupRestore;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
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

import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.SimpleLoadingDialog;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * List of contacts.query all the contacts and make the check state menu. 
 */
public class ChooseContactBackupActivity extends ListActivity implements CheckedListActivity.OnCheckedCountChangedListener{
	private static String CLASS_TAG = "BackupRestore/ChooseContactBackupActivity";
	//init the data flg.
	public static final int MSG_START=1;
	public static final int MSG_FINISH=2;
	/**
	 * Contacts column used in the selection when AppFeatrue.getIndicatePhoneOrSimContact is true:
	 * -1 marks phone contacts, and any other value is compared with the SIM id passed in.
	 */
	public static final String COLUMN_SIM_SOURCE_TYPE = "indicate_phone_or_sim_contact"; 
	/**
	 * Row types. The same values serve as adapter item ids, as keys of the task's total map and,
	 * in updateListItemSelect, as the list position of the row.
	 */
	private static final int PHONECONTACT = 0; 
	private static final int SIM1CONTACT = 1;
	private static final int SIM2CONTACT = 2;
	/**
	 * Alpha applied to a row's content view when its source has no contacts.
	 */
	private static final float DISABLE_ALPHA = 0.4f;
    private static final float ENABLE_ALPHA = 1.0f;
	
	//simpleloadingDialog
	private SimpleLoadingDialog mLoadingDialog;
	//handler
	protected Handler mHandler;
	
	//list adapter
	private ChooseContactBackupAdapter mListAdapter;
    
    /**
     * Rows shown by the adapter. This stays null until the first InitDataTask finishes and
     * setTotalResult builds it, so the adapter reports zero rows before that.
     */
    private ArrayList<ContactItemData> mBackupItemDataList;
    
    protected ListView mListView;
    
    /**
     * Only one task is kept: onPause and onDestroy cancel and drop it, and onResume starts a new
     * one.
     */
    private InitDataTask mInitDataTask;
    
    private String  mBackupFolder;
    
    //cancel select all button
    private Button mBtnSelectAll;
    
    //finish select button
    private Button mBtnOk;
    
    private String CONTACT_TYPE = "contact";
    
    //pick contacts in phone,sim1,sim2 select,save the select contact id's
    protected long[] mSelectPhoneContacts;
    /**
     * A null array means no ids are held for that source. Arrays come from the launching intent or
     * the picker result, or the task fills them with every contact id when the matching all flag
     * is set.
     */
    protected long[] mSelectSim1Contacts;
    protected long[] mSelectSim2Contacts;
    //sim count in device
    private int mSimCount = 0;
    //if check box is all selected
    private boolean mIsAllPhoneContact = false;
    /**
     * Set per source from the launching intent or the picker result. While set, the row's selected
     * count equals its total whatever the id array holds.
     */
    private boolean mIsAllSim1Contact = false;
    private boolean mIsAllSim2Contact = false;
    //if all select button selected and execute DataTask,not to save the contact ids
    private boolean mIsAllSelect = false;
	/*
	 * init the data.
	 * if a task is running,no new task is created until it finishes. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_restore_contacts);
		AppFeatrue.refresh(this);
		// mSimCount must be known before the task runs, because it decides which SIM rows are
		// counted and built.
		getSimInfoList();
		//get action bar to show the home as up
		ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);	
        }  
		//layout loading dialog
		mLoadingDialog = new SimpleLoadingDialog(this);
		//init handler
		initHandler();
		// The row list is still null here, so the adapter shows nothing until onPostExecute hands
		// it the rows through changeData.
		mListAdapter = new ChooseContactBackupAdapter(ChooseContactBackupActivity.this, mBackupItemDataList,
        		R.layout.choose_contacts_backup_item);
		this.getListView().setAdapter(mListAdapter);
		// Reads the earlier selection before the task starts. The task fills id arrays for sources
		// whose all flag is set, and setTotalResult derives selected counts from these fields.
		setCheckedListResult();
		
		// execute runs onPreExecute synchronously, which sets mIsRunning. The onResume call that
		// follows onCreate therefore finds this task running and does not start a second one.
		if (mInitDataTask == null || !mInitDataTask.isRunning()) {
            mInitDataTask = new InitDataTask();
            mInitDataTask.execute();
     	}
		
		mListView = this.getListView();
		
		//initiate select all and clear button state
		mBtnSelectAll  = findViewById(R.id.btn_cancel);
		// The select-all button is hidden, so selection is made per source through the picker.
		if(mBtnSelectAll != null){
			mBtnSelectAll.setVisibility(View.GONE);
		}
		
		//finish select button
		mBtnOk = findViewById(R.id.btn_return);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the result. contact_from is the OR of the ContactFrom bits of every row
				// shown, and ids are added only when at least one contact is selected.
				Intent result_intent = new Intent();
				Bundle result_bundle = new Bundle();
				boolean isSelectNone = true;
				int contactFrom = getContactFromValue();
				result_bundle.putInt("contact_from", contactFrom);
				// count sums the rows' selected numbers, not the id array lengths. Example: phone
				// 2/10 and SIM1 1/1 give count 3 and allTotalCount 11, so select_all_data is
				// false.
				int count = getSelectCount();
				int allTotalCount = getAllTotalCount();
				if(count!=0){
					isSelectNone = false;
					if(count == allTotalCount){
						result_bundle.putBoolean("select_all_data", true);
					}else{
						result_bundle.putBoolean("select_all_data", false);
					}
					// savePicker joins phone, then SIM1, then SIM2 ids in that order. j carries
					// across the three loops and copying stops once count ids are taken, so later
					// slots of each id_array stay zero. Example: phone ids {5,7} and SIM1 {9} with
					// count 3 give {5,7,9}.
					long[] savePicker = new long[count];
	            	int j = 0;
	            	long[] id_array = null;
	            	if(mSelectPhoneContacts != null && mSelectPhoneContacts.length > 0){
	            		//need to save the pick contact step id
	            		id_array = new long[mSelectPhoneContacts.length];
	            		for(int i = 0;i < mSelectPhoneContacts.length;i++){
	            			if(j < count){
	            				savePicker[j] = mSelectPhoneContacts[i];
	            				j++;
	            				id_array[i] = mSelectPhoneContacts[i];
	            			}
	            		}
	            		if(id_array != null){
	            			result_bundle.putLongArray("select_phone_contacts", id_array);
	            		}
	            	} 
	            	if(mSelectSim1Contacts != null && mSelectSim1Contacts.length > 0){
	            		id_array = new long[mSelectSim1Contacts.length];
	            		for(int i = 0;i < mSelectSim1Contacts.length;i++){
	            			if(j < count){
	            				savePicker[j] = mSelectSim1Contacts[i];
	            				j++;
	            				id_array[i] = mSelectSim1Contacts[i];
	            			}
	            		}
	            		if(id_array != null){
	            			result_bundle.putLongArray("select_sim1_contacts", id_array);
	            		}
	            	}
	            	if(mSelectSim2Contacts != null && mSelectSim2Contacts.length > 0){
	            		id_array = new long[mSelectSim2Contacts.length];
	            		for(int i = 0;i < mSelectSim2Contacts.length;i++){
	            			if(j < count){
	            				savePicker[j] = mSelectSim2Contacts[i];
	            				j++;
	            				id_array[i] = mSelectSim2Contacts[i];
	            			}
	            		}
	            		if(id_array != null){
	            			result_bundle.putLongArray("select_sim2_contacts", id_array);
	            		}
	            	}
	            	result_bundle.putLongArray("select_contacts", savePicker);
	            	result_bundle.putLong("select_all_data_count", count);
				}
				
				// select_contact_none stays true when count is zero, and then no id arrays are put
				// in the bundle.
				result_bundle.putBoolean("select_contact_none", isSelectNone);
				result_intent.putExtras(result_bundle);
				// The request code constant is passed as the result code the caller receives.
				setResult(PickBackupContactActivity.REQUEST_GET_CONTACT_IN, result_intent);
				ChooseContactBackupActivity.this.finish();
			}
		});
		if(savedInstanceState!=null){
			updateFinishButtonState();
			updateSelectCount();
		}
	}

	
	/**
	 * One list row: its source type and its selected and total counts. The total starts at zero
	 * until setTotalResult fills it in.
	 */
	private class ContactItemData{
		public int mType;
		public boolean mIsEnable;
		public int mTotal = 0;
		public int mSelect = 0;
		public ContactItemData(int type,boolean isEnable){
			this.mType = type;
			this.mIsEnable = isEnable;
		}
		public ContactItemData(int type,boolean isEnable,int select,int total){
			this.mType = type;
			this.mIsEnable = isEnable;
			this.mSelect = select;
			this.mTotal = total;
		}
		
		/**
		 * Maps the type to its label resource, and unknown types fall back to the phone label.
		 */
		public int getTextId(){
			int ret = R.string.contact_phone;
			switch(this.mType){
			case PHONECONTACT:
				ret =  R.string.contact_phone;
				break;
			case SIM1CONTACT:
				ret = R.string.contact_in_sim1;
				break;
			case SIM2CONTACT:
				ret = R.string.contact_in_sim2;
				break;
			default:
				break;
			}
			return ret;
		}
		
		public int getType(){
			return this.mType;
		}
		
		public boolean isEnable(){
			return this.mIsEnable;
		}
		
		public void setEnable(boolean enable){
			this.mIsEnable = enable;
		}
		
		public void setTotal(int total){
			this.mTotal = total;
		}
		
		public int getTotal(){
			return this.mTotal;
		}
		
		public void setSelect(int para){
			this.mSelect = para;
		}
		
		public int getSelect(){
			return this.mSelect;
		}
	}
	
	/**
	 * Adapter over the rows. checkedList holds row type ids for a row-level check state, while
	 * getView hides the checkbox so that state is not drawn.
	 */
	private class ChooseContactBackupAdapter extends BaseAdapter{
		private ArrayList<ContactItemData> mDataList;
		private int mLayoutId;
		private LayoutInflater mInflater; 
		public List<Long> checkedList;
		
		public ChooseContactBackupAdapter(Context context,ArrayList<ContactItemData> list,int resource){
			this.mDataList = list;
			this.mLayoutId = resource;
			this.mInflater = LayoutInflater.from(context);
			this.checkedList = new ArrayList<Long>();
		} 
		
		/**
		 * Only swaps the list; callers call notifyDataSetChanged afterwards, as onPostExecute
		 * does.
		 */
		public void changeData(ArrayList<ContactItemData> list){
			this.mDataList = list;
		}
		
		@Override
		public int getCount() {
			int ret = 0;
			// A null list counts as empty, which is the state before the first task completes.
			if(this.mDataList != null){
				ret = this.mDataList.size();
			} 
			return ret;
		}

		@Override
		public Object getItem(int position) {
			return this.mDataList.get(position);
		}
		
		public void setSelectCount(int position,int count){
			ContactItemData item = this.mDataList.get(position);
			if(item != null){
				item.setSelect(count);
			}
		}
		
		public int getItemTotalCount(int position){
			ContactItemData item = this.mDataList.get(position);
			return item != null?item.getTotal():0; 
		}
		
		public int getItemSelectCount(int position){
			ContactItemData item = this.mDataList.get(position);
			return item != null?item.getSelect():0; 
		}

		@Override
		public long getItemId(int position) {
			// A row's id is its source type, so ids stay stable across reloads and match
			// checkedList entries.
			return this.mDataList.get(position).getType();
		}
		
		private void setRigthArrowListner(View v,View.OnClickListener lisnter){
			View right_arrow_View = v.findViewById(R.id.right_arraw_container);
			if(right_arrow_View != null){
				right_arrow_View.setOnClickListener(lisnter);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null; 
			if(this.mDataList == null){
				return ret;
			}
			ret = convertView;
			if(ret == null){
				ret = mInflater.inflate(mLayoutId,parent,false);
			}
			final ContactItemData item = this.mDataList.get(position);
			View content = ret.findViewById(R.id.item_content);
			
			// The arrow opens the picker for this row's source. A fresh listener binds each
			// recycled view to its current item.
			View.OnClickListener rightArrowClickLisnter= new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ChooseContactBackupActivity.this.goToPickContactsItem(item);
				}
			};
			setRigthArrowListner(ret, rightArrowClickLisnter);
			
			TextView tv = ret.findViewById(R.id.item_text);
			CheckBox chxbox = ret.findViewById(R.id.item_checkbox);
			//checkbox is not used in this list
			if(chxbox != null){
				chxbox.setVisibility(View.GONE);
			}
			int type = item.getType();
			StringBuilder sb = new StringBuilder();
			sb.append(getString(item.getTextId()));
			sb.append(" (");
			// The label format depends on language. With 3 of 10 selected it reads
			// "(select:3/total:10)" using the localized select and total strings when
			// FileUtils.isChineseLanguage is true, and "(3/10)" otherwise.
			if(true == FileUtils.isChineseLanguage()){
				sb.append(getString(R.string.select));
				sb.append(":"+item.getSelect());
				sb.append("/");
				sb.append(getString(R.string.total));
				sb.append(":"+item.getTotal());
			}else{
				sb.append(item.getSelect());
				sb.append("/");
				sb.append(item.getTotal());
			}
			sb.append(")");
			tv.setText(sb.subSequence(0, sb.length()));
			int count = item.getTotal();
			// Rows with no contacts are dimmed to DISABLE_ALPHA and lose any content click
			// listener. A recycled view that comes back to a row with contacts gets full alpha
			// again.
			if(count > 0){
				content.setAlpha(ENABLE_ALPHA);
            } else {
                content.setAlpha(DISABLE_ALPHA);
                content.setOnClickListener(null);
            }
			
			ImageView right_arraw_image = ret.findViewById(R.id.right_arraw);
			View right_arraw_container = ret.findViewById(R.id.right_arraw_container);
			// When the total is zero, the arrow is hidden and disabled along with its container,
			// so an empty source cannot open the picker. Both are re-enabled when a recycled view
			// shows a non-empty row.
			if(right_arraw_image != null){
				if(item.getTotal() > 0){
					right_arraw_image.setVisibility(View.VISIBLE);
				}else{
					right_arraw_image.setVisibility(View.INVISIBLE);
				}
				if(item.getTotal() == 0){
					right_arraw_image.setEnabled(false);
					if(right_arraw_container != null){
						right_arraw_container.setEnabled(false);
					}
				}else{
					right_arraw_image.setEnabled(true);
					if(right_arraw_container != null){
						right_arraw_container.setEnabled(true);
					}
				}
			}
			return ret;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only rows with at least one contact are enabled, and this also gates the check
			// helpers below.
			boolean ret = false;
			final ContactItemData item = this.mDataList.get(position);
			if(item != null && item.getTotal() > 0){
				ret = true;
			}
			return ret;
		}
		
		
		
		/*check or not checked a listview row*/
		public void revertItemCheckedByPosition(int position){
			// Toggling is ignored for rows with no contacts. After a toggle the finish button and
			// its count are refreshed and the list is redrawn.
			if(this.isEnabled(position)){
				Long item_id = this.getItemId(position);
				if(this.hasSelectedItem(item_id)){
	        		//already contains,then remove from this list.
	        		this.removeSelected(item_id);
	        	}else{
	        		//not contains
	        		this.addSelected(item_id);
	        	}
				ChooseContactBackupActivity.this.updateFinishButtonState();
				ChooseContactBackupActivity.this.updateSelectCount();
				if(ChooseContactBackupActivity.this.mListAdapter != null){
					ChooseContactBackupActivity.this.mListAdapter.notifyDataSetChanged();
				}
			}
		}
		
		public boolean isItemCheckedByPosition(int position){
			boolean ret = false;
			if(this.isEnabled(position)){
				long  itemId = this.getItemId(position);
				ret = this.hasSelectedItem(itemId);
			}
			return ret;
		}
		
        /**
         * Adding skips ids already present, so getSelectedNumber counts distinct rows.
         */
        public void addSelected(Long listId) {
            if (!checkedList.contains(listId)) {
                checkedList.add(listId);
            }
        }

        /**
         * With a Long argument, remove(Object) is the overload chosen, so this removes by value
         * rather than by index.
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


        public List<Long> getItemList() {
            return checkedList;
        }

        public int getSelectedNumber() {
            return checkedList == null ? 0 : checkedList.size();
        }

        /**
         * Marks every row's type as checked, skipping types already present.
         */
        public void setAllSelect(){
        	if(this.mDataList != null && this.mDataList.size() > 0){
        		Iterator<ContactItemData> it = this.mDataList.iterator();
        		while(it.hasNext()){
        			ContactItemData item = it.next();
        			if(item != null){
        				int type = item.getType();
        				if(!this.checkedList.contains(Long.valueOf(type))){
        					this.checkedList.add(Long.valueOf(type));
        				}
        			}
        		}
        	}
        }
	}
	
	/**
	 * Counts contacts per source in the background. onPreExecute shows the loading dialog through
	 * MSG_START, doInBackground fills mTotalMap keyed by row type, and onPostExecute merges the
	 * totals into the rows and refreshes the UI. The Long result is always null.
	 */
	private class InitDataTask extends AsyncTask<Integer,Void,Long>{

        /**
         * Set by setCancel; a cancelled task skips its UI work in onPostExecute.
         */
        private boolean mIsCanceled = false;

        /**
         * Set to true in onPreExecute, and cleared in onPostExecute only when the task was not
         * cancelled.
         */
        private boolean mIsRunning = false;
        
        private HashMap<Integer,Integer> mTotalMap = new HashMap<Integer,Integer>();

        public void setCancel() {
                mIsCanceled = true;
        }

        public boolean isRunning() {
                return mIsRunning;
        }
        
        @Override
        protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // setTotalResult runs here on the main thread, so the row list is built and
                // updated on that thread.
                if (!mIsCanceled) {
                		setTotalResult();
                		if(ChooseContactBackupActivity.this.mHandler != null){
                			// The adapter refresh is posted rather than run inline. It swaps in
                			// the list, redraws, refreshes the finish button count and hides the
                			// loading dialog shown by MSG_START.
                			ChooseContactBackupActivity.this.mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(ChooseContactBackupActivity.this.mListAdapter != null){
			                			ChooseContactBackupActivity.this.mListAdapter.changeData(mBackupItemDataList);
			                			ChooseContactBackupActivity.this.mListAdapter.notifyDataSetChanged();
			                			//init selected.
			                			ChooseContactBackupActivity.this.updateFinishButtonState();
			                			ChooseContactBackupActivity.this.updateSelectCount();
			                			if(ChooseContactBackupActivity.this.mLoadingDialog != null){
			                				ChooseContactBackupActivity.this.mLoadingDialog.showLoading(false);
			                			}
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
                if (!mIsCanceled) {
                        mIsRunning = true;
                        // mHandler must exist before execute is called, which is why onCreate
                        // calls initHandler first.
                        ChooseContactBackupActivity.this.mHandler.sendMessage(ChooseContactBackupActivity.this.mHandler.obtainMessage(MSG_START));
                }
                return ;
        }
        
        /**
         * Counts rows of the contacts table for one source, returning 0 when the query yields no
         * cursor. destType picks which flag and id array apply, and contactType is the value
         * compared with COLUMN_SIM_SOURCE_TYPE. Without the indicate feature the selection is
         * null, so every contact is counted.
         */
        private int getContactTotalFromSql(final int destType,int contactType){
        	int contactTotal = 0;
            Cursor phoneCursor = null;
            String selection_args = null;  
            ContentResolver curResolver = ChooseContactBackupActivity.this.getContentResolver();
            if(true == AppFeatrue.getIndicatePhoneOrSimContact(ChooseContactBackupActivity.this)){
            	switch(contactType){
            	case PHONECONTACT:
            		// Phone contacts match -1 in that column, while other types match their SIM
            		// id. For example, contactType 2 gives the selection
            		// "indicate_phone_or_sim_contact =2".
            		selection_args = ChooseContactBackupActivity.COLUMN_SIM_SOURCE_TYPE+" =-1";//format contact query
            		break;
            	default:
            		selection_args = ChooseContactBackupActivity.COLUMN_SIM_SOURCE_TYPE+" ="+ Integer.toString(contactType);//format contact query
            		break;
            	}
            }
        	try{// 1. Get all contact from phone account  
        		phoneCursor = curResolver.query(
        					ContactsContract.Contacts.CONTENT_URI, null, selection_args, null, null);
        		if (phoneCursor != null) {
	                contactTotal = phoneCursor.getCount();
	                //is all select,save the id number
	                if(contactTotal > 0 && ((PHONECONTACT == destType && true == mIsAllPhoneContact) || 
	                		(SIM1CONTACT == destType && true == mIsAllSim1Contact) || 
	                		(SIM2CONTACT == destType && true == mIsAllSim2Contact))){
	                	int i = 0;
	                	long[] id_array = null;
	                	if(PHONECONTACT == destType ){
	                		//phone contact
	                		if(mSelectPhoneContacts == null){
	                			mSelectPhoneContacts = new long[contactTotal];
	                		}
		                	id_array = mSelectPhoneContacts;
		                }else if(SIM1CONTACT == destType ){
		                	//sim1
		                	if(1 == mSimCount){
		                		if( true == AppFeatrue.IsSimCard1Insert(ChooseContactBackupActivity.this)){
			                		if(mSelectSim1Contacts == null){
			                			mSelectSim1Contacts = new long[contactTotal];
			                		}
				                	id_array = mSelectSim1Contacts;
			                	} 
		                	}else{
		                		if(mSelectSim1Contacts == null){
		                			mSelectSim1Contacts = new long[contactTotal];
		                		}
			                	id_array = mSelectSim1Contacts;
		                	}
		                }else{
		                	//sim2
		                	if(1 == mSimCount ){
		                		if(false == AppFeatrue.IsSimCard1Insert(ChooseContactBackupActivity.this)){
			                		if(mSelectSim2Contacts == null){
			                			mSelectSim2Contacts = new long[contactTotal];
			                		}
				                	id_array = mSelectSim2Contacts;
			                	} 
		                	}else{
		                		if(mSelectSim2Contacts == null){
		                			mSelectSim2Contacts = new long[contactTotal];
		                		}
			                	id_array = mSelectSim2Contacts;
		                	}
		                }
	                	phoneCursor.moveToFirst();
		                while (!phoneCursor.isAfterLast()) {
		        			int column_index = phoneCursor.getColumnIndex(ContactsContract.Contacts.Data._ID);
		        			// Rows are skipped when the _ID column is absent, so i counts only the
		        			// ids actually copied.
		        			if(-1 != column_index){
		        				id_array[i] = phoneCursor.getLong(column_index);
		        				i++;
		        			}
		                	phoneCursor.moveToNext();
		                }
	                }
        		}
            }catch(SQLiteException e){
            }catch(Exception e){
            }finally{
            	 // Exceptions are swallowed, so a failed query returns whatever count was read
            	 // before the failure. The cursor is closed in every case.
            	 if (phoneCursor != null && !phoneCursor.isClosed()) { 
            		 phoneCursor.close();
            	 } 
            }
        	return contactTotal;
        }
        
        private int getPhoneContactTotal(){
        	return this.getContactTotalFromSql(PHONECONTACT,PHONECONTACT);
        }
        
        /**
         * Without the indicate feature, the SIM1 count is the row count of the SIM provider URI
         * and no ids are filled. With it, the count comes from the contacts table filtered by the
         * SIM id found for the slot.
         */
        private int getSim1ContactTotal(){
        	int contactTotal = 0;
        	if(!AppFeatrue.getIndicatePhoneOrSimContact(ChooseContactBackupActivity.this)){
	        	Cursor phoneCursor = null;
	        	Uri uri = Uri.parse("content://icc/adn");// sim content uri format 
	            ContentResolver curResolver = ChooseContactBackupActivity.this.getContentResolver();
	            try{// 1. Get contact from sim content providers
	            	phoneCursor = curResolver.query(uri, null, null, null, null);
	                if (null != phoneCursor) { 
		                contactTotal = phoneCursor.getCount();
	                }
	            }catch(SQLiteException e){
	               
	            }catch(Exception e){
	            	
	            }finally{
	            	 if (phoneCursor != null && !phoneCursor.isClosed()) { 
	            		 phoneCursor.close();
	            	 } 
	            }
        	}else{
        		//contact total from database
        		if(1 == mSimCount){
        			// One SIM: on the IsMtkPlatform branch the card's id is passed through
        			// unchanged. Otherwise an id of 1 maps to 1 and any other id to 2. With two
        			// SIMs the slot-0 id is used.
        			if(AppFeatrue.IsMtkPlatform(ChooseContactBackupActivity.this)){
        				 contactTotal += this.getContactTotalFromSql(SIM1CONTACT,AppFeatrue.getOneSimCardId(ChooseContactBackupActivity.this)); 
       				}else{
       					if(1 == AppFeatrue.getOneSimCardId(ChooseContactBackupActivity.this)){
       						contactTotal += this.getContactTotalFromSql(SIM1CONTACT,1);
       					}else{
       						contactTotal += this.getContactTotalFromSql(SIM1CONTACT,2);
       					}
           			}
        		}else{
        			contactTotal += this.getContactTotalFromSql(SIM1CONTACT,(int)AppFeatrue.getDualSimCardSlot0SimId(ChooseContactBackupActivity.this));
        		}
        	}
        	return contactTotal;
        }

        /**
         * SIM2 always counts from the contacts table, using the same single-SIM rules as SIM1 and
         * the slot-1 id when there are two SIMs.
         */
        private int getSim2ContactTotal(){
        	int contactTotal = 0;
        	//contact total from database
    		if(1 == mSimCount){
    			if(AppFeatrue.IsMtkPlatform(ChooseContactBackupActivity.this)){
    				contactTotal += this.getContactTotalFromSql(SIM2CONTACT,AppFeatrue.getOneSimCardId(ChooseContactBackupActivity.this)); 
   				}else{
   					if(1 == AppFeatrue.getOneSimCardId(ChooseContactBackupActivity.this)){
   						contactTotal += this.getContactTotalFromSql(SIM2CONTACT,1);
   					}else{
   						contactTotal += this.getContactTotalFromSql(SIM2CONTACT,2);
   					}
       			}
    		}else{
    			contactTotal += this.getContactTotalFromSql(SIM2CONTACT,(int)AppFeatrue.getDualSimCardSlot1SimId(ChooseContactBackupActivity.this));
    		}
        	return contactTotal;
        }

        @Override
        protected Long doInBackground(Integer... params) {
            // The params are not read, so onCreate's execute() and onResume's execute(10) behave
            // the same.
            Long ret = null;
            if(!mIsCanceled){
            	mTotalMap.put(PHONECONTACT, this.getPhoneContactTotal());
            	// Map keys decide which rows setTotalResult fills. No SIM gives only the phone
            	// key, one SIM adds SIM1 or SIM2 depending on IsSimCard1Insert, and two SIMs add
            	// both.
            	if(1 == mSimCount){
            		if( true == AppFeatrue.IsSimCard1Insert(ChooseContactBackupActivity.this)){
            			mTotalMap.put(SIM1CONTACT, this.getSim1ContactTotal());
            		} else{
            			mTotalMap.put(SIM2CONTACT, this.getSim2ContactTotal());
            		}
            	}else if(2 == mSimCount){
            		mTotalMap.put(SIM1CONTACT, this.getSim1ContactTotal());
            		mTotalMap.put(SIM2CONTACT, this.getSim2ContactTotal());
            	}
            }
            return ret;
        }
        

		/**
		 * Returns the row with the given type, or null; if types repeat, the last match wins.
		 */
		private ContactItemData getContainContactTypeItem(int type) {
			ContactItemData ret = null;
			if(mBackupItemDataList != null && mBackupItemDataList.size() > 0){
				Iterator<ContactItemData> it = mBackupItemDataList.iterator();
				while(it.hasNext()){
					ContactItemData item  = it.next();
					if(item != null){
						int n = item.getType();
						if(n == type){
							//find it
							ret = item;
						}
					}
				}
			}
			return ret;
		}
		//get select and total value
		private void setTotalResult(){
			// The row list is built once, in the order phone, SIM1, SIM2, using the same SIM rules
			// as doInBackground. Later runs only update totals and selected counts.
			if(mBackupItemDataList == null){
				mBackupItemDataList = new ArrayList<ContactItemData>();
				mBackupItemDataList.add(new ContactItemData(PHONECONTACT,true));
				
				if(1 == mSimCount){
					if( true == AppFeatrue.IsSimCard1Insert(ChooseContactBackupActivity.this)){
						mBackupItemDataList.add(new ContactItemData(SIM1CONTACT,true));
            		} else{
            			mBackupItemDataList.add(new ContactItemData(SIM2CONTACT,true));
            		}
            	}else if(2 == mSimCount){
            		mBackupItemDataList.add(new ContactItemData(SIM1CONTACT, true));
            		mBackupItemDataList.add(new ContactItemData(SIM2CONTACT, true));
            	}
			}
			Integer key = 0;
			Integer value = 0;
			Set<Integer> keySet = null;
			if(mTotalMap != null){
				keySet = mTotalMap.keySet();
			}
			if(keySet != null){
				Iterator<Integer> it = keySet.iterator();
				while(it.hasNext()){
					key = it.next();
					if(key != null){
						int type = key.intValue();
						value = mTotalMap.get(key);
						if(value != null){
							int total = value.intValue();
							ContactItemData item = null;
							if(mBackupItemDataList != null ){
								item = getContainContactTypeItem(type);
							}
							// A map type with no row yet gets a new row appended, with its
							// selected count taken from getSelectContactCountFromType.
							if(item == null){
								item  = new ContactItemData(key.intValue(),true,ChooseContactBackupActivity.this.getSelectContactCountFromType(key.intValue(), total),total);
								mBackupItemDataList.add(item);
							} else{
								// An existing row's selected count becomes the total when its all
								// flag is set, else the id array length, else 0. Example: 2 stored
								// phone ids and 40 phone contacts give 2/40.
								item.setTotal(total);
								if(type == PHONECONTACT){
									if(mIsAllPhoneContact){
										item.setSelect(total);
									}else{
										if(mSelectPhoneContacts != null){
											item.setSelect(mSelectPhoneContacts.length);
										}else{
											item.setSelect(0);
										}
									}
								}else if(SIM1CONTACT == type ){
									if(mIsAllSim1Contact){
										item.setSelect(total);
									}else{
										if(mSelectSim1Contacts != null){
											item.setSelect(mSelectSim1Contacts.length);
										}else{
											item.setSelect(0);
										}
									}
								}else{
									if(mIsAllSim2Contact){
										item.setSelect(total);
									}else{
										if(mSelectSim2Contacts != null){
											item.setSelect(mSelectSim2Contacts.length);
										}else{
											item.setSelect(0);
										}
									}
								}
							}
						} 
					}
				}
			}
		}
    }
	
	protected final void initHandler(){
  		// Handler() binds to the looper of the calling thread, which is the main thread when
  		// onCreate calls this, so the dialog and buttons are updated there.
  		mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                                case MSG_START:
                                        if(mLoadingDialog!= null){
                        			mLoadingDialog.showLoading(true);
                        		}
                                        break;
                                case MSG_FINISH:
                                        if(ChooseContactBackupActivity.this.mListAdapter != null){
                						ChooseContactBackupActivity.this.updateFinishButtonState();
                            			ChooseContactBackupActivity.this.updateSelectCount();
                        			   }
                                       if(mLoadingDialog != null){
                                    	   mLoadingDialog.showLoading(false);
                                       }
                                        break;
                        }
                }
        };
	}
	
	/*count the inserted sim cards*/
	private void getSimInfoList(){
		// On the IsMtkPlatform branch the count is the size of the inserted-SIM list, left
		// unchanged if that list is null; otherwise AppFeatrue.getSimCardCount supplies it. Only
		// counts of 1 and 2 add SIM rows.
		if(AppFeatrue.IsMtkPlatform(ChooseContactBackupActivity.this)){
			List<android.provider.SIMInfo> simInfoList = android.provider.SIMInfo.getInsertedSIMList(ChooseContactBackupActivity.this);
			if(simInfoList != null){
				mSimCount = simInfoList.isEmpty()?0:simInfoList.size();
			}
		}else{
			mSimCount = AppFeatrue.getSimCardCount(ChooseContactBackupActivity.this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// No selection state is written to outState here.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops the pending onPostExecute from touching the UI, and dropping the
		// reference lets onResume start a fresh count.
		if (mInitDataTask != null) {
            mInitDataTask.setCancel();
            mInitDataTask = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing the feature state and SIM count before recounting lets the totals follow SIM
		// changes made while the activity was paused.
		AppFeatrue.refresh(this);
		//simcount
		getSimInfoList();
		//count recalculation
		if (mInitDataTask == null || !mInitDataTask.isRunning()) {
            mInitDataTask = new InitDataTask();
            mInitDataTask.execute(10);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInitDataTask != null) {
            mInitDataTask.setCancel();
            mInitDataTask = null;
		}
		if(mListAdapter != null){
			mListAdapter.clearstate();
		}
	}

	/*check is init get all check status*/
	private void setCheckedListResult(){
		// Reads the selection the caller passed in. is_select_all_contacts sets all three all
		// flags; otherwise each non-empty array is kept and an absent or empty one becomes null.
		Intent lastIntent = this.getIntent();
		Bundle lastBundle = null;
		if(lastIntent != null){
			lastBundle = lastIntent.getExtras();
		}
		if(lastBundle != null){
			mIsAllSelect = lastBundle.getBoolean("is_select_all_contacts");
			if(!mIsAllSelect ){
				//not all selected, restore the ids chosen in the first step
				long[] phone_contacts = lastBundle.getLongArray("choosed_select_phone_contacts");
				if(phone_contacts != null && phone_contacts.length > 0){
					mSelectPhoneContacts = phone_contacts;
				}else{
					mSelectPhoneContacts = null;
				}
				long[] sim1_contacts = lastBundle.getLongArray("choosed_select_sim1_contacts");
				if(sim1_contacts != null && sim1_contacts.length > 0){
					mSelectSim1Contacts = sim1_contacts;
				}else{
					mSelectSim1Contacts = null;
				}
				long[] sim2_contacts = lastBundle.getLongArray("choosed_select_sim2_contacts");
				if(sim2_contacts != null && sim2_contacts.length > 0){
					mSelectSim2Contacts = sim2_contacts;
				}else{
					mSelectSim2Contacts = null;
				}
			}else{
				//get all the phone,sim1,sim2 contacts
				mIsAllPhoneContact = true;
				mIsAllSim1Contact = true;
				mIsAllSim2Contact = true;
			}
			
		}
	}
	 
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(CLASS_TAG, "onConfigurationChanged");
    }

	@Override
	public void onCheckedCountChanged() {
	}
	
	/**
	 * True when the number of checked row ids reaches the row count, and false when there are no
	 * rows.
	 */
	private boolean IsAllSelected(){
		boolean ret = false; 
		int all_contacts_count = 0;
		int select_count = 0;
		if(mListAdapter != null){
			all_contacts_count = mListAdapter.getCount(); 
			if(all_contacts_count == 0){
				return ret;
			}
			select_count = mListAdapter.getSelectedNumber();
		}
		if(all_contacts_count <= select_count){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Selected count for a new row: the total when the source's all flag is set, else the stored
	 * array length, else 0. Unknown types give 0.
	 */
	private int getSelectContactCountFromType(int type,int total){
		int ret = 0;
		if(type == PHONECONTACT){
			if(mIsAllPhoneContact){
				ret = total;
			}else{
				if(mSelectPhoneContacts != null){
					ret = mSelectPhoneContacts.length;
				}
			}
		}else if(SIM1CONTACT == type ){
			if(mIsAllSim1Contact){
				ret = total;
			}else{
				if(mSelectSim1Contacts != null){
					ret = mSelectSim1Contacts.length;
				}
			}
		}else if(SIM2CONTACT == type){
			if(mIsAllSim2Contact){
				ret = total;
			}else{
				if(mSelectSim2Contacts != null){
					ret = mSelectSim2Contacts.length;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Converts a row type into its single ContactFrom bit, or 0 for an unknown type.
	 */
	private int getContactFromFromContactCheckType(int type){
		int ret = 0;
		if(type == PHONECONTACT){
			ret |= PickBackupContactActivity.ContactFrom.PHONE;
		}else if(SIM1CONTACT == type ){
			ret |= PickBackupContactActivity.ContactFrom.SIM1;
		}else if(SIM2CONTACT == type){
			ret |= PickBackupContactActivity.ContactFrom.SIM2;
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the picker's result for the source it was opened for. When select_back is true,
		// nothing changes.
		switch(requestCode){
		case PickBackupContactActivity.REQUEST_GET_CONTACT_IN:
			if(data != null){
				Bundle resultBundle = data.getExtras();
				if(resultBundle != null){
					boolean isBack = resultBundle.getBoolean("select_back");
					if(true == isBack){
						break;
					}
					int iFrom = resultBundle.getInt("contact_from");
					int type = 0;
					// Any contact_from other than SIM1 or SIM2 is treated as the phone source.
					if(PickBackupContactActivity.ContactFrom.SIM1 == iFrom){
						type = SIM1CONTACT;
					}else if(PickBackupContactActivity.ContactFrom.SIM2 == iFrom ){
						type = SIM2CONTACT;
					}else{
						type = PHONECONTACT;
					}
					boolean isSelectNone = resultBundle.getBoolean("select_contact_none");
					if(!isSelectNone){
						// Select-all sets the source's flag and makes the row's count equal its
						// total. The returned ids replace the stored array only when non-empty.
						boolean isSelectAll = resultBundle.getBoolean("select_all_data");
						if(true == isSelectAll){
							if(SIM1CONTACT == type){
								mIsAllSim1Contact = true;
							}else if(SIM2CONTACT == type){
								mIsAllSim2Contact = true;
							}else{
								mIsAllPhoneContact = true;
							}
							long[] selectContacts = (long[])resultBundle.get("select_contacts");
							if(selectContacts != null && selectContacts.length > 0){
								if(SIM1CONTACT == type){
									mSelectSim1Contacts = selectContacts;
								}else if(SIM2CONTACT == type){
									mSelectSim2Contacts = selectContacts;
								}else{
									mSelectPhoneContacts = selectContacts;
								}
							}
							updateListItemSelect(type,true,0);
						} else{
							// A partial selection clears the flag. The row count and the ids
							// change only when the returned array is non-empty.
							if(SIM1CONTACT == type){
								mIsAllSim1Contact = false;
							}else if(SIM2CONTACT == type){
								mIsAllSim2Contact = false;
							}else{
								mIsAllPhoneContact = false;
							}
							long[] selectContacts = (long[])resultBundle.get("select_contacts");
							if(selectContacts != null && selectContacts.length > 0){
								if(SIM1CONTACT == type){
									mSelectSim1Contacts = selectContacts;
								}else if(SIM2CONTACT == type){
									mSelectSim2Contacts = selectContacts;
								}else{
									mSelectPhoneContacts = selectContacts;
								}
								updateListItemSelect(type,false,selectContacts.length);	
							}
						}
						updateSelectCount();
						this.updateFinishButtonState();
						if(this.mListAdapter != null){
							this.mListAdapter.notifyDataSetChanged();
						}
					}else{
						// Selecting none clears the flag and the ids and sets the row count to 0.
						if(SIM1CONTACT == type){
							mIsAllSim1Contact = false;
							mSelectSim1Contacts = null;
						}else if(SIM2CONTACT == type){
							mIsAllSim2Contact = false;
							mSelectSim2Contacts = null;
						}else{
							mIsAllPhoneContact = false;
							mSelectPhoneContacts = null;
						}
						updateListItemSelect(type,false,0);
						updateSelectCount();
						updateFinishButtonState();
						if(this.mListAdapter != null){
							this.mListAdapter.notifyDataSetChanged();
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
	 * Opens the picker for one row. A row whose selected count equals its total is sent as
	 * select-all; otherwise any stored ids go under choosed_select_contacts.
	 */
	protected void goToPickContactsItem(ContactItemData item) {
		if(item != null){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("contact_from", this.getContactFromFromContactCheckType(item.getType()));
			if(item.getSelect() == item.getTotal()){
				bundle.putBoolean("is_select_all_contacts", true);
			}else{
				bundle.putBoolean("is_select_all_contacts", false);
				long[] select = null;
				int type = item.getType();
				if(type == PHONECONTACT){
					select =  this.mSelectPhoneContacts;
				}else if(SIM1CONTACT == type ){
					select = this.mSelectSim1Contacts;
				}else if(SIM2CONTACT == type){
					select = this.mSelectSim2Contacts;
				}
				if(select != null && select.length > 0){
					bundle.putLongArray("choosed_select_contacts", select);
				}
			}
			intent.putExtras(bundle);
			intent.setClass(this, PickBackupContactActivity.class);
			this.startActivityForResult(intent, PickBackupContactActivity.REQUEST_GET_CONTACT_IN);
		}
	}
	
	/**
	 * Uses the type value as the list position, guarded by the row count. With isAll the count
	 * becomes the total. Otherwise selectNum is written when it is below the total, and 0 is
	 * written when it reaches or exceeds it. Example: total 10 and selectNum 4 give 4, while
	 * selectNum 10 gives 0.
	 */
	private void updateListItemSelect(int type,boolean isAll,int selectNum){
		int count = 0;
		if(mListAdapter != null){
			count = this.mListAdapter.getCount();
		}
		if(type < count){
			ContactItemData item = null;
			if(this.mListAdapter != null){
				item = (ContactItemData) this.mListAdapter.getItem(type);
			}
			if(item != null){
				if(isAll){
					item.setSelect(item.getTotal());
				}else{
					if(selectNum < item.getTotal()){
						item.setSelect(selectNum);
					}else{
						item.setSelect(0);
					}
				}
			}
		}
	}

	/**
	 * ORs the ContactFrom bit of every row shown; for example, phone and SIM1 rows give
	 * PHONE|SIM1. A result of 0 means no rows are loaded.
	 */
	private int getContactFromValue(){
		int ret = 0;
		if(this.mListAdapter != null){
			int count = this.mListAdapter.getCount();
			for(int i = 0;i<count;i++){
				long item_id = this.mListAdapter.getItemId(i);
				if(PHONECONTACT == item_id){
					ret |= PickBackupContactActivity.ContactFrom.PHONE;
				}else if(SIM1CONTACT == item_id){
					ret |= PickBackupContactActivity.ContactFrom.SIM1;
				}else if(SIM2CONTACT == item_id){
					ret |= PickBackupContactActivity.ContactFrom.SIM2;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Sum of all row totals, compared with getSelectCount to decide select_all_data.
	 */
	private int getAllTotalCount(){
		int ret = 0;
		if(this.mListAdapter != null){
			int n = this.mListAdapter.getCount();
			for(int i = 0;i < n;i++){
				ret += this.mListAdapter.getItemTotalCount(i);
			}
		}
		return ret;
	}
	
	/**
	 * Returns 0 while no row is loaded; otherwise the sum of the rows' selected counts.
	 */
	private int getSelectCount(){
		int ret = 0;
		if(this.getContactFromValue() == 0){
			return ret;
		}
		if(this.mListAdapter != null){
			int n = this.mListAdapter.getCount();
			for(int i = 0;i < n;i++){
				ret += this.mListAdapter.getItemSelectCount(i);
			}
		}
		return ret;
	}
	
	private void updateSelectCount(){
		if(this.mBtnOk != null){
			int select_count = this.getSelectCount();
			// The button stays enabled even when the count is 0, so the user can return an empty
			// selection.
			mBtnOk.setText(getResources().getString(R.string.finish_select)+" ("+select_count+")");
			mBtnOk.setEnabled(true);
		}
	}
	
	/**
	 * Sets the select-all button's enabled state and label from the row count and IsAllSelected.
	 */
	private void updateSelectButtonState(){
		int count = 0;
		if(this.mListAdapter != null){
			count = this.mListAdapter.getCount();
		}
		if(count == 0){
			if(this.mBtnSelectAll != null){
				mBtnSelectAll.setEnabled(false);
				mBtnSelectAll.setText(R.string.select_all);
			}
		}else{
			if(this.mBtnSelectAll != null){
				mBtnSelectAll.setEnabled(true);
				if(!IsAllSelected()){
					mBtnSelectAll.setText(R.string.select_all);
				}else{
					mBtnSelectAll.setText(R.string.cancel_select_all);
				}
			}
		}
	}
	
	private void updateFinishButtonState(){
		// Enables the finish button whenever it exists.
		getSelectCount();
		if(this.mBtnOk != null){
			this.mBtnOk.setEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean ret = true;
		switch (itemId) {
			// The up button finishes without calling setResult here.
			case android.R.id.home:
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}

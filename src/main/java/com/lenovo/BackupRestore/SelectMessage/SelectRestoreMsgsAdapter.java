/*
 * Backs a message-selection list: it binds each row to a SelectRestoreMsgsView and tracks checked
 * rows in a map keyed by list position, so a key's presence means the row is checked. The
 * constructor seeds that map in one of three ways: checking every row, copying a saved map from an
 * earlier adapter, or marking SMS and MMS index lists. For MMS indexes it adds the SMS count as an
 * offset. getView reuses a recycled row when it has one and asks the map whether that position is
 * checked. The selection methods and getItemList all work on this one map.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lenovo.BackupRestore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SelectRestoreMsgsAdapter extends BaseAdapter{

	private static final String TAG = "SelectRestoreMsgsAdapter";
	private static final boolean LOCAL_LOGV = false;
	
	protected Context mContext;
	/**
	 * Keys are row positions, matching getItemId. Every write in this class stores true, and
	 * removeSelectedState deletes the key rather than storing false.
	 */
	private  Map<Long,Boolean> mListItem;
	ArrayList<SelectRestoreMsgsView> mData;
	public int mSmsSize;
	

	protected int mSmsCount;
	protected int mMmsCount;
	
	private final LayoutInflater mFactory;
	/**
	 * 
	 * @param context
	 * @param result: 需要显示的所有消息
	 * @param selectSmss： 需要选择的短信， 与彩信在result必须是连续的，且短信在前
	 * @param selectmms： 需要选择的 彩信 ，与短信应该连续
	 * @param smsCount：短信条数
	 * @param isAllChecked
	 * @param saveList
	 * @param oldCount
	 */
	public SelectRestoreMsgsAdapter(Context context,ArrayList<SelectRestoreMsgsView> result,List<Long> selectSmss,List<Long> selectmms,int smsCount,boolean isAllChecked,Map<Long,Boolean> saveList,int oldCount){
		mFactory = LayoutInflater.from(context);
		mContext = context;
		
        mListItem = new HashMap<Long,Boolean>();       
		// The list is stored as given, and getCount reads its size, so result must not be null.
		mData = result;		
		mSmsSize = smsCount;
		
		// Example: 10 rows, a saved map with 10 entries and oldCount 9. The first branch is
		// skipped, the second matches, and all 10 rows are checked. When the list is empty,
		// nothing is checked.
		if(isAllChecked){
			int count = getCount();
			if(count > 0){//恢复数据类型为whole 的时候，显示列表为空
				if(saveList != null){
					if(oldCount == count){//同样的选择,把保存的状态，直接赋值
						addCheckedFromSaved(saveList,oldCount);
					}else if(oldCount == saveList.size()){//保存的状态都是默认选择的，也赋值
						setAllChecked();
					}else{
						addCheckedFromSaved(saveList,oldCount);
					}
					
				}else{//第一次进入处理
					setAllChecked();
				}				
			}
			
		}else{
			if(saveList != null){
				
				addCheckedFromSaved(saveList,oldCount);
				
			}else{
				
				if(selectSmss != null && selectSmss.size() != 0){
					Iterator<Long> iter = selectSmss.iterator();
					while (iter.hasNext()) {
						long index = iter.next();
						setSelectedState(index);
					}
				}
				if(selectmms != null && selectmms.size() != 0){
					Iterator<Long> iterMms = selectmms.iterator();
					while (iterMms.hasNext()) {
						long index = iterMms.next();
						// MMS indexes count from the first MMS row. With smsCount 5, MMS index 2
						// becomes position 7, which only lines up if all SMS rows come first in
						// result.
						setSelectedState(smsCount + index);
					}
				}
			}
		}

    }
	/**
	 * 在状态有保留的 情况下 ，添加状态
	 * @param saveList
	 * @param oldCount
	 */
	private void addCheckedFromSaved(Map<Long,Boolean> saveList,int oldCount){
		// Only the keys of the saved map are read, so an entry saved as false also ends up checked
		// here.
		int count = getCount();
    	if(count > 0 && saveList != null && saveList.size() > 0){   		
			Iterator<Entry<Long,Boolean>> iter = saveList.entrySet().iterator();
			while(iter.hasNext()){
				Entry<Long,Boolean> entry = iter.next();
				if(entry != null){
					Long item = entry.getKey();
					
					// Example: with 8 rows, saved key 9 is dropped and keys 0 to 7 are kept.
					if(item != null && item < count){//listview 会出现变短的情况，为避免空指针，这里始终要判断
						setSelectedState(item);//放入map
					}
				}				
			}			
		}
    }
	/**
	 * 默认全选上的情况
	 */
	private void setAllChecked(){
		if(mData != null && mData.size() > 0){
			long count = mData.size();
			for(long i = 0 ; i < count; i++){
				mListItem.put(i, true);
			}
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returning the position keeps item ids equal to the selection map's keys.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
        // A recycled row is rebound instead of inflated again, so bindView must overwrite every
        // field that a row displays.
        if (convertView == null) {
            v = newView(mContext, parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, position);
        return v;
	}
	
	public void bindView(View view, Context context, int position) {
		// Views of any other type are returned without being bound.
		if (view instanceof SelectRestoreMsgsItem) {
            
			SelectRestoreMsgsItem headerView = (SelectRestoreMsgsItem) view;
			/**
			 * position ： listView每个项目的索引
			 * 需要监测索引在不在已选列表，从而决定是否需要变成勾选状态。
			 */
            headerView.bind(context, mData.get(position), mListItem.containsKey((long)position));
        }
	}
	
	public View newView(Context context, ViewGroup parent) {
        // The row is not attached to parent here, because the list adds the returned view itself.
        return mFactory.inflate(R.layout.select_restore_msgs_item, parent, false);
    }
	 public void setSelectedState(long listId) {
		 
		 mListItem.put(listId, true);
		 
	 }
	 
	 public void removeSelectedState(long listId) {
		 mListItem.remove(listId);
		 
	 }
	 
	 public boolean isContainItemId(long itemId)
	 {
	        return  mListItem.containsKey(itemId);
	 }
	 
     public void clearstate() {
        mListItem.clear();
     }
     
     public Map<Long,Boolean> getItemList(){
    	 // This returns the adapter's own map, so changes the caller makes to it change the
    	 // checked rows. It is the form the constructor accepts back as saveList.
    	 return mListItem;
     }
     
     /**
      * Counts the entries holding true. Since this class only ever stores true, the count equals
      * the map's size.
      */
     public int getSelectedNumber() {
         
         int number = 0;
         Iterator<Entry<Long,Boolean>> iter = mListItem.entrySet().iterator();
         while (iter.hasNext()) {
        	 
        	 Map.Entry<Long, Boolean> entry = iter.next();
        	 
        	 if(entry.getValue()){
        		 number ++;
        	 }
             
         }
         return number;
     }
     /**
      * 功能描述：手动全选操作，设置全选 
      * @return void
      */
     public void setAllSelect() {
    	 
    	 // Clearing first drops keys left from a longer list before positions 0 to size-1 are
    	 // added.
    	 if(mListItem != null){
    		 mListItem.clear();
    	 }
    	 if(mData != null && mData.size() > 0){
    		 long count = mData.size();
    		//显示的总的条数 包括短信和彩信
				for(long i = 0; i < count;i++){
					mListItem.put(i, true);
				}
    	 }
     }

}

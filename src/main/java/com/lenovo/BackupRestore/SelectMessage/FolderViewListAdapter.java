/*
 * Backs a list that shows SMS and MMS rows from two cursors, an inbox and a sentbox, as one list
 * with inbox rows first, and tracks which rows are selected. Each row gets a long key from getKey;
 * the same key serves as the row's item id and as the entry in the mListItem selection map that
 * bindView reads to draw each check state. The constructor records both cursors' row counts and
 * then either restores a selection or selects every row. swapCursor later replaces and closes
 * cursors and refreshes those counts. getItem, getView and getItemId map positions using the
 * recorded counts, while getCount sums the cursors' live counts.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.lenovo.BackupRestore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderViewListAdapter extends BaseAdapter implements
        AbsListView.RecyclerListener, Filterable {
    private static final String TAG = "FolderViewListAdapter";
    private static final boolean LOCAL_LOGV = false;
    /**
     * If set the adapter will register a content observer on the cursor and mark itself as
     * auto-requerying.
     */
    @Deprecated
    public static final int FLAG_AUTO_REQUERY = 0x01;

    /**
     * If set the adapter will register a content observer on the cursor and use the observer to
     * find out when a change occurs.
     */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 0x02;
    private static final String FOR_MULTIDELETE = "ForMultiDelete";

    protected Cursor mInboxCursor;
    protected Context mContext;

    protected int mInboxRowIDColumn;

    protected ChangeObserver mInboxChangeObserver;

    protected DataSetObserver mInboxDataSetObserver;

    protected boolean mInboxDataValid;

    protected Cursor mSentboxCursor;
    protected ChangeObserver mSentboxChangeObserver;
    protected DataSetObserver mSentboxDataSetObserver;

    protected boolean mSentboxDataValid;

    protected int mSentboxRowIDColumn;

    protected boolean mAutoRequery;

    protected FilterQueryProvider mFilterQueryProvider;

    /**
     * Row counts recorded by the constructor and by swapCursor, used by every position-to-row
     * mapping; they stay 0 for a cursor that was null or closed at that time.
     */
    public int mInboxCount;
    public int mSentboxCount;

    public boolean mIsSingle;
    public int mSingleType;

    /**
     * Selection map keyed by getKey values; this class only ever stores true, and removing a key
     * is how a row is deselected.
     */
    public Map<Long, Boolean> mListItem;
    // Above every row id (read as an int), so inbox and sentbox keys never meet.
    public static final long SMS_SENTBOX_BASE = 1L << 32;
    /**
     * Equal to the SMS base, so a sentbox MMS key differs from the sentbox SMS key for the same id
     * only by its sign, for example 4294967301 and -4294967301 for id 5.
     */
    public static final long MMS_SENTBOX_BASE = 1L << 32;
    /**
     * Inflates every row view in newView; it is final, so the constructor must assign it exactly
     * once.
     */
    private final LayoutInflater mFactory;

    /**
     * Maps the boolean onto the two flags: true requests auto-requery, false only observer
     * registration.
     */
    protected void init(Context context, Cursor inboxcursor, Cursor sentboxcursor, boolean autoRequery) {
        init(context, inboxcursor, sentboxcursor, autoRequery ? FLAG_AUTO_REQUERY :
            FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * Auto-requery implies observer registration, so that flag is added before the registration
     * test below; a null cursor leaves its box invalid with row-id column -1.
     */
    void init(Context context, Cursor inboxcursor, Cursor sentboxcursor,int flags) {
        if ((flags & FLAG_AUTO_REQUERY) == FLAG_AUTO_REQUERY) {
            flags |= FLAG_REGISTER_CONTENT_OBSERVER;
            mAutoRequery = true;
        } else {
            mAutoRequery = false;
        }
        mInboxCursor = inboxcursor;
        mSentboxCursor = sentboxcursor;
        mInboxDataValid = inboxcursor != null ? true : false; 
        mSentboxDataValid = sentboxcursor != null ? true : false;
        mContext = context;
        // getColumnIndexOrThrow throws IllegalArgumentException when a cursor has no "_id" column,
        // so both cursors must supply one.
        mInboxRowIDColumn = inboxcursor != null ? inboxcursor.getColumnIndexOrThrow("_id") : -1;
        mSentboxRowIDColumn = sentboxcursor != null ? sentboxcursor.getColumnIndexOrThrow("_id") : -1;
        // Each box gets its own observer pair so swapCursor can unregister one box's observers
        // without touching the other's.
        if ((flags & FLAG_REGISTER_CONTENT_OBSERVER) == FLAG_REGISTER_CONTENT_OBSERVER) {
            mInboxChangeObserver = new ChangeObserver();
            mSentboxChangeObserver = new ChangeObserver();
            mInboxDataSetObserver = new MyDataSetObserver();
            mSentboxDataSetObserver = new MyDataSetObserver();
        } else {
            mInboxChangeObserver = mSentboxChangeObserver = null;
            mInboxDataSetObserver = mSentboxDataSetObserver = null;
        }
        if (inboxcursor != null) {
            if (mInboxChangeObserver != null) {
                inboxcursor.registerContentObserver(mInboxChangeObserver);
            }
            if (mInboxDataSetObserver != null) {
                inboxcursor.registerDataSetObserver(mInboxDataSetObserver);
            }
        }
        if (sentboxcursor != null) {
            if (mSentboxChangeObserver != null) {
                sentboxcursor.registerContentObserver(mSentboxChangeObserver);
            }
            if (mSentboxDataSetObserver != null) {
                sentboxcursor.registerDataSetObserver(mSentboxDataSetObserver);
            }
        }

    }

    /**
     * These are live counts of open, valid cursors. mInboxCount and mSentboxCount are the counts
     * taken when each cursor was set, in the constructor or in swapCursor.
     */
    @Override
    public int getCount() {
        int count = 0; 
        if (mInboxDataValid && mInboxCursor != null && !mInboxCursor.isClosed()) {
            count += mInboxCursor.getCount();
        }

        if (mSentboxDataValid && mSentboxCursor != null && !mSentboxCursor.isClosed()) {
            count += mSentboxCursor.getCount();
        }
        return count;
    }

    /**
     * Inbox rows come first, then sentbox rows. With 3 inbox and 2 sentbox rows, position 4 maps
     * to sentbox row 1. The mapping uses the counts captured when the cursors were set, not the
     * cursors' live counts.
     */
    @Override
    public Object getItem(int position) {
        int tempinboxcount = mInboxCount;
        int tempsentboxcount = mSentboxCount;
        // The returned object is the shared cursor itself, moved to the row, so a caller must read
        // it before any other call moves it again.
        if (tempinboxcount > 0 && position < tempinboxcount) {
            mInboxCursor.moveToPosition(position);
            return mInboxCursor;
        }
        // When the inbox is empty, positions map straight onto sentbox rows; otherwise the inbox
        // count is subtracted first.
        if (tempsentboxcount > 0) {
            if (tempinboxcount == 0) {
                if (position < tempsentboxcount) {
                    mSentboxCursor.moveToPosition(position);
                    return mSentboxCursor;
                }
            } else if (position >= tempinboxcount) {
                position -= tempinboxcount;
                if (position < tempsentboxcount) {
                    mSentboxCursor.moveToPosition(position);
                    return mSentboxCursor;
                }
            }
        }
        // Reached for negative positions and for positions past both recorded counts.
        return null;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getKey, which derives them from each row's id rather than its position, so
        // they stay stable across requeries.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Cursor c = null;
        boolean isinbox = true;
        // Only throws when both boxes are invalid; one valid box is enough to proceed.
        if (!mInboxDataValid && !mSentboxDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid"); 
        } 
        int tempinboxcount = mInboxCount;
        int tempsentboxcount = mSentboxCount;

        if (tempinboxcount > 0) {
            // A recorded inbox count with a null or closed cursor yields a plain inflated or
            // recycled view with no binding, so the list can still draw while the cursor is being
            // replaced.
            if (mInboxCursor == null || (mInboxCursor != null && true == mInboxCursor.isClosed())) {
                v = null;
                if (convertView == null) {
                    v = newView(mContext, c, parent);
                } else {
                    v = convertView;
                }
                return v;
            }
            // Positions past the inbox leave c unset here and are resolved by the sentbox branch
            // below.
            if (position < tempinboxcount) {
                if (!mInboxCursor.moveToPosition(position)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
                c = mInboxCursor;
            }
        }
        if (tempsentboxcount > 0) {
            if (mSentboxCursor == null || (mSentboxCursor != null && true == mSentboxCursor.isClosed())) {
                v = null;
                if (convertView == null) {
                    v = newView(mContext, c, parent);
                } else {
                    v = convertView;
                }
                return v;
            }
            // Same mapping as getItem: with 3 inbox rows, position 4 moves the sentbox cursor to
            // row 1 and marks the row as not inbox.
            if (tempinboxcount == 0) {
                if (position < tempsentboxcount) {
                    isinbox = false;
                    if (!mSentboxCursor.moveToPosition(position)) {
                        throw new IllegalStateException("couldn't move cursor to position " + position);
                    }
                    c = mSentboxCursor;
                }
            } else if (position >= tempinboxcount) {
                int sentboxPosition = position - tempinboxcount;
                if (sentboxPosition < tempsentboxcount) {
                    isinbox = false;
                    if (!mSentboxCursor.moveToPosition(sentboxPosition)) {
                        throw new IllegalStateException("couldn't move cursor to position " + position);
                    }
                    c = mSentboxCursor;
                }
            }
        }

        if (convertView == null) {
            v = newView(mContext, c, parent);
        } else {
            v = convertView;
        }
        // isinbox tells bindView which key space to use when it checks the selection map.
        bindView(v, mContext, c, isinbox);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Cursor c = null;
        boolean isinbox = true;
        // Unlike getView, this returns null instead of throwing when both boxes are invalid, and a
        // failed move just leaves c null.
        if (mInboxDataValid || mSentboxDataValid) {
            int tempinboxcount = mInboxCount;
            int tempsentboxcount = mSentboxCount;
            if (tempinboxcount > 0) {
                if (position < tempinboxcount) {
                    if (mInboxCursor.moveToPosition(position)) {
                        c = mInboxCursor;
                    }
                }
            }
            if (tempsentboxcount > 0) {
                if (tempinboxcount == 0) {
                    if (position < tempsentboxcount) {
                        if (mSentboxCursor.moveToPosition(position)) {
                            c = mSentboxCursor;
                            isinbox = false;
                        }
                    }
                } else if (position >= tempinboxcount) {
                    position -= tempinboxcount;
                    if (position < tempsentboxcount) {
                        if (mSentboxCursor.moveToPosition(position)) {
                            c = mSentboxCursor;
                            isinbox = false;
                        }
                    }
                }
            }
            if (convertView == null) {
                v = newDropDownView(mContext, c, parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, c, isinbox);
        }
        return v;
    }

    /**
     * Drop-down rows reuse the normal row layout.
     */
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    /**
     * Same as swapCursor; the old cursors are closed there.
     */
    public void changeCursor(Cursor inboxcursor, Cursor sentboxcursor) {
        swapCursor(inboxcursor, sentboxcursor);
    }

    /**
     * Each box is swapped only when its new cursor is a different object. The old one loses this
     * adapter's observers and is closed if still open. The new one gets the observers, its "_id"
     * index and its row count. The return value is always null.
     */
    public Cursor swapCursor(Cursor newInboxCursor, Cursor newSentboxCursor) {
        boolean result = false;
        Cursor oldCursor;
        Log.d("back2", "swapCursor ");
        // Identity comparison: passing the current cursor again leaves that box, its count and its
        // observers untouched.
        if (newInboxCursor != mInboxCursor) {
            Log.d("back2", "swapCursor newInboxCursor != mInboxCursor");
            oldCursor = mInboxCursor;
            if (oldCursor != null) {
                if (mInboxChangeObserver != null) oldCursor.unregisterContentObserver(mInboxChangeObserver);
                if (mInboxDataSetObserver != null) oldCursor.unregisterDataSetObserver(mInboxDataSetObserver);
            }
            if (oldCursor != null && !oldCursor.isClosed()) {
                Log.d("back2", "swapCursor newInboxCursor != mInboxCursor oldCursor.close");
                oldCursor.close();
            }
            mInboxCursor = newInboxCursor;
            // The count is refreshed here and nowhere else after construction, so position mapping
            // follows the new cursor only once it has been swapped in.
            mInboxCount = newInboxCursor != null ? newInboxCursor.getCount() : 0;
            if (mInboxCursor != null) {
                if (mInboxChangeObserver != null) mInboxCursor.registerContentObserver(mInboxChangeObserver);
                if (mInboxDataSetObserver != null) mInboxCursor.registerDataSetObserver(mInboxDataSetObserver);
                // The new cursor must also carry an "_id" column, or this throws after the old
                // cursor has already been closed.
                mInboxRowIDColumn = newInboxCursor.getColumnIndexOrThrow("_id");
                mInboxDataValid = true;
                result = true;
            }
        }

        // The sentbox is handled independently, so one box can be replaced while the other is
        // kept.
        if (newSentboxCursor != mSentboxCursor) {
            Log.d("back2", "swapCursor newSentboxCursor != mSentboxCursor");
            oldCursor = mSentboxCursor;
            if (oldCursor != null) {
                if (mSentboxChangeObserver != null) oldCursor.unregisterContentObserver(mSentboxChangeObserver);
                if (mSentboxDataSetObserver != null) oldCursor.unregisterDataSetObserver(mSentboxDataSetObserver);
            }
            if (oldCursor != null && !oldCursor.isClosed()) {
                Log.d("back2", "swapCursor newSentboxCursor != mSentboxCursor oldCursor.close");
                oldCursor.close();
            }
            mSentboxCursor = newSentboxCursor;
            mSentboxCount = newSentboxCursor != null ? newSentboxCursor.getCount() : 0;
            if (mSentboxCursor != null) {
                if (mSentboxChangeObserver != null) mSentboxCursor.registerContentObserver(mSentboxChangeObserver);
                if (mSentboxDataSetObserver != null) mSentboxCursor.registerDataSetObserver(mSentboxDataSetObserver);
                mSentboxRowIDColumn = newSentboxCursor.getColumnIndexOrThrow("_id");
                mSentboxDataValid = true;
                result = true;
            }
        }

        // Both boxes are marked invalid only when neither box was given a different non-null
        // cursor and neither box still holds one.
        if (false == result && mInboxCursor == null && mSentboxCursor == null) {
            Log.d("back2", "swapCursor (false == result)");
            mInboxRowIDColumn = -1;
            mSentboxRowIDColumn = -1;
            mInboxDataValid = false;
            mSentboxDataValid = false;
            notifyDataSetInvalidated();
        } else {
            // Any other outcome, including a call that changed nothing, still notifies listeners
            // of a data change.
            notifyDataSetChanged();
        }
        return null;
    }

    /**
     * Falls back to the cursor object's own string form; an empty string for a null cursor.
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Without a provider, the inbox cursor is handed back and the sentbox is ignored.
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (mFilterQueryProvider != null) {
            return mFilterQueryProvider.runQuery(constraint);
        }
        return mInboxCursor;
    }

    @Override
    public Filter getFilter() {
        // Filtering is not available through this adapter even though it implements Filterable.
        return null;
    }

    public FilterQueryProvider getFilterQueryProvider() {
        return mFilterQueryProvider;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    /**
     * The counts are read before init so position mapping works right away; saveList and oldCount
     * describe a previous adapter's selection and row count and are used to carry it over.
     */
    public FolderViewListAdapter(Context context,Cursor inboxcursor,Cursor sentboxcursor, List<Long>smsin, List<Long>smssent, List<Long>mmsin, List<Long>mmssent, boolean isAllSelect,boolean isSingle,int singleType,Map<Long, Boolean> saveList,int oldCount) {
        if (inboxcursor != null && !inboxcursor.isClosed()) {
        	mInboxCount = inboxcursor.getCount();
        }
        if (sentboxcursor != null && !sentboxcursor.isClosed()) {
        	mSentboxCount = sentboxcursor.getCount();
        }
        // Always registers observers on both cursors; this constructor never requests
        // auto-requery.
        init(context, inboxcursor, sentboxcursor, FLAG_REGISTER_CONTENT_OBSERVER);
        mFactory = LayoutInflater.from(context);
        mContext = context;
        mListItem = new HashMap<Long, Boolean>();
        mIsSingle = isSingle;
        mSingleType = singleType;

        // When not selecting all, the given id lists seed the selection only if no saved map is
        // supplied, and an id is selected only if its key matches a row in the matching box.
        if(!isAllSelect)
        {
            Long index;
            if (saveList == null)
            {
                // Collects the inbox keys first, so an id that is not in the inbox cursor is
                // silently dropped.
                List<Long> tempList = new ArrayList<Long>();
                if (inboxcursor != null && !inboxcursor.isClosed()) {
                    for (inboxcursor.moveToFirst(); !inboxcursor.isAfterLast();inboxcursor.moveToNext()) {
                        int type = 1;
                        // In single mode every row takes one type (0 gives SMS keys, anything else
                        // MMS keys); otherwise every row is keyed as SMS.
                        if (mIsSingle) {
                            type = mSingleType == 0 ? 1 : 2;
                        }
                        // Keys read column 0 as the row id, not the recorded "_id" column index.
                        tempList.add(getKey(type, inboxcursor.getInt(0), true));                        
                    }
                    // Walking the cursor leaves it after the last row, so it is moved back to the
                    // first row for later readers.
                    inboxcursor.moveToFirst();
                }

                // Inbox SMS ids are used as keys unchanged.
                if (smsin != null && 0 != smsin.size()) {
                    Iterator<Long> it = smsin.iterator();
                    while(it.hasNext()){
                        index = it.next();
                        Log.d("back1", "smsin " + index);
                        if(true == tempList.contains(index)){
                            setSelectedState(index);
                        } 	
                    }
                }

                // Inbox MMS ids are negated to match getKey, for example id 7 becomes key -7.
                if (mmsin != null && 0 != mmsin.size()) {
                    Iterator<Long> it = mmsin.iterator();
                    while(it.hasNext()){
                        index = it.next();
                        Log.d("back1", "mmsin " + (0 - index) + " contain " + tempList.contains(0 - index));
                        if(true == tempList.contains(0 - index)){
                            setSelectedState(0 - index);
                        }	
                    }
                }
                // The same list is reused for sentbox keys so inbox keys cannot match the sentbox
                // id lists.
                tempList.clear();
                if (sentboxcursor != null && !sentboxcursor.isClosed()) {
                    for (sentboxcursor.moveToFirst(); !sentboxcursor.isAfterLast();sentboxcursor.moveToNext()) {
                        int type = 1;
                        if (mIsSingle) {
                            type = mSingleType == 0 ? 1 : 2;
                        }
                        tempList.add(getKey(type, sentboxcursor.getInt(0), false));                        
                    }
                    sentboxcursor.moveToFirst();
                }

                if (smssent != null && 0 != smssent.size()) {
                    Iterator<Long> it = smssent.iterator();
                    while(it.hasNext()){
                        index = it.next();
                        // Sentbox SMS keys add the base, for example id 5 becomes 4294967301.
                        if(true == tempList.contains(SMS_SENTBOX_BASE + index)){
                            setSelectedState(SMS_SENTBOX_BASE + index);
                        } 	
                    }
                }

                if (mmssent != null && 0 != mmssent.size()) {
                    Iterator<Long> it = mmssent.iterator();
                    while(it.hasNext()){
                        index = it.next();
                        // Sentbox MMS keys are the negated sum of base and id, for example id 5
                        // becomes -4294967301.
                        if(true == tempList.contains(0 - MMS_SENTBOX_BASE - index)){
                            setSelectedState(0 - MMS_SENTBOX_BASE - index);
                        }	
                    }
                }
            }else {
                // A saved selection takes precedence over the id lists, which are then ignored.
                addCheckedFromSaved(saveList, oldCount, inboxcursor, sentboxcursor);
            }
        } else {
            // Uses live counts, so nothing is selected when both cursors are empty, closed or
            // null.
            int count = getCount();

            if (count > 0) {
                if (saveList == null) {
                    setAllChecked(inboxcursor, sentboxcursor);
                } else {
                    // With the same number of rows as before, the saved selection is restored key
                    // by key.
                    if(oldCount == count) {
                        // There is not item delete
                        addCheckedFromSaved(saveList, oldCount, inboxcursor, sentboxcursor);
                    } else{
                        // When the row count changed and every old row had been selected, all
                        // current rows are selected: 10 old rows with 10 saved keys and 8 rows now
                        // selects all 8.
                        if(oldCount == saveList.size()) {
                            // All are checked
                            setAllChecked(inboxcursor, sentboxcursor);
                        } else {
                            // Not all are checked
                            addCheckedFromSaved(saveList, oldCount, inboxcursor, sentboxcursor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the keys of every row in both boxes, inbox first, using the same type rule as
     * getItemId, and leaves each cursor on its first row.
     */
    private List<Long> getAllKey(Cursor inboxcursor, Cursor sentboxcursor){
        List<Long> tempList = new ArrayList<Long>();

        if (inboxcursor != null && !inboxcursor.isClosed()) {
            for (inboxcursor.moveToFirst(); !inboxcursor.isAfterLast();inboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                tempList.add(getKey(type, inboxcursor.getInt(0), true));                        
            }
            inboxcursor.moveToFirst();
        }
        if (sentboxcursor != null && !sentboxcursor.isClosed()) {
            for (sentboxcursor.moveToFirst(); !sentboxcursor.isAfterLast();sentboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                tempList.add(getKey(type, sentboxcursor.getInt(0), false));                        
            }
            sentboxcursor.moveToFirst();
        }

        return tempList;
    }

    /**
     * Restores only saved keys that still exist among the current rows; oldCount is not used here.
     */
    private void addCheckedFromSaved(Map<Long, Boolean> saveList, int oldCount, Cursor inboxcursor, Cursor sentboxcursor) {
        int count = getCount();
        Long item;
        List<Long> tempList = null;
        // Skips the key scan when there are no rows or nothing was saved.
        if( count > 0 && saveList != null && saveList.size() > 0) {
            tempList = getAllKey(inboxcursor, sentboxcursor);
       
            Iterator<Map.Entry<Long, Boolean>> iter = saveList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, Boolean> entry = iter.next();
                if (null != entry) {
                    item = entry.getKey();
                    // contains on the list is linear, so this check costs rows times saved keys.
                    if((null != tempList) && (item != null) && (true == tempList.contains(item))) {
                        setSelectedState(item);
                    }
                }
            }
        }
    }
    /**
     * Adds every current row's key to the selection without clearing it first, unlike
     * setAllSelect.
     */
    private void setAllChecked(Cursor inboxcursor, Cursor sentboxcursor) {

        if (inboxcursor != null && !inboxcursor.isClosed()) {
            for (inboxcursor.moveToFirst(); !inboxcursor.isAfterLast();inboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                setSelectedState(getKey(type, inboxcursor.getInt(0), true));
            }
            inboxcursor.moveToFirst();
        }
        if (sentboxcursor != null && !sentboxcursor.isClosed()) {
            for (sentboxcursor.moveToFirst(); !sentboxcursor.isAfterLast();sentboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                setSelectedState(getKey(type, sentboxcursor.getInt(0), false));    
            }
            sentboxcursor.moveToFirst();
        }                            
    }
    /**
     * Views that are not list items are left unbound.
     */
    public void bindView(View view, Context context, Cursor cursor, boolean isinbox) {
        if (view instanceof FolderViewListItem) {
            final FolderViewListItem headerView = (FolderViewListItem) view;
            // The checked state uses the type and id reported by the row model, so they must
            // produce the same key that getItemId and the selection setters use.
            final FolderView fView = FolderView.from(context, cursor, mIsSingle, mSingleType, isinbox);
            headerView.bind( 
                    context, fView, mListItem.containsKey(getKey(fView.getmType(),fView.getmId(), isinbox)));

        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Assumes every recycled view is a list item; any other view would fail this cast.
        final FolderViewListItem headerView = (FolderViewListItem) view;
        headerView.unbind();
    }

    /**
     * The cursor is ignored; every row uses the same layout, attached to parent only for layout
     * parameters.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mFactory.inflate(R.layout.folderview_list_item, parent, false);
    }

    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the calling thread's Looper, so the adapter must be created
            // on a thread that has one, normally the main thread.
            super(new Handler());
        }

        @Override 
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override 
        public void onChange(boolean selfChange) {
            // Forwards to onContentChanged, which decides whether a listener is told.
            onContentChanged();
        }
    }

    /**
     * Either box's data-set event marks both boxes valid on a change, and both invalid on
     * invalidation.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // One shared observer class sets the flags for both boxes, so an event from either
            // cursor affects both.
            mInboxDataValid = true;
            mSentboxDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mInboxDataValid = false;
            mSentboxDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops notifications.
     */
    public void setOnContentChangedListener(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    private OnContentChangedListener mOnContentChangedListener;

    protected void onContentChanged() {
        // The listener is told once for each open cursor, so with both cursors open a single
        // change reaches it twice.
        if ((mInboxCursor != null && !mInboxCursor.isClosed()) && mOnContentChangedListener != null){ 
            mOnContentChangedListener.onContentChanged( 
                    FolderViewListAdapter.this);
        }

        if ((mSentboxCursor != null && !mSentboxCursor.isClosed())&& mOnContentChangedListener != null){ 
            mOnContentChangedListener.onContentChanged(FolderViewListAdapter.this);
        }
    }

    public interface OnContentChangedListener {
        void onContentChanged(FolderViewListAdapter dataSource);
    }
    /**
     * Returns the selection key of the row at a position, so a list item id can be passed directly
     * to isContainItemId or setSelectedState.
     */
    @Override
    public long getItemId(int position) {
        int tempinboxcount = mInboxCount;
        int tempsentboxcount = mSentboxCount;
        if (tempinboxcount > 0 && position < tempinboxcount) {
            if (mInboxCursor == null || (mInboxCursor != null && true == mInboxCursor.isClosed())) {
                // A recorded count with a null or closed cursor gives id 0 rather than an
                // exception.
                return 0;
            }
            if (mInboxCursor.moveToPosition(position)) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                // getLong is used here while the selection setters use getInt, so both agree only
                // for ids that fit in an int.
                return getKey(type,mInboxCursor.getLong(0), true);
            }
        }

        // Sentbox positions follow the same offset rule as getItem and getView.
        if (tempsentboxcount > 0) {
            if (tempinboxcount == 0) {
                if (position < tempsentboxcount) {
                    if (mSentboxCursor == null || (mSentboxCursor != null && true == mSentboxCursor.isClosed())) {
                        return 0;
                    }
                    if (mSentboxCursor.moveToPosition(position)) {
                        int type = 1;
                        if (mIsSingle) {
                            type = mSingleType == 0 ? 1 : 2;
                        }
                        return getKey(type,mSentboxCursor.getLong(0), false);
                    }
                }
            } else if (position >= tempinboxcount) {
                position -= tempinboxcount;
                if (position < tempsentboxcount) {
                    if (mSentboxCursor == null || (mSentboxCursor != null && true == mSentboxCursor.isClosed())) {
                        return 0;
                    }
                    if (mSentboxCursor.moveToPosition(position)) {
                        int type = 1;
                        if (mIsSingle) {
                            type = mSingleType == 0 ? 1 : 2;
                        }
                        return getKey(type,mSentboxCursor.getLong(0), false);
                    }
                }
            }
        }
        // Also the result for out-of-range positions and failed moves; an inbox SMS row with id 0
        // gets the same value.
        return 0;
    }

    // Type 1 is SMS, type 2 is MMS; sentbox ids are shifted by a base, MMS keys are negative
    public long getKey(int type, long id, boolean isInbox){
        // Stays 0 for any type other than 1 or 2.
        long key = 0;
        if(true == isInbox){

            if(type == 1){
                key = id;
            }
            else if(type == 2){
                key = -id;
            }
        }
        else{
            if(type == 1){
                // The base pushes sentbox SMS keys above inbox SMS keys, for example id 5 becomes
                // 4294967301.
                key = id+SMS_SENTBOX_BASE;
            }
            else if(type == 2){
                // Negation keeps sentbox MMS keys apart from sentbox SMS keys with the same id.
                key = -(id+MMS_SENTBOX_BASE);
            }
        }
        return key;
    }
    /**
     * Putting an existing key again changes nothing, so duplicates count once.
     */
    public void setSelectedState(long listId){
        mListItem.put(listId, true);
    }

    /**
     * Removing a key that is not present is a no-op.
     */
    public void removeSelectedState(long listId){
        mListItem.remove(listId);
    }

    /**
     * Presence of the key, not its value, decides whether a row counts as selected.
     */
    public boolean isContainItemId(long itemId){
        return mListItem.containsKey(itemId);
    }

    public void clearstate(){
        mListItem.clear();
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes alter this adapter's
     * selection.
     */
    public Map<Long, Boolean> getItemList() {
        return mListItem;
    }

    /**
     * Counts entries whose value is true; since this class stores only true, this equals the map's
     * size unless a caller put false through the exposed map.
     */
    public int getSelectedNumber(){
        Iterator<Map.Entry<Long, Boolean>> iter = mListItem.entrySet().iterator();
        int number = 0; 
        while (iter.hasNext()) {
            Map.Entry<Long, Boolean> entry = iter.next();
            if(true == entry.getValue())
                number++;
        } 
        return number;
    }
    public void setAllSelect(Cursor inboxcursor, Cursor sentboxcursor) {
        if (mListItem != null) {
            // Clears first, so rows that are no longer in either cursor lose their selection.
            mListItem.clear();		
        }
        if (inboxcursor != null && !inboxcursor.isClosed()) {
            for (inboxcursor.moveToFirst(); !inboxcursor.isAfterLast();inboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                // Uses the same type rule and getInt column read as the constructor, so the keys
                // match those checked in bindView.
                setSelectedState(getKey(type, inboxcursor.getInt(0), true));                        
            }
            inboxcursor.moveToFirst();
        }
        if (sentboxcursor != null && !sentboxcursor.isClosed()) {
            for (sentboxcursor.moveToFirst(); !sentboxcursor.isAfterLast();sentboxcursor.moveToNext()) {
                int type = 1;
                if (mIsSingle) {
                    type = mSingleType == 0 ? 1 : 2;
                }
                setSelectedState(getKey(type, sentboxcursor.getInt(0), false));                        
            }
            sentboxcursor.moveToFirst();
        }
    }
}

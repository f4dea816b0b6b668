package com.lenovo.BackupRestore;

import android.app.ListActivity;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A list screen whose rows are checked unless the user unchecked them. The unchecked rows are
 * kept by the adapter's item id, so they survive a data change of the adapter; a row the adapter
 * disables never counts as checked.
 */
public abstract class CheckedListActivity extends ListActivity {

    public interface OnCheckedCountChangedListener {
        void onCheckedCountChanged();
    }

    /** Hides ListActivity's ListAdapter field: the subclasses need notifyDataSetChanged(). */
    protected BaseAdapter mAdapter;
    private HashSet<Long> mUnCheckedIds = new HashSet<Long>();

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public Object getItemByPosition(int position) {
        return mAdapter.getItem(position);
    }

    public boolean isItemCheckedByPosition(int position) {
        return mAdapter.isEnabled(position) && !mUnCheckedIds.contains(mAdapter.getItemId(position));
    }

    public void setItemCheckedByPosition(int position, boolean checked) {
        long id = mAdapter.getItemId(position);
        if (checked) {
            mUnCheckedIds.remove(id);
        } else {
            mUnCheckedIds.add(id);
        }
        notifyListItemCheckedChanged();
    }

    public void revertItemCheckedByPosition(int position) {
        setItemCheckedByPosition(position, !isItemCheckedByPosition(position));
    }

    public int getCheckedCount() {
        int count = 0;
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (isItemCheckedByPosition(i)) {
                count++;
            }
        }
        return count;
    }

    public void setAllChecked(boolean checked) {
        int total = getCount();
        for (int i = 0; i < total; i++) {
            if (checked) {
                mUnCheckedIds.remove(mAdapter.getItemId(i));
            } else {
                mUnCheckedIds.add(mAdapter.getItemId(i));
            }
        }
        notifyListItemCheckedChanged();
    }

    /**
     * Drops the unchecked ids of rows the adapter no longer has.
     */
    public void syncUnCheckedItems() {
        HashSet<Long> ids = new HashSet<Long>();
        int total = getCount();
        for (int i = 0; i < total; i++) {
            ids.add(mAdapter.getItemId(i));
        }
        Iterator<Long> iter = mUnCheckedIds.iterator();
        while (iter.hasNext()) {
            if (!ids.contains(iter.next())) {
                iter.remove();
            }
        }
    }

    public void onCheckedCountChanged() {
    }

    protected void notifyListItemCheckedChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        onCheckedCountChanged();
    }
}

/*
 * Turns a bundle of restore results into an alert dialog. createResultDlg builds a non-cancelable
 * dialog whose list comes from createResultAdapter, which reads the parcelable "result" list.
 * ResultAdapter then maps each ResultEntity to a name and a result text. ResultEntity crosses the
 * bundle as a Parcelable: it writes type, result and key, and reads them back in that same order.
 */
package com.lenovo.BackupRestore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lenovo.BackupRestore.utils.ModuleType;

import java.io.File;
import java.util.ArrayList;

/**
 * The restore result dialog: one row per module (or per app for an app restore) with its result.
 * The rows come from the "result" list of ResultEntity in the bundle.
 */
public class ResultDialog {

    /**
     * Result codes: 0 success, -1 failure, 1 no content, 2 partly restored. The key, when set, names
     * the item (an APK path of module 16) and is shown in place of the module name.
     */
    public static class ResultEntity implements Parcelable {
        private int mType;
        private int mResult;
        private String mKey;

        public ResultEntity(int type, int result) {
            mType = type;
            mResult = result;
        }

        /**
         * Copies all three fields, key included, so the copy shows the same row as the original.
         */
        public ResultEntity(ResultEntity entity) {
            mType = entity.mType;
            mResult = entity.mResult;
            mKey = entity.mKey;
        }

        public void setKey(String key) {
            mKey = key;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match createFromParcel, which reads two ints and then the
            // string; swapping them would mix up type and result on the way back.
            dest.writeInt(mType);
            dest.writeInt(mResult);
            dest.writeString(mKey);
        }

        public static final Parcelable.Creator<ResultEntity> CREATOR = new Parcelable.Creator<ResultEntity>() {
            @Override
            public ResultEntity createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so the first readInt is the type and the
                // second is the result, matching writeToParcel.
                ResultEntity entity = new ResultEntity(source.readInt(), source.readInt());
                entity.mKey = source.readString();
                return entity;
            }

            @Override
            public ResultEntity[] newArray(int size) {
                return new ResultEntity[size];
            }
        };
    }

    public static Dialog createResultDlg(Context context, int titleId, Bundle args,
            DialogInterface.OnClickListener listener) {
        // The adapter is given no click listener, so its rows do not react to taps. With
        // setCancelable(false), the OK button, which runs the given listener, is how the dialog
        // closes.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setAdapter(createResultAdapter(context, args), null)
                .setPositiveButton(R.string.btn_ok, listener)
                .setCancelable(false)
                .create();
    }

    public static ListAdapter createResultAdapter(Context context, Bundle args) {
        ArrayList<ResultEntity> list = null;
        // A null bundle, or one without "result", leaves list null. The adapter then starts empty,
        // and the dialog shows no rows instead of failing.
        if (args != null) {
            list = args.getParcelableArrayList("result");
        }
        return new ResultAdapter(context, list);
    }

    private static class ResultAdapter extends ArrayAdapter<ResultEntity> {
        public ResultAdapter(Context context, ArrayList<ResultEntity> list) {
            // A fresh empty list replaces null because ArrayAdapter needs a list object. A given
            // list is used by the adapter itself, not copied.
            super(context, R.layout.result_list_item, list == null ? new ArrayList<ResultEntity>() : list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // When the list recycles a row, convertView is reused and only a missing view is
            // inflated. Every field is set again below, so nothing from the old row remains.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.result_list_item, parent, false);
            }
            ResultEntity entity = getItem(position);
            TextView name = view.findViewById(R.id.module_name);
            TextView result = view.findViewById(R.id.result);
            // A key takes precedence over the type. For a path such as a/b/c.apk, only the file
            // name c.apk is shown.
            if (entity.mKey != null) {
                name.setText(new File(entity.mKey).getName());
            } else {
                name.setText(ModuleType.getModuleStringFromType(getContext(), entity.mType));
            }
            int textId;
            switch (entity.mResult) {
            case 0:
                textId = R.string.result_success;
                break;
            case 1:
                textId = R.string.result_no_content;
                break;
            case 2:
                textId = R.string.part_success;
                break;
            // Every other code, -1 included, reads as failure.
            default:
                textId = R.string.result_fail;
                break;
            }
            result.setText(textId);
            // Only -1 gets the fail color; 1 (no content) and 2 (partly restored) use the success
            // color even though their texts differ.
            result.setTextColor(getContext().getResources().getColor(
                    entity.mResult == -1 ? R.color.result_fail : R.color.result_success));
            return view;
        }
    }
}

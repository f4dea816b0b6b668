/*
 * Adds a check box to a backup row; its checked state and its visibility are kept in two fields.
 * Each setter calls notifyChanged only when the value really changes, and onBindView copies both
 * fields onto the check box every time the row's view is bound.
 */
package com.lenovo.BackupRestore;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * A backup row of the multi-delete screen, with a check box in its widget area.
 */
public class MultiCheckBoxPreference extends RestoreCheckBoxPreference {
    private boolean mChecked;
    private boolean mShowCheckbox;

    public MultiCheckBoxPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.prefrence_checkbox);
    }

    public void showCheckbox(boolean show) {
        if (mShowCheckbox != show) {
            mShowCheckbox = show;
            notifyChanged();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        CheckBox checkBox = view.findViewById(R.id.prefrence_checkbox_id);
        if (checkBox != null) {
            checkBox.setChecked(mChecked);
            // GONE rather than INVISIBLE, so a hidden box takes no room in the widget area.
            checkBox.setVisibility(mShowCheckbox ? View.VISIBLE : View.GONE);
        }
    }
}

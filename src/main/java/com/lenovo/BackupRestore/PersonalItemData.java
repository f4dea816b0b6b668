/*
 * Holds one module row's type and enabled flag, which are fixed at construction, along with total
 * and selected counts that the screen sets later. Three switches map the type to string resources.
 * The codes are single-bit values matching the module strings each case returns: 1 contacts, 8
 * calendar, 16 apps, 32 pictures, 64 messages, 128 music, 256 notes, 512 call log. All three
 * lookups use the same set of codes.
 */
package com.lenovo.BackupRestore;

/**
 * One module row of a backup or restore screen: module type, item counts and the string resources that
 * name and describe the module.
 */
public class PersonalItemData {
    private int mType;
    private boolean mIsEnable;
    private int mTotal;
    private int mSelect;

    public PersonalItemData(int type, boolean isEnable) {
        mType = type;
        mIsEnable = isEnable;
    }

    public int getType() {
        return mType;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public int getSelect() {
        return mSelect;
    }

    public void setSelect(int select) {
        mSelect = select;
    }

    public int getTextId() {
        // 0 stays the result for any type the switch does not list, so an unknown module gives 0
        // and never a real resource id.
        int ret = 0;
        switch (mType) {
        case 1:
            ret = R.string.contact_module;
            break;
        case 64:
            ret = R.string.message_module;
            break;
        case 32:
            ret = R.string.picture_module;
            break;
        case 8:
            ret = R.string.calendar_module;
            break;
        case 16:
            ret = R.string.app_module;
            break;
        case 128:
            ret = R.string.music_module;
            break;
        case 256:
            ret = R.string.notebook_module;
            break;
        case 512:
            ret = R.string.calllog_module;
            break;
        default:
            break;
        }
        return ret;
    }

    /** The module's description on the backup screens. */
    public int getBackupDescId() {
        // Uses the same codes as getTextId, and apps (16) have a backup description here too. An
        // unknown type again yields 0.
        int ret = 0;
        switch (mType) {
        case 1:
            ret = R.string.back_contact_desc;
            break;
        case 64:
            ret = R.string.back_msg_desc;
            break;
        case 32:
            ret = R.string.back_picture_desc;
            break;
        case 8:
            ret = R.string.back_calendar_desc;
            break;
        case 16:
            ret = R.string.back_app_desc;
            break;
        case 128:
            ret = R.string.back_music_desc;
            break;
        case 256:
            ret = R.string.back_note_desc;
            break;
        case 512:
            ret = R.string.back_calllog_desc;
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * The "_sel" text belongs to the modules that have a picker (contacts, messages, apps); the
     * others have only the plain description.
     */
    public int getRestoreDescId(boolean hasPicker) {
        // Only codes 1, 64 and 16 read hasPicker. For example, type 64 with hasPicker true gives
        // rest_msg_desc_sel, while type 32 gives rest_picture_desc whatever the flag is.
        int ret = 0;
        switch (mType) {
        case 1:
            ret = hasPicker ? R.string.rest_contact_desc_sel : R.string.rest_contact_desc;
            break;
        case 64:
            ret = hasPicker ? R.string.rest_msg_desc_sel : R.string.rest_msg_desc;
            break;
        case 16:
            ret = hasPicker ? R.string.rest_app_desc_sel : R.string.rest_app_desc;
            break;
        case 32:
            ret = R.string.rest_picture_desc;
            break;
        case 8:
            ret = R.string.rest_calendar_desc;
            break;
        case 128:
            ret = R.string.rest_music_desc;
            break;
        case 256:
            ret = R.string.rest_note_desc;
            break;
        case 512:
            ret = R.string.rest_calllog_desc;
            break;
        default:
            break;
        }
        return ret;
    }
}

/*
 * Maps the numeric module codes to a display name and to a restore composer. These codes are the
 * ones composers return from getModuleType, such as 2 for SMS and 32 for pictures. Both lookups
 * return null for an unknown code, and the composer lookup also points the new composer at the
 * backup location before returning it.
 */
package com.lenovo.BackupRestore.utils;

import android.content.Context;

import com.lenovo.BackupRestore.R;
import com.lenovo.BackupRestore.modules.AppRestoreComposer;
import com.lenovo.BackupRestore.modules.CalendarRestoreComposer;
import com.lenovo.BackupRestore.modules.CallLogRestoreComposer;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.modules.ContactRestoreComposer;
import com.lenovo.BackupRestore.modules.MessageRestoreComposer;
import com.lenovo.BackupRestore.modules.MmsRestoreComposer;
import com.lenovo.BackupRestore.modules.MusicRestoreComposer;
import com.lenovo.BackupRestore.modules.NoteBookRestoreComposer;
import com.lenovo.BackupRestore.modules.OldSmsRestoreComposer;
import com.lenovo.BackupRestore.modules.PictureRestoreComposer;
import com.lenovo.BackupRestore.modules.SmsRestoreComposer;

/**
 * Module codes: 1 contacts, 2 SMS, 4 MMS, 64 messages (SMS and MMS), 8 calendar, 16 apps,
 * 32 pictures, 128 music, 256 notebook, 512 call log.
 */
public class ModuleType {
    /**
     * The module's name, or null for an unknown code.
     */
    public static String getModuleStringFromType(Context context, int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.contact_module;
                break;
            // SMS, MMS and combined messages share one name, so the returned string cannot tell
            // them apart.
            case 2:
            case 4:
            case 64:
                resId = R.string.message_module;
                break;
            case 8:
                resId = R.string.calendar_module;
                break;
            case 16:
                resId = R.string.app_module;
                break;
            case 32:
                resId = R.string.picture_module;
                break;
            case 128:
                resId = R.string.music_module;
                break;
            case 256:
                resId = R.string.notebook_module;
                break;
            case 512:
                resId = R.string.calllog_module;
                break;
            default:
                return null;
        }
        return context.getString(resId);
    }

    /**
     * A new restore composer for the module over the backup folder (or zip) at
     * backupFolderPath, or null for an unknown code. The count argument is not used.
     */
    public static Composer getModuleRestoreComposerFromType(Context context, int type, int count,
            String backupFolderPath) {
        Composer composer = null;
        switch (type) {
            case 1:
                composer = new ContactRestoreComposer(context);
                break;
            case 2:
                // SMS restore picks its parser from the backup's contents. When Sms/sms.vmsg
                // exists, in a zip or in the folder, SmsRestoreComposer is used; otherwise, and
                // for a null path, OldSmsRestoreComposer.
                if (FileUtils.isMtkOldSmsData(backupFolderPath)) {
                    composer = new SmsRestoreComposer(context);
                } else {
                    composer = new OldSmsRestoreComposer(context);
                }
                break;
            case 4:
                composer = new MmsRestoreComposer(context);
                break;
            case 64:
                // This is the one composer that also receives the path in its constructor.
                composer = new MessageRestoreComposer(context, backupFolderPath);
                break;
            case 8:
                composer = new CalendarRestoreComposer(context);
                break;
            case 16:
                composer = new AppRestoreComposer(context);
                break;
            case 32:
                composer = new PictureRestoreComposer(context);
                break;
            case 128:
                composer = new MusicRestoreComposer(context);
                break;
            case 256:
                composer = new NoteBookRestoreComposer(context);
                break;
            case 512:
                composer = new CallLogRestoreComposer(context);
                break;
            default:
                break;
        }
        if (composer != null) {
            // Every composer gets the backup path here; SmsRestoreComposer, for example, reads its
            // entry from mParentFolderPath when init runs.
            composer.setParentFolderPath(backupFolderPath);
        }
        return composer;
    }
}

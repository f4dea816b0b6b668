/*
 * Holds one app's backup record: its label, package name, source and data directories, and an
 * external-storage flag kept as the int 0 or 1. It is filled either from an ApplicationInfo in the
 * constructor or from JSON through unpack. pack writes the same keys back out, tagged with a
 * "backup_type" of "type_app", so a record can make the round trip through these key constants.
 */
package com.lenovo.BackupRestore.json.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements IPackable, IUnpackable, IEntity {

    /**
     * JSON key strings shared by pack and unpack; renaming one would stop unpack from finding that
     * value in records written with the old key.
     */
    public static final String LABEL = "label";
    public static final String NAME = "name";
    public static final String SOURCE_DIR = "source dir";
    public static final String DATA_DIR = "data_dir";
    public static final String IS_IN_SDCARD = "is_in_sdcard";

    private String label;
    private String pkgName;
    private String sourceDir;
    private String dataDir;
    /**
     * 1 means the app is installed on external storage; InstallAppHandler compares against exactly
     * 1, so any other value counts as internal.
     */
    private int isInSdCard = 0;

    /**
     * With a null ApplicationInfo every field stays null and the flag stays 0, which AppIterpreter
     * relies on before calling unpack; the context is used only for the label lookup.
     */
    public AppInfo(final ApplicationInfo application, Context context) {
        if (application != null) {
            setLabel(FileUtils.getLabel(context, application));
            setPkgName(application.packageName);
            setDataDir(application.dataDir);
            setSourceDir(application.sourceDir);
            // Masking the flags with FLAG_EXTERNAL_STORAGE and comparing to the flag itself is
            // true only when that bit is set, e.g. flags 0x40001 masked with 0x40000 gives
            // 0x40000, which is true.
            boolean isInSdCard = (application.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            setIsInSdCard(isInSdCard == true ? 1 : 0);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String mLabel) {
        this.label = mLabel;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String name) {
        this.pkgName = name;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public int getIsInSdCard() {
        return isInSdCard;
    }

    public void setIsInSdCard(int isinSdCard) {
        this.isInSdCard = isinSdCard;
    }


    /**
     * Returns false only when the text is not valid JSON; every key is otherwise read and passed
     * straight to its setter.
     */
    @Override
    public boolean unpack(String jsonString) {
        boolean bSuccess = true;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonString);
            if (jsonObj != null) {
                setPkgName(FileUtils.getValueFromJson(jsonObj, NAME));
                setSourceDir(FileUtils.getValueFromJson(jsonObj, SOURCE_DIR));
                setDataDir(FileUtils.getValueFromJson(jsonObj, DATA_DIR));
                setLabel(FileUtils.getValueFromJson(jsonObj, LABEL));
                String strIsInScard = FileUtils.getValueFromJson(jsonObj, IS_IN_SDCARD);
                boolean isInSDcard = false;
                // Only the text "1" counts as external storage; null, "0", "true" or any other
                // text becomes 0, which matches the "1" or "0" that pack writes.
                if (strIsInScard != null && strIsInScard.equalsIgnoreCase("1")) {
                    isInSDcard = true;
                }
                setIsInSdCard(isInSDcard == true ? 1 : 0);
            }
        } catch (JSONException e) {
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Builds a new object on each call, with the flag written as decimal text, e.g. 1 becomes "1",
     * so unpack can read it back.
     */
    @Override
    public JSONObject pack() {

        JSONObject jsonObj = new JSONObject();
        FileUtils.putNotNullJsonValue(jsonObj, "backup_type", "type_app");
        FileUtils.putNotNullJsonValue(jsonObj, NAME, getPkgName());
        FileUtils.putNotNullJsonValue(jsonObj, SOURCE_DIR, getSourceDir());
        FileUtils.putNotNullJsonValue(jsonObj, DATA_DIR, getDataDir());
        FileUtils.putNotNullJsonValue(jsonObj, LABEL, getLabel());
        String strSdcard = null;
        try {
            strSdcard = ((Integer) getIsInSdCard()).toString();
        } catch (Exception e) {

        }
        if (strSdcard != null) {
            FileUtils.putNotNullJsonValue(jsonObj, IS_IN_SDCARD, strSdcard);
        }
        return jsonObj;
    }

	/**
	 * Reports APP, the same type AppIterpreter declares for the entries it turns into AppInfo.
	 */
	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.APP;
	}
}

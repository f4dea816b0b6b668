/*
 * Turns each backed-up app entry into an AppInfo by unpacking its JSON. When mParam lists the
 * package as an exception, it returns a placeholder entity of type DISCARD_ENTITY instead.
 * getCount returns the count passed in, unchanged, and the begin and end hooks do nothing for
 * apps.
 */
package com.lenovo.BackupRestore.json.app;

import android.content.Context;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.BackupParam;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.Iterpreter;

import org.json.JSONObject;

public class AppIterpreter extends Iterpreter {
	public AppIterpreter(Context context,int count) {
		super(context);
		mCount = count;
		mParam = null;
	}

	private int mCount = 0;

	@Override
	public int getModuleType() {
		// Module id for apps.
		return 16;
	}
	@Override
	public int getCount() {
		return mCount;
	}
	BackupParam mParam;

	@Override
	protected IEntity implentIterpeter(BackupEntity e) {
		// Returns null when there is no entry or the entry carries no JSON object.
		if (e != null && e.getEntityJsonObj() != null) {
			JSONObject jsonObj = e.getEntityJsonObj();
			AppInfo appInfo = new AppInfo(null, null);
			appInfo.unpack(jsonObj.toString());
			// A package on the exception list is marked discarded on the BackupEntity and replaced
			// by an anonymous entity, so handlers that look for AppInfo, such as
			// InstallAppHandler, pass over it.
			if (mParam != null && mParam.isInExceptAppList(appInfo.getPkgName())) {
				e.setDiscard(true);
				return new IEntity() {
					
					@Override
					public BackupEntity.EntityType getEntityType() {
						return BackupEntity.EntityType.DISCARD_ENTITY;
					}
				};
			}
			return appInfo;
		}
		return null;
	}
	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.APP;
	}
	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType) {
		
	}
	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType) {
		
	}
}

/*
 * Carries backup options: an int of selected modules, a contact source that defaults to -1, and a
 * list of app package names to leave out of the backup.
 */
package com.lenovo.BackupRestore.json;

import java.util.Iterator;
import java.util.List;

/**
 * 功能描述：备份参数值，包括备份选项和详细信息
 */

public class BackupParam {
	
	//备份选项
	private int backupModules = 0;
	//联系人来源信息
	private int contactFrom = -1;
	//不需要备份应用列表
	private List<String> dontBackupApps;
	
	
	public void setBackupModules(int backupModules) {
		this.backupModules = backupModules;
	}
	public int getBackupModules() {
		return backupModules;
	}
	public int getContactFrom() {
		return contactFrom;
	}
	public void setContactFrom(int contactFrom) {
		this.contactFrom = contactFrom;
	}

	public  List<String> getDontBackupApps() {
		return dontBackupApps;
	}

	public void setExceptApps(List<String> dontBackupApps) {
		this.dontBackupApps = dontBackupApps;
	}
	
	/**
	 * Package names match ignoring case. With no list set, the result is false.
	 */
	public boolean isInExceptAppList(String pkgName) {
		boolean bInList = false;
		if(dontBackupApps != null) {
			for(String item : dontBackupApps){
				if(item.equalsIgnoreCase(pkgName)){
					bInList = true;
					break;
				}
			}
		}
		return bInList;
	}	
}

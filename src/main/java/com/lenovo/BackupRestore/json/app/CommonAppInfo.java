/*
 * Holds an app's version code and version name; the code is -1 and the name null until they are
 * set.
 */
package com.lenovo.BackupRestore.json.app;

public class CommonAppInfo {
	int iVersionCode = -1;
	public int getiVersionCode() {
		return iVersionCode;
	}
	public void setiVersionCode(int iVersionCode) {
		this.iVersionCode = iVersionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	String versionName;
}

/*
 * Holds a contact's display name, which the constructor sets, and a sort key that callers assign
 * separately.
 */
package com.lenovo.BackupRestore.utils;

public class RestoreContactDisplayName {
	public String displayName;
	public String sortKey;
	public RestoreContactDisplayName(String disName) {
		displayName = disName;
	}
}

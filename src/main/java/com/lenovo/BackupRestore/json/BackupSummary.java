/*
 * A type and value string pair from a backup header. The setters return this, so calls can be
 * chained.
 */
package com.lenovo.BackupRestore.json;

public class BackupSummary {
	public BackupSummary(String type, String value) {
		setType(type);
		setValue(value);
	}
	
	public String getType() {
		return type;
	}
	public BackupSummary setType(String type) {
		this.type = type;
		return this;
	}
	public String getValue() {
		return value;
	}
	public BackupSummary setValue(String value) {
		this.value = value;
		return this;
	}
	public String type;
	public String value;
}

package com.lenovo.BackupRestore.json.calendar;

/**
 * Callbacks for the composing stages: start, each info, and end.
 */
public interface IInfoComposedHandler {
	
	/**
	 * start composing
	 */
	public void onStart();
	
	/**
	 * a key element is composed
	 */
	public void onOneBackupInfoCreated();
	
	/**
	 * end composing
	 */
	public void onEnd();

	/**
	 * start composing one info
	 */
	public void onOneBackupInfoBegin();

	/**
	 * finish composing one info
	 */
	public void onOneBackupInfoFinish();
}

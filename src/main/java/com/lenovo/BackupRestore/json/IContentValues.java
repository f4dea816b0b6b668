/*
 * Lets an object supply its data as Android ContentValues, a map of keys to values.
 */
package com.lenovo.BackupRestore.json;

import android.content.ContentValues;

public interface IContentValues {
	ContentValues getContentValues();
}

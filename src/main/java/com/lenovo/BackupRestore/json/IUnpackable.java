/*
 * Fills an object from a JSON string and returns whether the parse succeeded.
 */
package com.lenovo.BackupRestore.json;

public interface IUnpackable {
	boolean unpack(String jsonString);
}

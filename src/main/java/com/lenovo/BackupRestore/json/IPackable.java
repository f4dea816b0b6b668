/*
 * Serializes an object to a JSONObject. HeaderInfos writes one key for each summary.
 */
package com.lenovo.BackupRestore.json;

import org.json.JSONObject;

public interface IPackable {
	JSONObject pack();
}

/*
 * Gives an object's backup entity category. BackupEntity derives it from its backup_type field.
 */
package com.lenovo.BackupRestore.json;

public interface IEntity {
	BackupEntity.EntityType getEntityType();
}

package com.lenovo.BackupRestore.json;

/**
 * Called while scanning a backup: one begin per type, each entity, then one end.
 */
public interface IIterpreter {
	
	/**
	 * 功  能：在 onNewEntityTypeBegin 之后到 onNewEntityTypeEnd 之前,
	 *         每扫描到 entity 就会调用此接口。
	 * @param entity
	 */
	void onOneEntity(BackupEntity entity);
	
	/**
	 * 功  能：当扫描到一个新的实体类型时，回调此接口。
	 * @param entityType
	 */
	void onNewEntityTypeBegin(BackupEntity.EntityType entityType);
	
	/**
	 * 功  能：当一个实体类型扫描结束时，回调此接口。
	 * @param entityType
	 */
	void onNewEntityTypeEnd(BackupEntity.EntityType entityType);
}

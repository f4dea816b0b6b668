/*
 * Receives parse events: the start and the end of an entity type, and each parsed entity.
 */
package com.lenovo.BackupRestore.json;

public interface IEntityParseredHandler {
    void onEntityBegin(BackupEntity.EntityType entityType); 

    /**
     * @param entity 解析过后实体
     */
    void onEntityParsed(IEntity entity);

    void onEntityEnd(BackupEntity.EntityType entityType);
}

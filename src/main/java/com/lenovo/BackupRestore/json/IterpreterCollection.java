/*
 * Fans each driver event out to child interpreters in the order they were added, so the restore
 * loop can drive several entity types through one object. Its overrides bypass the base filtering
 * and counting, so the collection itself never reports progress. With no child added, every event
 * does nothing.
 */
package com.lenovo.BackupRestore.json;

import android.content.Context;

import com.lenovo.BackupRestore.json.BackupEntity.EntityType;

import java.util.ArrayList;
import java.util.List;

public class IterpreterCollection extends Iterpreter{
	public IterpreterCollection(Context context) {
		super(context);
	}

	/**
	 * Public because the engine walks this list to cancel each child; it stays null until the
	 * first add.
	 */
	public List<Iterpreter> mIterpreters = null;
	@Override
	public int getModuleType() {
		return 0;
	}
	@Override
	public EntityType getEntityType() {
		return EntityType.UNKOWN;
	}
	public void onNewEntityTypeBegin(EntityType entityType){
		if(mIterpreters != null){
			for(Iterpreter elm: mIterpreters){
				elm.onNewEntityTypeBegin(entityType);
			}
		}
	}
	public void onNewEntityTypeEnd(EntityType entityType){
		if(mIterpreters != null){
			for(Iterpreter elm: mIterpreters){
				elm.onNewEntityTypeEnd(entityType);
			}
		}
	}
	
	public void onNewEntityTypeBeginIternal(EntityType entityType){}
	public void onNewEntityTypeEndIternal(EntityType entityType){}
	
	public void onOneEntity( BackupEntity entity){
		if(mIterpreters != null){
			for(Iterpreter elm: mIterpreters){
				elm.onOneEntity(entity);
			}
		}
	}
	
	public void add(Iterpreter iterpreter){
		if(mIterpreters == null){
			mIterpreters = new ArrayList<Iterpreter>();
		}
		mIterpreters.add(iterpreter);
	}
	
	@Override
	public int getCount() {
		return 100;
	}
	@Override
	protected IEntity implentIterpeter(BackupEntity entity) {
		return null;
	}

}

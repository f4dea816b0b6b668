/*
 * Base for turning parsed backup JSON objects of one entity type into restored items. A driver
 * announces each type group with onNewEntityTypeBegin/End and passes every object to onOneEntity.
 * Objects whose type this interpreter accepts, and which are not marked discarded, go through the
 * subclass's implentIterpeter, and the result is handed to each registered handler as begin,
 * parsed and end events. Each accepted object raises the composed count and is reported to the
 * optional ProgressReporter; at group end that count is compared with getCount to pick the result
 * sent to the reporter.
 */
package com.lenovo.BackupRestore.json;

import android.content.Context;

import com.lenovo.BackupRestore.BackupEngine.BackupResultType;
import com.lenovo.BackupRestore.ProgressReporter;
import com.lenovo.BackupRestore.json.BackupEntity.EntityType;

import java.util.ArrayList;
import java.util.List;

public abstract class Iterpreter implements IIterpreter{
	
	protected List<String> mParams;
	protected Context mContext;
	
	protected String mParentFolderPath;
	protected ProgressReporter mReporter = null;
	/**
	 * Created on the first addHandler call; while it is null every handler dispatch loop below is
	 * skipped.
	 */
	private List<IEntityParseredHandler> mHanlders;
	protected boolean mIsCancel = false;
	private int mComposeredCount = 0;
	
	public Iterpreter(Context context){
		mContext = context;
	}
	
	public void setParentFolderPath(String path){
		mParentFolderPath = path;
	}
	public void setReporter(ProgressReporter reporter){
		mReporter = reporter;
	}
	public synchronized void setCancel(boolean isCancel){
		mIsCancel = isCancel;
	}
	public synchronized boolean isCancel(){
		return mIsCancel;
	}
	public int getComposed(){
		return mComposeredCount;
	}
	/**
	 * Only a success raises the count, but every call is reported, so a subclass can report a
	 * failed item without counting it.
	 */
	public void increaseComposed(boolean isSuccess){
		if(isSuccess){
			++mComposeredCount;
		}
		if(mReporter != null){
			mReporter.onOneFinished(this, isSuccess);
		}
	}
	public void onStart(){
		if(mReporter != null){
			mReporter.onStart(this);
		}
	}
	public void onEnd(){
		if(mReporter != null){
			int count = getCount();
			// Example: getCount 10 with 7 composed gives PartSuccess, 10 of 10 gives Success, and
			// nothing composed gives EmptyData whatever the count.
			if(count == mComposeredCount && mComposeredCount > 0){
				mReporter.onEnd(this, BackupResultType.Success);
			}else if(mComposeredCount <= 0){
				mReporter.onEnd(this, BackupResultType.EmptyData);
			}else if(count != mComposeredCount){
				mReporter.onEnd(this, BackupResultType.PartSuccess);
			}else{
				mReporter.onEnd(this, BackupResultType.Fail);
			}
		}
	}
	public void setParams(List<String> Params){
		mParams = Params;
	}
	
	public abstract int getModuleType();
	public abstract EntityType getEntityType();
	public void onNewEntityTypeBegin(EntityType entityType){
		if(isInterestedType(entityType)){
			onNewEntityTypeBeginIternal(entityType);
			onStart();
		}
	}
	public void onNewEntityTypeEnd(EntityType entityType){
		if(isInterestedType(entityType)){
			onNewEntityTypeEndIternal(entityType);
			onEnd();
		}
	}
	
	public void addHandler(IEntityParseredHandler handler){
		if(mHanlders == null){
			mHanlders = new ArrayList<IEntityParseredHandler>();
		}
		mHanlders.add(handler);
	}
	
	public void onOneEntity(BackupEntity backupEntity){
		// The begin event fires for every accepted object, but parsed and end fire only when
		// implentIterpeter returns a non-null entity that is not DISCARD_ENTITY, so a handler can
		// see a begin with no matching end.
		if(isInterestedType(backupEntity.getEntityType()) && !backupEntity.IsDiscard()){
			onOneEntityBegin(backupEntity.getEntityType());
			
			IEntity iEntity = implentIterpeter(backupEntity);
			onOneEntityPasered(iEntity);
			
			onOneEntityEnd(iEntity);
			
			// Counted and reported as a success whatever implentIterpeter returned.
			++mComposeredCount;
			if(mReporter != null){
				mReporter.onOneFinished(this, true);
			}
		}
	}
	
	private void onOneEntityBegin(EntityType entityType){
    	if(mHanlders != null){
    		for(IEntityParseredHandler elm: mHanlders){
	    		elm.onEntityBegin(entityType);
	    	}
    	}
	}
	
    private void onOneEntityEnd(IEntity iEntity){
    	if(mHanlders != null && iEntity != null && iEntity.getEntityType() != EntityType.DISCARD_ENTITY){
	    	for(IEntityParseredHandler elm: mHanlders){
	    		elm.onEntityEnd(iEntity.getEntityType());
	    	}
    	}
	}
    
    private void onOneEntityPasered(IEntity iEntity){
    	if(mHanlders != null && iEntity != null && iEntity.getEntityType() != EntityType.DISCARD_ENTITY){
	    	for(IEntityParseredHandler elm: mHanlders){
	    		elm.onEntityParsed(iEntity);
	    	}
    	}
    }
	
    public abstract void onNewEntityTypeBeginIternal(EntityType entityType);
    public abstract void onNewEntityTypeEndIternal(EntityType entityType);
    protected abstract IEntity implentIterpeter(BackupEntity entity);
    public abstract int getCount();
    
    
	public boolean isInterestedType(EntityType entityType){
		// An interpreter whose own type is NOT_ENTITY_BUT_SHOW_PROGRESS accepts every type.
		return (getEntityType() == EntityType.NOT_ENTITY_BUT_SHOW_PROGRESS || getEntityType() == entityType);
	}

	
	
}

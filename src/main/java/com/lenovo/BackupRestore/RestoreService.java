/*
 * Runs a restore of backup data as a bound Android service, choosing one of three engines by the
 * file extension: .bk goes to the JSON engine, .zip to the zip engine, and anything else to the
 * default engine. Clients drive it through RestoreBinder. setRestoreModelList must come first,
 * because it resets state and creates the engines that the later setters use without null checks.
 * The engines report back through the callbacks below, which update the shared progress object and
 * result lists and forward events to one status listener. The state is an int written under the
 * service's monitor, and the finish callbacks set it to 5.
 */
package com.lenovo.BackupRestore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.json.JsonRestoreEngine;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.zip.ZipRestoreEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The service is its own progress reporter and its own end listener for all three engines, so
 * every engine's events pass through the callbacks at the bottom of this class.
 */
public class RestoreService extends Service implements ProgressReporter,RestoreEngine.OnRestoreDoneListner,
	JsonRestoreEngine.OnJsonRestoreDoneListner,ZipRestoreEngine.OnZipRestoreDoneListner{
	private static final String CLASS_TAG = "BackupRestore/RestoreService";
	
	private RestoreBinder mBinder = new RestoreBinder();
	
	private RestoreEngine mRestoreEngine = null;
	private JsonRestoreEngine mJsonRestoreEngine = null;
	private boolean mIsJson = false;
    private ZipRestoreEngine mZipRestoreEngine = null;
	private boolean mIsZip = false;
	
	// 0 idle, 1 running, 2 paused, 4 canceled, 5 end
	private int mState;
	
	/**
	 * Holds the module type, the item count (mMax) and the items finished so far (mCurNum) for the
	 * module now restoring; each onStart resets it.
	 */
	public static class RestoreProgress{
		int mCurNum;
		int mMax;
		int mType;
	}
	
	/**
	 * One instance is reused for the whole service life, and getCurRestoreProgress hands out this
	 * same object, so callers read live values.
	 */
	private RestoreProgress mCurrentProgress = new RestoreProgress();
	
	/**
	 * Only one listener is kept; setting another replaces it, and while it is null, progress, end
	 * and error events are dropped.
	 */
	private OnRestoreStatusListener mRestoreStatusListener;
	
	public static interface OnRestoreStatusListener{
		void onComposerChanged(int type,int max);
		void onProgressChanged(Composer composer,int pos);
		void onProgressChanged(Iterpreter itpr,int pos);
		void onRestoreEnd(Constants.RestoreResultType result,ArrayList<ResultDialog.ResultEntity> resultList);
		void onRestoreErr(IOException ioexception);
	}
	
	/**
	 * Gets one entry per finished module from onEnd. It is created lazily, so it stays null until
	 * the first module ends, and reset empties it without setting it to null.
	 */
	private ArrayList<ResultDialog.ResultEntity>mResultList;
	
    //if it is apks restore, the mAppResultList cannot be null
	//or it will be null
	private ArrayList<ResultDialog.ResultEntity>mAppResultList;
	
	/**
	 * Maps a module type to its parameter list. For type 16 the list is read by item position to
	 * name each app result.
	 */
	HashMap<Integer,ArrayList<String> >mParasMap = new HashMap<Integer, ArrayList<String> >(); 

	public RestoreService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		MyLogger.logI(CLASS_TAG, "onbind");
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		MyLogger.logI(CLASS_TAG, "onUnbind");
		// Returning true asks Android to call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.moveToState(0);
		MyLogger.logI(CLASS_TAG, "onCreate");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		MyLogger.logI(CLASS_TAG, "onStartCommand");
		// Asks the system to restart the service if it is killed, in the compatibility form that
		// does not promise a repeated onStartCommand.
		return Service.START_STICKY_COMPATIBILITY;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLogger.logI(CLASS_TAG, "onDestroy");
		// The end listener is cleared before cancelling, so the end of the cancelled run is not
		// reported back to this destroyed service.
		if(mRestoreEngine != null && mRestoreEngine.isRunning()){
			mRestoreEngine.setOnRestoreEndListner(null);
			mRestoreEngine.cancel();
		}
		if(mJsonRestoreEngine != null && mJsonRestoreEngine.isRunning()){
			mJsonRestoreEngine.setOnRestoreEndListner(null);
			mJsonRestoreEngine.cancel();
		}
		if(mZipRestoreEngine != null && mZipRestoreEngine.isRunning()){
			mZipRestoreEngine.setOnRestoreEndListner(null);
			mZipRestoreEngine.cancel();
		}
	}
	
	public void moveToState(int state) {
		synchronized (this) {
			mState = state;
		}
	}

	private int getRestoreState() {
		int state;
		synchronized (this) {
			state = mState;
		}
		return state;
	}
	
	public class RestoreBinder extends Binder{
		public int getState(){
			return RestoreService.this.getRestoreState();
		}
		
		public void setRestoreModelList(ArrayList<Integer>typeList){
			// The reset comes first: it sets state 0 and clears the results and parameters, so any
			// setRestoreItemParam calls must follow this method.
			this.reset();
			// Engines are created once through getInstance and then reused. All three get the same
			// type list, because which one runs is only decided in startRestore.
			if(mRestoreEngine == null){
				mRestoreEngine = RestoreEngine.getInstance(RestoreService.this, RestoreService.this);
			}
			mRestoreEngine.setRestoreModelList(typeList);
			
	        if (mJsonRestoreEngine == null) {
                mJsonRestoreEngine = JsonRestoreEngine.getInstance(
                        RestoreService.this, RestoreService.this);
            }
            mJsonRestoreEngine.setRestoreModelList(typeList);

            if (mZipRestoreEngine == null) {
                mZipRestoreEngine = ZipRestoreEngine.getInstance(RestoreService.this,
                        RestoreService.this);
            }
            mZipRestoreEngine.setRestoreModelList(typeList);
		}
		
		/**
		 * Message lists go only to the default engine, so they apply only to files that are
		 * neither .bk nor .zip.
		 */
		public void setRestoreMsgList(ArrayList<Integer> typeList){
			if(mRestoreEngine == null){
				mRestoreEngine = RestoreEngine.getInstance(RestoreService.this, RestoreService.this);
			}
			mRestoreEngine.setRestoreMsgList(typeList);
		}
		
		/**
		 * Stored here as well, for getRestoreItemParam and for naming app results. All three
		 * engines must already exist, which setRestoreModelList ensures.
		 */
		public void setRestoreItemParam(int itemType, ArrayList<String> paraList){
		    mParasMap.put(itemType, paraList);
			mRestoreEngine.setRestoreItemParam(itemType,paraList);
			mJsonRestoreEngine.setRestoreItemParam(itemType,paraList);
			mZipRestoreEngine.setRestoreItemParam(itemType,paraList);
		}
		
		public void setRestoreItemMsgs(ArrayList<String> smsList,ArrayList<String>mmsList){
			mRestoreEngine.setRestoreItemMsgs(smsList,mmsList);
		}
		
	    public ArrayList<String> getRestoreItemParam(int itemType){
            return  mParasMap.get(itemType);
	    }
	    
		/**
		 * For example, "a.BK" gives ext "BK", which matches "bk" ignoring case, so the JSON engine
		 * runs; "a.zip" selects the zip engine; "a.tar", or a name where ext is null, falls to the
		 * default engine. It returns false only when the chosen engine is null, and the state is
		 * then left unchanged.
		 */
		public boolean startRestore(String fileName){
			boolean result = false;
			mIsJson = false;
	        mIsZip = false;
	        
	        String ext = FileUtils.getExt(fileName);
	        if (ext != null && ext.equalsIgnoreCase("bk")) {
	            mIsJson = true;
	        }
	        if (ext != null && ext.equalsIgnoreCase("zip")) {
	            mIsZip = true;
	        }
	        if (mIsZip) {
	            if (mZipRestoreEngine == null) {
                    MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
                    return result;
                }
	            // The service registers itself as end listener on each start, so the finish
	            // callback reaches it even after onDestroy has cleared an engine's listener.
	            mZipRestoreEngine.setOnRestoreEndListner(RestoreService.this);
                mZipRestoreEngine.startRestore(fileName);
	        } else if(mIsJson){
				if(mJsonRestoreEngine == null){
					MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
					return result;
				}
				mJsonRestoreEngine.setOnRestoreEndListner(RestoreService.this);
				mJsonRestoreEngine.startRestore(fileName);
			} else {
				if(mRestoreEngine == null){
					MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
					return result;
				}
				mRestoreEngine.setOnRestoreEndListner(RestoreService.this);
				mRestoreEngine.startRestore(fileName);
			}
			// The state moves to running only after the engine's start call has returned.
			RestoreService.this.moveToState(1);
			result = true;
			return result;
		}
		
		public void pauseRestore(){
			// Pause, continue and cancel do nothing while idle, which includes just after reset.
			// Otherwise they go to every engine that exists, not only the one running.
			if(mState == 0){
				return ;
			}
			RestoreService.this.moveToState(2);
			if(mRestoreEngine != null){
				mRestoreEngine.pause();
			}
			if(mJsonRestoreEngine != null){
				mJsonRestoreEngine.pause();
			}
            if(mZipRestoreEngine!=null){
                mZipRestoreEngine.pause();
            }
			MyLogger.logD(CLASS_TAG, "pauseRestore");
		}
		
		public void continueRestore(){
			if(mState == 0){
				return ;
			}
			RestoreService.this.moveToState(1);
			if(mRestoreEngine != null){
				mRestoreEngine.continueRestore();
			}
			if(mJsonRestoreEngine != null){
				mJsonRestoreEngine.continueRestore();
			}
			if(mZipRestoreEngine != null){
			    mZipRestoreEngine.continueRestore();
			}
			MyLogger.logD(CLASS_TAG, "continueRestore");
		}
		
		public void cancelRestore(){
			if(mState == 0){
				return ;
			}
			// State 4 is set before the engines are cancelled, so the finish callback can see it
			// and report Cancel.
			RestoreService.this.moveToState(4);
			if(mRestoreEngine != null){
				mRestoreEngine.cancel();
			}
			if(mJsonRestoreEngine != null){
				mJsonRestoreEngine.cancel();
			}
            if(mZipRestoreEngine!=null){
                mZipRestoreEngine.cancel();
            }
			MyLogger.logD(CLASS_TAG, "cancelRestore");
		}
		
		/**
		 * The lists are cleared in place, so a list obtained earlier from getRestoreResult or
		 * getAppRestoreResult also becomes empty.
		 */
		public void reset(){
			RestoreService.this.moveToState(0);
			if(mResultList!=null){
				mResultList.clear();
			}
			
			if(mAppResultList != null){
				mAppResultList.clear();
			}
			
			if(mParasMap != null){
				mParasMap.clear();
			}
			
		}
		
		public RestoreProgress getCurRestoreProgress(){
			return mCurrentProgress;
		}
		
		public void setOnRestoreChangedListner(OnRestoreStatusListener listener){
			mRestoreStatusListener = listener;
		}
		
		public ArrayList<ResultDialog.ResultEntity> getRestoreResult(){
			return mResultList;
		}
		
		public ArrayList<ResultDialog.ResultEntity>getAppRestoreResult(){
			return mAppResultList;
		}
		
	}

	@Override
	public void onStart(Composer iComposer) {
		// A new module is starting: the counters restart at 0 with this module's count as max, and
		// the listener learns the type and max.
		this.mCurrentProgress.mType = iComposer.getModuleType();
		this.mCurrentProgress.mMax = iComposer.getCount();
		this.mCurrentProgress.mCurNum = 0;
		
		if(this.mRestoreStatusListener != null ){
			this.mRestoreStatusListener.onComposerChanged(this.mCurrentProgress.mType,this.mCurrentProgress.mMax);
		}
	}
	
	@Override
	public void onStart(Iterpreter iter) {
		this.mCurrentProgress.mType = iter.getModuleType();
		this.mCurrentProgress.mMax = iter.getCount();
		this.mCurrentProgress.mCurNum = 0;
		
		if(this.mRestoreStatusListener != null ){
			this.mRestoreStatusListener.onComposerChanged(this.mCurrentProgress.mType,this.mCurrentProgress.mMax);
		}
	}

	@Override
	public void onOneFinished(Composer composer,boolean result) {
		// mCurNum is incremented before use, so finished item n maps to index n-1 of the type-16
		// parameter list. For example, the third app finished takes paraList.get(2) as its key,
		// with result 0 on success and -1 on failure. This is skipped for .bk restores.
		this.mCurrentProgress.mCurNum++;
		
		if(!mIsJson){
    		//if it is app restore (module 16), give the app name to the resultList
    		if(composer.getModuleType() == 16  && mParasMap.get(16) !=null){
    			if(mAppResultList == null){
    				mAppResultList = new ArrayList<ResultDialog.ResultEntity>();
    			}
    			
    			ResultDialog.ResultEntity resultEntity = new ResultDialog.ResultEntity(16, result ? 0 : -1);
    			resultEntity.setKey(mParasMap.get(16).get(mCurrentProgress.mCurNum - 1));
    			mAppResultList.add(resultEntity);
    		}
		}
		
		if(this.mRestoreStatusListener != null){
			this.mRestoreStatusListener.onProgressChanged(composer, this.mCurrentProgress.mCurNum);
		}
	}
	
	@Override
	public void onOneFinished(Iterpreter iter, boolean result) {
		// Same counting and app-result logic as the Composer variant, for engines that report
		// through an Iterpreter.
		this.mCurrentProgress.mCurNum++;
		
		if(!mIsJson){
			//if it is app restore (module 16), give the app name to the resultList
    		if(iter.getModuleType() == 16 && mParasMap.get(16)!=null){
    			if(mAppResultList == null){
    				mAppResultList = new ArrayList<ResultDialog.ResultEntity>();
    			}
    			
    			ResultDialog.ResultEntity resultEntity = new ResultDialog.ResultEntity(16, result ? 0 : -1);
    			resultEntity.setKey(mParasMap.get(16).get(mCurrentProgress.mCurNum - 1));
    			mAppResultList.add(resultEntity);
    		}
		}
		
		if(this.mRestoreStatusListener != null){
			this.mRestoreStatusListener.onProgressChanged(iter, this.mCurrentProgress.mCurNum);
		}
	}

	@Override
	public void onEnd(Iterpreter iter, BackupEngine.BackupResultType result) {
		if(mResultList == null){
			mResultList = new ArrayList<ResultDialog.ResultEntity>();
		}
		
		mResultList.add(new ResultDialog.ResultEntity(iter.getModuleType(), 
				FileUtils.getResultEntityResultFromBackupResult(result)));
	}

	@Override
	public void onEnd(Composer composer, BackupEngine.BackupResultType result) {
		if(mResultList == null){
			mResultList = new ArrayList<ResultDialog.ResultEntity>();
		}
		
		mResultList.add(new ResultDialog.ResultEntity(composer.getModuleType(), 
				FileUtils.getResultEntityResultFromBackupResult(result)));
	}

	@Override
	public void onErr(IOException e) {
		if(this.mRestoreStatusListener != null){
			this.mRestoreStatusListener.onRestoreErr(e);
			return ;
		}
	}

	@Override
	public void onFinishRestore(Constants.RestoreResultType resultType) {
		// The cancel flag is read before the state moves to 5, which overwrites the 4. When
		// cancelled, Cancel is reported whatever the engine passed. mResultList may still be null
		// if no module ended.
		boolean canceled = this.getRestoreState() == 4;
		this.moveToState(5);
		if(this.mRestoreStatusListener != null ){
			Constants.RestoreResultType result = resultType;
			if(canceled){
				result = Constants.RestoreResultType.Cancel;
			}
			this.mRestoreStatusListener.onRestoreEnd(result,mResultList);
		}
	}

	@Override
	public void onJsonFinishRestore(Constants.RestoreResultType resultType) {
		boolean canceled = this.getRestoreState() == 4;
		this.moveToState(5);
		if(this.mRestoreStatusListener != null ){
			Constants.RestoreResultType result = resultType;
			if(canceled){
				result = Constants.RestoreResultType.Cancel;
			}
			this.mRestoreStatusListener.onRestoreEnd(result,mResultList);
		}
		
	}
	@Override
    public void onZipFinishRestore(Constants.RestoreResultType resultType) {
		boolean canceled = this.getRestoreState() == 4;
		this.moveToState(5);
        if (this.mRestoreStatusListener != null) {
            Constants.RestoreResultType result = resultType;
            if (canceled) {
                result = Constants.RestoreResultType.Cancel;
            }
            this.mRestoreStatusListener.onRestoreEnd(result, mResultList);
        }
    }
}

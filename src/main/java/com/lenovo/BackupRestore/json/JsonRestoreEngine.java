/*
 * Restores selected data modules from a JSON backup file on a background thread. A caller picks
 * modules and optional per-module parameters, then startRestore launches RestoreThread. The thread
 * reads the whole file, takes the first JSON value as the header, and builds one interpreter with
 * a restore handler for each selected module, all fed through an IterpreterCollection. The body is
 * read as a flat run of objects, each tagged with a backup_type: a run of one selected type is
 * delivered as a group, and objects of other types are skipped one at a time. pause,
 * continueRestore and cancel set flags that the thread checks between objects, and the final
 * result goes to the done listener.
 */
package com.lenovo.BackupRestore.json;

import android.content.Context;

import com.lenovo.BackupRestore.ProgressReporter;
import com.lenovo.BackupRestore.json.BackupEntity.EntityType;
import com.lenovo.BackupRestore.json.app.AppIterpreter;
import com.lenovo.BackupRestore.json.app.InstallAppHandler;
import com.lenovo.BackupRestore.json.calendar.CalendarIterpreter;
import com.lenovo.BackupRestore.json.calendar.RestoreCalendar2PhoneHandler;
import com.lenovo.BackupRestore.json.callLog.CallLogIterpreter;
import com.lenovo.BackupRestore.json.callLog.RestoreCallLog2PhoneHandler;
import com.lenovo.BackupRestore.json.contact.ContactIterpreter;
import com.lenovo.BackupRestore.json.contact.RestoreContact2PhoneHandler;
import com.lenovo.BackupRestore.json.sms.RestoreSmss2PhoneHandler;
import com.lenovo.BackupRestore.json.sms.SmsIterpreter;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRestoreEngine{
	
	private static final String CLASS_TAG = "BackupRestore/JsonRestoreEngine";
	/**
	 * One shared engine: getInstance creates it once, and later calls only swap its context and
	 * reporter.
	 */
	private static JsonRestoreEngine sSelfInstance;
	/**
	 * Filled by addComposer during setup and emptied by reset.
	 */
	private List<Iterpreter> mComposerList;
	
	ArrayList<Integer> mModuleList;
	
	private IterpreterCollection mItepreters;
	/**
	 * Per-module parameter lists keyed by module id; reset leaves them in place, so a later run
	 * reuses them unless they are replaced.
	 */
	HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();
	
	private String mRestoreFolder;
	
	private OnJsonRestoreDoneListner mRestoreDoneListner;
	private boolean mIsRunning = false;
	private boolean mIsPause = false;
	/**
	 * Monitor that the restore thread waits on while paused and that continueRestore notifies.
	 */
	private Object mLock = new Object();
	private boolean mIsCancel = false;

	
	private Context mContext;
	private ProgressReporter mReporter;
	
	
	/**
	 * Interpreters already built for a running restore keep the reporter they were given at setup,
	 * not the one passed here.
	 */
	public static synchronized JsonRestoreEngine getInstance(Context context, ProgressReporter reporter){
		if(sSelfInstance == null){
			sSelfInstance = new JsonRestoreEngine(context, reporter);
		}else{
			sSelfInstance.updateInfo(context, reporter);
		}
		return sSelfInstance;
	}
	
	private final void updateInfo(Context context, ProgressReporter reporter){
		mContext = context;
		mReporter = reporter;
	}
	
	public JsonRestoreEngine(Context context, ProgressReporter reporter){
		mContext = context;
		mReporter = reporter;
		mComposerList = new ArrayList<Iterpreter>();
	}
	
	public boolean isRunning(){
		return mIsRunning;
	}
	public void pause(){
		// Takes effect only when the restore thread next finishes reading an object.
		mIsPause = true;
	}
	public boolean isPaused(){
		return mIsPause;
	}
	public void continueRestore(){
		// Without a pause nothing is notified. The flag is cleared under the lock, so the waiting
		// loop sees false when it wakes and rechecks.
		if(mIsPause == true){
			synchronized(mLock){
				mIsPause = false;
				mLock.notify();
			}
		}
	}
	
	/**
	 * The flag is set even before the restore thread has built the collection; the read loop
	 * checks it before each object.
	 */
	public void cancel(){
		mIsCancel = true;
		if(mItepreters != null && mItepreters.mIterpreters != null){
			for(Iterpreter elm: mItepreters.mIterpreters){
				elm.setCancel(true);
			}
			mItepreters.setCancel(true);
			// Wakes a paused thread so it can see the cancel flag and stop instead of waiting
			// forever.
			continueRestore();
		}
	}
	public interface OnJsonRestoreDoneListner{
		public void onJsonFinishRestore(RestoreResultType resulType);
	}
	public void setOnRestoreEndListner(OnJsonRestoreDoneListner restoreEndListner){
		mRestoreDoneListner = restoreEndListner;
	}
	public void setRestoreModelList(final ArrayList<Integer> moduleList){
		// reset runs first, clearing the cancel and pause flags and the composer list left by an
		// earlier run.
		reset();
		mModuleList = moduleList;
	}
	
	public void setRestoreItemParam(int itemType, ArrayList<String> paraList){
		mParasMap.put(itemType,  paraList);
	}
	
	/**
	 * before use it, have to invoke setRestoreModelList
	 */
	public void startRestore(String restoreFolder){
		// When the path is null or the list is empty, no thread starts and the done listener is
		// never called.
		if(restoreFolder != null && mModuleList.size()>0){
			mRestoreFolder = restoreFolder;
			mIsRunning = true;
			new RestoreThread().start();
		}
	}
	
	/**
	 * Restores the modules of the given list, which replaces the one of setRestoreModelList.
	 */
	public void startRestore(String restoreFolder, List<Integer> moduleList){
		reset();
		if(restoreFolder != null && moduleList.size() > 0){
			// Copied so later changes to the caller's list cannot alter the module set of the
			// running thread.
			mModuleList = new ArrayList<Integer>(moduleList);
			mRestoreFolder = restoreFolder;
			mIsRunning = true;
			new RestoreThread().start();
		}
	}
	
	/**
	 * Gives the interpreter the parameters set for its module id (if any), the current reporter
	 * and the backup file path.
	 */
	private void addComposer(Iterpreter composer){
		if(composer != null){
			int type = composer.getModuleType();
			ArrayList<String> stringList = mParasMap.get(type);
			if(stringList != null){
				composer.setParams(stringList);
			}
			composer.setReporter(mReporter);
			composer.setParentFolderPath(mRestoreFolder);
			mComposerList.add(composer);
		}
	}

	private void reset(){
		if(mComposerList != null)
			mComposerList.clear();
		mIsCancel = false;
		mIsPause = false;
	}
	
	// module ids: 16 apps, 1 contacts, 64 sms, 512 call log, 8 calendar
	private boolean isEntityTypeInBackupModule(EntityType type){
		boolean bIn = false;
		switch(type){
		case APP:
			if(mModuleList.contains(new Integer(16)))
				bIn = true;
		break;
		case Contact:
			if(mModuleList.contains(new Integer(1)))
				bIn = true;
		break;
		case SMS:
			if(mModuleList.contains(new Integer(64)))
				bIn = true;
		break;
		case CALL_LOG:
			if(mModuleList.contains(new Integer(512)))
				bIn = true;
		break;
		case CALENDAR:
			if(mModuleList.contains(new Integer(8)))
				bIn = true;
		break;
		}
		return bIn;
	}
	
	public class RestoreThread extends Thread{
		/**
		 * Type of the group being read; UNKOWN until the first selected group starts.
		 */
		private BackupEntity.EntityType mCurEntityType = BackupEntity.EntityType.UNKOWN;
		private BackableJSONToken mJsonTokener;
		private HeaderInfos mHeaderInfos;
		/**
		 * Set only when the first value unpacks as a header; without it no body object is read and
		 * the result is Fail.
		 */
		private boolean mIsHeaderRead = false;
		/**
		 * Set when a value is damaged or is not an object; it ends the read loop and makes the
		 * result Fail.
		 */
		private boolean mIsReadError = false;
		@Override
		public void run() {
			MyLogger.logD(CLASS_TAG, "RestoreThread begin...");
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			
			// mRestoreFolder names the single backup file that is read here.
			String text = readFromFile(mRestoreFolder);
			if(text != null){
				mJsonTokener = new BackableJSONToken(text);
				
				mHeaderInfos = new HeaderInfos();
				readHearderInfos(mJsonTokener, mHeaderInfos);
				
				// Runs whether or not the header was read; each interpreter's expected count comes
				// from the header's summary values.
				setupItepreter(mHeaderInfos);
				
				while(mIsHeaderRead && !mIsReadError && !isReadEnd(mJsonTokener)){
					// Checked once per group or skipped object; a cancel issued before setup only
					// sets mIsCancel, and this check catches it.
					if(mIsCancel || mItepreters.isCancel()){
		    			break;
		    		}
					EntityType curEType = getEntityTypeFromJsonToken(mJsonTokener);
					if(isEntityTypeInBackupModule(curEType)){
						mItepreters.onNewEntityTypeBegin(curEType);
						mCurEntityType = curEType;
						// Ends when the next object has another type (including UNKOWN once input
						// runs out) or when a read returns null.
						while(!isNewTypeCome(mJsonTokener)){
							JSONObject obj = nextJsonObj(mJsonTokener);
							if(obj != null){
								// A cancel ends the group, but onNewEntityTypeEnd below still
								// runs, so each interpreter still reports its end result.
								if(mItepreters.isCancel()){
					    			break;
					    		}
								// Pause is checked once per object, after it has been read; the
								// paused object is delivered after a resume, and not after a cancel.
								if(mIsPause){
									synchronized(mLock){
										try {
											MyLogger.logD(CLASS_TAG, "RestoreThread wait...");
											// Re-checked under the lock so a resume just before the wait is not lost.
											while(mIsPause){
												mLock.wait();
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									if(mIsCancel){
										break;
									}
								}
								mItepreters.onOneEntity(new BackupEntity(obj));
							}else{
								// A null read (parse error or non-object value) ends this group;
								// only the non-object case also sets mIsReadError.
								break;
							}
						}
						mItepreters.onNewEntityTypeEnd(curEType);
					}else{
						// An object of an unselected type is consumed and dropped without checking
						// its contents.
						nextJsonObj(mJsonTokener);
					}
				}
			}
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			
			
			MyLogger.logD(CLASS_TAG, "JsonRestoreThread run finish");
			// Cleared before the listener runs, so isRunning already returns false inside the
			// callback.
			mIsRunning = false;
			
			// A run that was not cancelled counts as Success once the header was read, even with
			// per-item failures; an unreadable file, a missing header or a damaged value is a Fail.
			RestoreResultType type = RestoreResultType.Fail;
			// Cancel takes precedence over both other outcomes.
			if(mIsCancel){
				type = RestoreResultType.Cancel;
			}else if(mIsHeaderRead && !mIsReadError){
				type = RestoreResultType.Success;
			}
			if(mRestoreDoneListner != null){
				mRestoreDoneListner.onJsonFinishRestore(type);
			}
		}
		/**
		 * Interpreters are added in a fixed order: call log, calendar, apps, SMS, contacts. Each
		 * expected count is 0 when the header summary value is null or empty, and otherwise is
		 * parsed as an int.
		 */
		private void setupItepreter(HeaderInfos headerInfo){
			mItepreters  = new IterpreterCollection(mContext);
			int count = 0;
			String countStr = "";
			if (mModuleList.contains(new Integer(512))) {
				countStr = headerInfo.getSummaryValue(HeaderInfos.SummaryType.CALLLOG_SIZE);
				count = 0;
				if(null != countStr && !(countStr.equals(""))){
					count = Integer.parseInt(countStr);
				}
				Iterpreter composer = new CallLogIterpreter(mContext, count);
				composer.addHandler(new RestoreCallLog2PhoneHandler(mContext));
				mItepreters.add(composer);
				addComposer(composer);
				
			}
			
			if (mModuleList.contains(new Integer(8))) {
				countStr = headerInfo.getSummaryValue(HeaderInfos.SummaryType.CALENDAR_SIZE);
				count = 0;
				if(null != countStr && !(countStr.equals(""))){
					count = Integer.parseInt(countStr);
				}
				Iterpreter composer = new CalendarIterpreter(mContext, count);
				composer.addHandler(new RestoreCalendar2PhoneHandler(mContext));
				mItepreters.add(composer);
				addComposer(composer);
			}
			
			if (mModuleList.contains(new Integer(16))) {
				countStr = headerInfo.getSummaryValue(HeaderInfos.SummaryType.APP_SIZE);
				count = 0;
				if(null != countStr && !(countStr.equals(""))){
					count = Integer.parseInt(countStr);
				}
				Iterpreter composer = new AppIterpreter(mContext, count);
				// The app handler gets the file path cut before its last dot, so backup.json gives
				// backup.
				composer.addHandler(new InstallAppHandler(mContext, mRestoreFolder.subSequence(0, mRestoreFolder.lastIndexOf(".")).toString(), null));
				mItepreters.add(composer);
				addComposer(composer);
			}
			
			if (mModuleList.contains(new Integer(64))) {
				countStr = headerInfo.getSummaryValue(HeaderInfos.SummaryType.SMS_SIZE);
				count = 0;
				if(null != countStr && !(countStr.equals(""))){
					count = Integer.parseInt(countStr);
				}
				Iterpreter composer = new SmsIterpreter(mContext, count);
				composer.addHandler(new RestoreSmss2PhoneHandler(mContext));
				mItepreters.add(composer);
				addComposer(composer);
			}
			if (mModuleList.contains(new Integer(1))) {
				countStr = headerInfo.getSummaryValue(HeaderInfos.SummaryType.CONTACT_SIZE);
				count = 0;
				if(null != countStr && !(countStr.equals(""))){
					count = Integer.parseInt(countStr);
				}
				Iterpreter composer = new ContactIterpreter(mContext, count);
				composer.addHandler(new RestoreContact2PhoneHandler(mContext));
				mItepreters.add(composer);
				addComposer(composer);
			}
		}
		/**
		 * Any peek error ends the stream; one other than running out of input marks the file as
		 * damaged.
		 */
		private boolean isReadEnd(BackableJSONToken jsonTokener){
			Object object = null;
			try {
				object = jsonTokener.peekValue();
			} catch (JSONException e) {
				// Running out of input is the normal end; any other error means a damaged file.
				mIsReadError |= !e.getMessage().startsWith("End of input");
			}
			return object == null;
		}
		
		private BackupEntity.EntityType getEntityTypeFromJsonToken(BackableJSONToken jsonTokener){
			BackupEntity.EntityType type = BackupEntity.EntityType.UNKOWN;
			try {
				if(jsonTokener.peekValue() != null){
					// A non-object value makes the cast throw ClassCastException, which marks the
					// file as damaged.
					JSONObject obj = (JSONObject)jsonTokener.peekValue();
					if(obj != null){
						// optString returns an empty string when backup_type is absent, and that
						// empty string is what trans2EntityType receives.
						type = BackupEntity.Utils.trans2EntityType(obj.optString("backup_type"));
					}
				}
			} catch (JSONException e) {
				mIsReadError |= !e.getMessage().startsWith("End of input");
			} catch (ClassCastException e) {
				mIsReadError = true;
			}
			return type;
		}
		private JSONObject nextJsonObj(BackableJSONToken jsonTokener){
			JSONObject jsonObj = null;
    		try {
    			jsonObj = (JSONObject)jsonTokener.nextValue();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		} catch (ClassCastException e) {
    			mIsReadError = true;
    		}
    		return jsonObj;
		}
		
		/**
		 * The first call after UNKOWN only records the type. The read loop sets mCurEntityType when
		 * a restored group begins, so the group's first object matches it and is not read as new.
		 */
		private boolean isNewTypeCome(BackableJSONToken jsonTokener){
			boolean isNewComeing = false;
			BackupEntity.EntityType newType = getEntityTypeFromJsonToken(jsonTokener);

			if(BackupEntity.EntityType.UNKOWN == mCurEntityType){
				mCurEntityType = newType;
				isNewComeing = false;
			}else if(newType != mCurEntityType){
				mCurEntityType = newType;
				isNewComeing = true;
			}
			return isNewComeing;
		}
		
		private void readHearderInfos(BackableJSONToken jsonTokener, HeaderInfos headerTool){
			JSONObject headerObj;
			try {
				// The header must be the first value and must be an object; any exception here
				// leaves mIsHeaderRead false.
				headerObj = (JSONObject)jsonTokener.nextValue();
				if(headerObj != null){
					// The object is unpacked from its re-serialized text, and the return value
					// decides whether the body is read at all.
					mIsHeaderRead = headerTool.unpack(headerObj.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
	     * read string from file
	     */
	    private String readFromFile(String file) {
	        String readString = null;
	        try (InputStream is = FileUtils.openAppSdFileInputStream(file)) {
	        	
	        	if(is != null){
	        		BufferedReader buffReader = new BufferedReader(new InputStreamReader(is));
		            
		            StringBuilder bufferStr = new StringBuilder();
		            // Lines are joined without their line breaks, so the tokenizer sees the file
		            // as one line.
		            for (String temp = buffReader.readLine(); temp != null; temp = buffReader.readLine()) {
		                bufferStr.append(temp);
		            }
		            readString = bufferStr.toString();
	        	}
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return readString;
	    }
	}




}

/*
 * Builds a preview of one backup on disk: its size, its display time, which data modules it holds
 * and how many items each has. The constructor sorts the file by extension. A ".bk" file has its
 * JSON header parsed from its first lines, and its size grows by a sibling folder of the same base
 * name. A ".zip" file has its length recorded and an XML description read from inside it, which
 * can also supply the backup date. getBackupModules(Context) caches its first result, and for a
 * zip without XML it extracts an inner "application.zip" and counts ".apk" entries that
 * getTypeCount later returns.
 */
package com.lenovo.BackupRestore.utils;

import android.content.Context;
import android.util.Log;

import com.lenovo.BackupRestore.zip.BackupXml;
import com.lenovo.BackupRestore.zip.BackupXmlInfo;
import com.lenovo.BackupRestore.zip.BackupXmlParser;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main Purpose: To Get one of the backups directories' information
 */
public class BackupFilePreview {

	private static final String CLASS_TAG = "BackupRestore/BackupFilePreview";
	private File mFile = null;
	/**
	 * Total byte size returned by getFileSize; for a ".bk" file it is the computed size plus the
	 * sibling app folder's size.
	 */
	private long mSize = 0;
	/**
	 * Cached display string; null means not yet derived, and getBackupTimeMS uses null versus
	 * non-null to choose where the time comes from.
	 */
	private String backupTime;
	/**
	 * Item counts keyed by module type, filled only through setItemCount.
	 */
	private HashMap<Integer, Integer> mNumberMap = new HashMap<Integer, Integer>();
	private final int TRY_READ_LINE_COUNT = 10;
	private boolean mIsJson = false;
	/**
	 * Parsed ".bk" header; stays null for other files or when no line prefix parsed as an object.
	 */
	JSONObject mJsonObj;
	/**
	 * Parsed XML description from a zip; null when the file is not a zip or the XML entry could
	 * not be read.
	 */
	private BackupXmlInfo mXmlInfo = null;
	/**
	 * Raw length of the zip file, set by extractValues; it is kept apart from mSize.
	 */
	private long fileSize;
	private boolean mIsZip = false;
	/**
	 * Module list cached by getBackupModules(Context) on its first call.
	 */
	private ArrayList<Integer> mModuleTypeList;
	/**
	 * Set to true only inside peekBackupModules(Context), so getTypeCount sees it only after
	 * getBackupModules(Context) has run.
	 */
	private boolean mIsPcSyncZip = false;
	private int mPcSyncZipAppCount = 0;
    private Context mContext = null;
    /**
     * Copy of the date taken from the zip XML, set by formatDisplayTime; getBackupTime and
     * getBackupTimeMS prefer it once backupTime is set.
     */
    private Date mBackDate = null;
	/**
	 * A null file only logs an error, leaving every field at its default.
	 */
	public BackupFilePreview(Context context,File file) {
		if (file == null) {
			MyLogger.logE(CLASS_TAG, "constractor error! file is null");
		} else {
			mNumberMap.clear();
			mContext = context;
			mFile = file;
			MyLogger.logD(CLASS_TAG, "new BackupFilePreview: file is "
					+ file.getAbsolutePath());
			// Runs for every file type, so zip and plain-folder previews also get mSize; the ".bk"
			// branch then recomputes it and adds the app folder.
			computeSize();
			// legacy .bk backup with a JSON header
			String ext = FileUtils.getExt(file);
			if (ext != null && ext.equalsIgnoreCase("bk")) {
				mIsJson = true;
				mJsonObj = getHeaderInfoObj(file);
				// An unparsed header ends construction early, leaving mIsJson true with a null
				// mJsonObj and mSize without the app folder.
				if (mJsonObj == null) {
					return;
				}
				mSize = FileUtils.computeAllFileSizeInFolder(mFile);
				// add app folder size to its container
				String appFolderName = getAppFolderName(file);
				File appFolder = new File(appFolderName);
				if (appFolder.exists()) {
					long appBytes = FileUtils
							.computeAllFileSizeInFolder(appFolder);
					mSize += appBytes;
				}
			}
			
			// The extension is read again, and a "bk" match cannot also match "zip", so at most
			// one branch runs.
			ext = FileUtils.getExt(file);
			if (ext != null && ext.equalsIgnoreCase("zip")) {
				mIsZip = true;
				extractValues(file);
			}
		}
	}

	/**
	 * Joins the parent path, a slash and the name as returned by FileUtils.getNameWithoutExt; a
	 * file with no parent makes the StringBuilder constructor throw a NullPointerException.
	 */
	private String getAppFolderName(File file) {
		String parentDir = file.getParent();
		StringBuilder builder = new StringBuilder(parentDir);
		builder.append("/");
		String fileNameWithoutExt = FileUtils.getNameWithoutExt(file.getName());
		builder.append(fileNameWithoutExt);
		return builder.toString();
	}

	/**
	 * Returns null when the key is missing, because getString throws JSONException; callers treat
	 * null and empty as "absent".
	 */
	private String jsonObjGetString(JSONObject jsonObj, String key) {
		String value = null;
		try {
			value = jsonObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	// Accumulate the first lines of the file until they parse as a JSON object
	private JSONObject getHeaderInfoObj(File file) {
        BufferedReader bufferReader = null;
        JSONObject jsonObj = null;
        String fileLine;
        StringBuilder builder = null;
        try {
            bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            int iLineCount = 0;
            builder = new StringBuilder();
            while ((fileLine = bufferReader.readLine()) != null
                    && ++iLineCount < TRY_READ_LINE_COUNT) {
                builder.append(fileLine);
                String str = builder.toString();
                JSONObject tempObj = null;
                try {
                    JSONTokener jsonParser = new JSONTokener(str);
                    Object tmpObj = jsonParser.nextValue();
                    if (tmpObj == null) {
                        MyLogger.logE(CLASS_TAG, "BackupFilePreview->getHeaderInfoObj peek value is null !!!!");
                        continue;
                    }
                    // If the first value is not an object, for example an array, the cast throws
                    // ClassCastException, which the generic handler logs before the next line is
                    // tried.
                    tempObj = (JSONObject) tmpObj;
                    if (tempObj == null) {
                        continue;
                    }
                    jsonObj = tempObj;
                    break;
                } catch (JSONException e) {
                } catch (Exception e) {
                    MyLogger.logE(CLASS_TAG, e.getMessage());
                }
            }
            return jsonObj;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return jsonObj;
        } catch (IOException e) {
            e.printStackTrace();
            return jsonObj;
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	// Is string null or empty
	private boolean isStringNullOrEmpty(String string) {
		return (string == null || string.equalsIgnoreCase("")) ? true : false;
	}

	// Compute folder size
	private void computeSize() {
		mSize = FileUtils.computeAllFileSizeInFolder(mFile);
	}

	// Get backup folder object
	public File getFile() {
		return mFile;
	}

	// Get backup folder name
	public String getFileName() {
		return mFile.getName();
	}

	// Get backup time for display
    public String getBackupTime(boolean alway24Time) {
    	if (backupTime == null) {
            Long time = null;
            boolean find = false;
            if (mFile != null) {
                String filename = mFile.getName();
                if (filename != null && !filename.isEmpty() && true == filename.matches("[0-9]+")) {
                    if (filename != null && filename.length() == 14) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        try {
                            Date date = dateFormat.parse(filename);
                            if (date != null) {
                                time = date.getTime();
                                find = true;
                            }
                        } catch (ParseException e) {
                        }
                    }
                }
            }
            if (!find) {
                // File.lastModified returns 0 for a missing file, which formats as the epoch.
                time = mFile.lastModified();
            }
    		StringBuilder temp = new StringBuilder();
            Date curDate = new Date(time);
            if(curDate != null){
                // The date and time formats come from the context's locale and user settings.
                DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                temp.append(shortDateFormat.format(curDate));
                temp.append(" ");
                if(alway24Time)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    if(sdf != null)
                        temp.append(sdf.format(curDate));
                }else{
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
                    temp.append(timeFormat.format(curDate));
                }
                backupTime = temp.toString();
            }
    	}else{
    	    if(mBackDate != null){
    	        DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
    	        StringBuilder temp = new StringBuilder();
    	        temp.append(shortDateFormat.format(mBackDate));
	            temp.append(" ");
	            if(alway24Time)
	            {
	                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	                if(sdf != null)
	                    temp.append(sdf.format(mBackDate));
	            }else{
	                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
	                temp.append(timeFormat.format(mBackDate));
	            }
	            backupTime = temp.toString();
    	    }
        }
    	return backupTime;
    }

   /**
    * Uses the same filename or last-modified rule while backupTime is null. Once it is set, only
    * mBackDate is used. So after getBackupTime caches a string for a folder named "20140315093000"
    * that has no XML date, this returns 0.
    */
   public  long getBackupTimeMS() {
        long result = 0;
        if (backupTime == null) {
            Long time = null;
            boolean find = false;
            if (mFile != null) {
                String filename = mFile.getName();
                if (filename != null && !filename.isEmpty() && true == filename.matches("[0-9]+")) {
                    if (filename != null && filename.length() == 14) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        try {
                            Date date = dateFormat.parse(filename);
                            if (date != null) {
                                time = date.getTime();
                                find = true;
                                result = time.longValue();
                            }
                        } catch (ParseException e) {
                        }
                    }
                }
            }
            if (!find) {
                time = mFile.lastModified();
                if (time != null)
                    result = time.longValue();
            }
        } else {
            if (mBackDate != null) {
                result = mBackDate.getTime();
            }
        }
        return result;
    }

	// Set backup time
	public void setBackupTime(String backupTime) {
		this.backupTime = backupTime;
	}

	// Get the folder size
	public long getFileSize() {
		return mSize;
	}

	// Get backup types
	public ArrayList<Integer> getBackupModules(Context context) {
		if (mModuleTypeList == null) {
			mModuleTypeList = peekBackupModules(context);
		}
		return mModuleTypeList;
	}

	// Peek from folder backup files
	private ArrayList<Integer> peekBackupModules(Context context) {
		// Only the plain-folder branch uses this listing; it is null when mFile is not a
		// directory.
		File[] files = mFile.listFiles();
		String name;
		ArrayList<Integer> list = new ArrayList<Integer>();// a ArrayList that
															// stored the type
															// which backuped
		HashMap<String, Boolean> hm = new HashMap<String, Boolean>();

		if (mIsJson) {// legacy JSON backup
			// A type counts as present when its size field is a non-empty string, so a value of
			// "0" still adds it.
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "contact_size"))) {
				list.add(1);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "calllog_size"))) {
				list.add(512);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "sms_size"))) {
				list.add(64);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "app_size"))) {
				list.add(16);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "calendar_size"))) {
				list.add(8);
			}
		} else if (mIsZip) {
			// SMS and MMS share type 64, and the XML branch never adds call logs (512).
			if (mXmlInfo != null) {
				if (mXmlInfo.getContactNum() > 0) {
					list.add(1);
				}
				if (mXmlInfo.getSmsNum() > 0 || mXmlInfo.getMmsNum() > 0) {
					list.add(64);
				}
				if (mXmlInfo.getAppNum() > 0) {
					list.add(16);
				}
				if (mXmlInfo.getCalendarNum() > 0) {
					list.add(8);
				}
				if (mXmlInfo.getPictureNum() > 0) {
					list.add(32);
				}
				if (mXmlInfo.getMusicNum() > 0) {
					list.add(128);
				}
				if (mXmlInfo.getNoteBookNum() > 0) {
					list.add(256);
				}
			}else{
			    if (mFile != null) {
	                ArrayList<String> fileNameList = new ArrayList<String>();
	                try {
	                    // A non-empty match for an "application.zip" entry marks this zip as one
	                    // whose apps sit in a nested archive.
	                    fileNameList = (ArrayList<String>) BackupZip.GetFileList(mFile.getAbsolutePath(), true, true,
	                            "application.zip");
	                } catch (IOException e) {
	                }
	                if (fileNameList != null && fileNameList.size() > 0) {
	                    mIsPcSyncZip = true;
	                }
	            }
                if(mIsPcSyncZip){
                    // The earlier extraction is cleared before application.zip is extracted again
                    // to the path listed next, so the count reflects only this backup.
                    SDCardUtils.deletePcSyncZipFolder(mContext);
                    unzipPcSyncFirstFolder();
                    ArrayList<String> fileNameList = new ArrayList<String>();
                    try {
                        fileNameList = (ArrayList<String>) BackupZip.GetFileList( SDCardUtils.getPcSyncApplicationZipPath(mContext), true, 
                                true, ".*\\.apk");
                    } catch (IOException e) {
                    }
                    // The count is reset on each call, and only names whose extension is "apk" are
                    // counted.
                    mPcSyncZipAppCount = 0;
                    if (fileNameList != null && fileNameList.size() > 0) {
                        for(String item : fileNameList){
                            String ext = FileUtils.getExt(item);
                            if (ext != null && ext.equalsIgnoreCase("apk")) {
                                mPcSyncZipAppCount++;
                                }
                            }
                        Log.d("back1","count "+mPcSyncZipAppCount );
                        // The App type (16) is added only when at least one apk was counted.
                        if(mPcSyncZipAppCount != 0){
                            list.add(16);
                            Log.d("back1","ModuleType.TYPE_APP ");
                        }
                    }
                }
            }

		} else {
			// Omit the folder is empty
			if (files != null) {
				// Only non-empty subdirectories count, and names match case-insensitively; "App"
				// is ignored when AppFeatrue.IsCmcc(context) holds.
				for (File file : files) {
					if (!file.isDirectory()) {
						continue;
					}
					if (FileUtils.isEmptyFolder(file)) {
						continue;
					}
					name = file.getName();

					MyLogger.logD(CLASS_TAG, "parseItemTypes: file finded = "
							+ name);
					if (name.equalsIgnoreCase("Contact")) {
						hm.put("Contact", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Picture")) {
						hm.put("Picture", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Calendar")) {
						hm.put("Calendar", true);
					} else if (name.equalsIgnoreCase("Music")) {
						hm.put("Music", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Notebook")) {
						hm.put("Notebook", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Mms")) {
						hm.put("Mms", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Sms")) {
						hm.put("Sms", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (name.equalsIgnoreCase("Calllog")) {
						hm.put("Calllog", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					} else if (!AppFeatrue.IsCmcc(context)
							&& name.equalsIgnoreCase("App")) {
						hm.put("App", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + name);
					}
				}
			}
			// The map removes duplicate folder names, and these checks fix the list order:
			// contact, messages, picture, calendar, music, notebook, call log, app.
			if (hm.containsKey("Contact")) {
				list.add(1);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleContact");
			}
			if (hm.containsKey("Sms")) {
				// Sms and Mms folders both map to 64, so the contains check keeps a single entry.
				if (!list.contains(64)) {
					list.add(64);
					MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleSms");
				}
			}
			if (hm.containsKey("Mms")) {
				if (!list.contains(64)) {
					list.add(64);
					MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleMms");
				}
			}
			if (hm.containsKey("Picture")) {
				list.add(32);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModulePicture");
			}
			if (hm.containsKey("Calendar")) {
				list.add(8);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleCalendar");
			}
			if (hm.containsKey("Music")) {
				list.add(128);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleMusic");
			}
			if (hm.containsKey("Notebook")) {
				list.add(256);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleNotebook");
			}
			if (hm.containsKey("Calllog")) {
				list.add(512);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleCalllog");
			}
			if (hm.containsKey("App")) {
				list.add(16);
				MyLogger.logD(CLASS_TAG, "parseItemTypes:ModuleApp");
			}
		}
		return list;
	}

	// Get the item count which match type
	public int getItemCount(int type) {
		int count = 0;
		Integer result = mNumberMap.get(type);
		if (result != null){
			count = result;
		}
		Log.v(CLASS_TAG, "getItemCount: type = " + type + ",count = " + count);
		return count;
	}

	// Set the item count
	public void setItemCount(int type, int count) {
		Log.v(CLASS_TAG, "setItemCount: type = " + type + ",count = " + count);
		mNumberMap.put(type, count);
	}

	/**
	 * Called only for zips; a backup date string that is present and parses sets both backupTime
	 * and mBackDate.
	 */
	private void extractValues(File file) {
		setFileSize(getSizeFromFile(file));
		getXmlInfo(file);
		if (mXmlInfo != null) {
			Date date = getFileBackupTime(mXmlInfo);
			if (date != null) {
				setBackupTime(formatDisplayTime(date));
			}
		}
	}

	/**
	 * A null read leaves mXmlInfo null, which later sends module lookups down the application.zip
	 * path.
	 */
	private void getXmlInfo(File file) {
		String xml = BackupZip.readFile(file.getAbsolutePath(),
				BackupXml.BACKXMLNAME);
		if (xml != null) {
			mXmlInfo = BackupXmlParser.parse(xml);
		}
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getSizeFromFile(File file) {
		long size = 0;
		if (file != null) {
			size = file.length();
		}
		return size;
	}

	/**
	 * The string must match yyyyMMddHHmmss; a parse failure returns null, so getBackupTime later
	 * falls back to the filename or last-modified time.
	 */
	private Date getFileBackupTime(BackupXmlInfo info) {
		Date date = null;
		String backupTime = info.getBackupDateString();
		if (backupTime != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				date = dateFormat.parse(backupTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Always uses the user's time format, never a forced 24-hour one; the stored clone lets
	 * getBackupTime reformat and getBackupTimeMS return milliseconds.
	 */
	private String formatDisplayTime(Date date) {
		StringBuilder displayTime = new StringBuilder();
		if (date != null) {
			DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
			displayTime.append(shortDateFormat.format(date));
			displayTime.append(" ");
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
			displayTime.append(timeFormat.format(date));
			mBackDate = (Date)date.clone();
		}
		return displayTime.toString();
	}

	public int getBackupModules() {
		return peekBackupModules();
	}

	/**
	 * Same flags as the XML branch of the list version, combined as a bitmask: contacts plus
	 * pictures give 1 | 0x20 = 33; without XML the result is 0.
	 */
	private int peekBackupModules() {
		int modules = 0;
		if (mXmlInfo != null) {
			if (mXmlInfo.getContactNum() > 0) {
				modules |= 1;
			}
			if (mXmlInfo.getSmsNum() > 0 || mXmlInfo.getMmsNum() > 0) {
				modules |= 0x40;
			}
			if (mXmlInfo.getAppNum() > 0) {
				modules |= 0x10;
			}
			if (mXmlInfo.getCalendarNum() > 0) {
				modules |= 8;
			}
			if (mXmlInfo.getPictureNum() > 0) {
				modules |= 0x20;
			}
			if (mXmlInfo.getMusicNum() > 0) {
				modules |= 0x80;
			}
			if (mXmlInfo.getNoteBookNum() > 0) {
				modules |= 0x100;
			}
		}
		return modules;
	}

	/**
	 * With XML, type 64 sums SMS and MMS counts and unlisted types give 0; without XML, a
	 * nested-apps zip returns its apk count for any type.
	 */
	public int getTypeCount(int type) {
		int num = 0;
		if (mXmlInfo != null) {
			switch (type) {
			case 1:
				num = mXmlInfo.getContactNum();
				break;
			case 64:
				num = mXmlInfo.getSmsNum() + mXmlInfo.getMmsNum();
				break;
			case 16:
				num = mXmlInfo.getAppNum();
				break;
			case 8:
				num = mXmlInfo.getCalendarNum();
				break;
			case 32:
				num = mXmlInfo.getPictureNum();
				break;
			case 128:
				num = mXmlInfo.getMusicNum();
				break;
			case 256:
				num = mXmlInfo.getNoteBookNum();
				break;
			}
		}else{
		    Log.d("back1","getTypeCount ");
            if(mIsPcSyncZip){
                num = mPcSyncZipAppCount;
                Log.d("back1","getTypeCount "+num);
            }
		}
		return num;
	}

	/**
	 * Types 32, 128 and 256 have no header key and give 0; a non-numeric size makes
	 * Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public int getJsonTypeCount(int type) {
		int num = 0;
		String size = null;
		if (mJsonObj != null) {
			switch (type) {
			case 1:
				size = jsonObjGetString(mJsonObj, "contact_size");
				break;
			case 64:
				size = jsonObjGetString(mJsonObj, "sms_size");
				break;
			case 16:
				size = jsonObjGetString(mJsonObj, "app_size");
				break;
			case 8:
				size = jsonObjGetString(mJsonObj, "calendar_size");
				break;
			case 512:
				size = jsonObjGetString(mJsonObj, "calllog_size");
				break;
			}
		}
		if (size != null && !size.equals("")) {
			num = Integer.parseInt(size);
		}
		return num;
	}

	/**
	 * Failures are swallowed; the listing that follows then finds no apk entries and the count
	 * stays 0.
	 */
	private void unzipPcSyncFirstFolder() {
		String destFileName;
        destFileName= SDCardUtils.getPcSyncApplicationZipPath(mContext);
        try {
            BackupZip.unZipFile(mFile.getAbsolutePath(), 
                    "application.zip", 
                    destFileName);
        } catch (IOException e) {
        } catch (Exception e) {
        }  
	}
}

/*
 * Works out where backups go on device storage and checks that storage. Internal and external card
 * paths come from StorageManager volume paths, chosen by platform checks and system properties,
 * and a path counts only while its volume is mounted. getBackupStorageCardPath picks one of them
 * from card presence, the USE_STORAGE preference and AppFeatrue.IsCmcc. getStoragePath adds a
 * backup folder and tests it with a temporary file, and the Data and App paths are built on top of
 * it. Other helpers measure free space, compare it with the APK sizes of selected apps, clear the
 * PC-sync folder and request a media scan.
 */
package com.lenovo.BackupRestore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.BackupRestore.AbstractBackupActivity;
import com.lenovo.BackupRestore.R;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SDCardUtils
{

	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes, which is 2 MiB.
	 */
	public static final long MINIMUM_SIZE = 1024*1024*2;

	/**
	 * Returns <card>/backup only when that folder is usable. An existing directory must let a
	 * probe file be created or deleted, and a missing one must be created by mkdir; in every other
	 * case the result is null.
	 */
	public static String getStoragePath(Context context)
	{
		String path = null;
		path = getBackupStorageCardPath(context);
		if (path != null)
		{
			path = path + File.separator + "backup";
			Log.d("B&R", "getStoragePath: path is "+path);
			if (path != null) 
			{
				boolean result = false;
				File file = null;
				file = new File(path);
				if (file != null) {

					// Write test: if a leftover .BackupRestoretemp file exists, deleting it is the
					// test. Otherwise creating it is the test, and the finally block removes it so
					// no probe file is left behind.
					if (file.exists() && file.isDirectory()) {
						File fileTemp = new File(path + File.separator + ".BackupRestoretemp");
						if (fileTemp.exists()) {
							result = fileTemp.delete();
						} else {
							try {
								result = fileTemp.createNewFile();
							} catch (IOException e) {
								result = false;
								e.printStackTrace();
							} finally {
								fileTemp.delete();
							}
						}

					} else {
						// This branch also runs when the path exists as a plain file; mkdir then
						// returns false and the method returns null.
						result = file.mkdir();
					}

		if (result) {
			return path;
		} else {
			return null;
			}
				}
			}
		}
		return null;
	}
	
	/**
	 * This method and getAppsBackupPath both return null whenever getStoragePath does, and they
	 * only name the subfolder without creating it.
	 */
	public  static String getPersonalDataBackupPath(Context context)
	{
		String filePath = getStoragePath(context);
		if (filePath != null) {
			filePath = filePath + File.separator + "Data";
		}
		return filePath;
	}
	
	public  static String getAppsBackupPath(Context context)
	{
		String filePath = getStoragePath(context);
		if (filePath != null) {
			filePath = filePath + File.separator + "App";
		}
		return filePath;
	}
	
	/**
	 * This runs the full storage choice and write test, so it can create the backup folder as a
	 * side effect.
	 */
	public static boolean isSdCardAvailable(Context context)
	{
		return getStoragePath(context) != null;
	}
	
	  /** 
     * 获取指定文件剩余空间大小 
     *  
     * @param wholePath 文件路径 
     */  
    public static long getAvailableSize(String wholePath) {  
    	// Free bytes equal available blocks times block size, both held as long. For example, 1000
    	// blocks of 4096 bytes give 4,096,000.
    	StatFs stat = new StatFs(wholePath);  
    	  long blockSize = 0;
    	  long availableBlocks = 0;
    	  if(stat != null) 
    	  {
    		  blockSize = stat.getBlockSize();  
    		  availableBlocks = stat.getAvailableBlocks();
    	  }
    	  
    	  long totalsize = availableBlocks * blockSize;
    	  Log.v("B&R","file remain size = "+totalsize);
    	  return totalsize;
    }
    
    /*
     * 获取内卡路径
     */
    public static String getInternalStoragePath(Context context){
    	String path = null;
    	// On IsMtkPlatform, persist.sys.emmc (default /mnt/sdcard) decides which volume slot is
    	// internal. /mnt/sdcard gives slot 0, /mnt/sdcard2 gives slot 1, and any other value
    	// leaves the result null.
    	if(AppFeatrue.IsMtkPlatform(context)){
    		String emmclabel = SystemProperties.get("persist.sys.emmc","/mnt/sdcard");
    		if(emmclabel!=null&&emmclabel.equals("/mnt/sdcard")){
    			path  = getCardPathFromStorageManager(context,true);
    		}else if(emmclabel!=null&&emmclabel.equals("/mnt/sdcard2")){
    			path  = getCardPathFromStorageManager(context,false);
    		}
    	}else{
    	// From JELLY_BEAN on, isEmmcDefaultPath() returning true maps to slot 0 and false maps to
    	// slot 1; older releases use a fixed path.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
    		path  = getCardPathFromStorageManager(context,isEmmcDefaultPath());
    	}else{
    		path = "/mnt/sdcard";
    	}
    	}
    	return path;
    }
    
    /*
     * 获取外卡路径
     */
    public static String getExternalStoragePath(Context context){		
    	String path = null;
    	// This mirrors getInternalStoragePath, but each branch asks for the other slot, so the two
    	// methods return different volumes for the same settings.
    	if(AppFeatrue.IsMtkPlatform(context)){	    	   	
    		String emmclabel = SystemProperties.get("persist.sys.emmc","/mnt/sdcard");
    		if(emmclabel!=null&&emmclabel.equals("/mnt/sdcard")){
    			path  = getCardPathFromStorageManager(context,false);
    		}else if(emmclabel!=null&&emmclabel.equals("/mnt/sdcard2")){
    			path  = getCardPathFromStorageManager(context,true);
    		}
    	}else{
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
    		if(true == isEmmcDefaultPath()){
    			path  = getCardPathFromStorageManager(context,false);
    		}else{
    		path  = getCardPathFromStorageManager(context,true);
    		}
    		}else{
    			path = "/mnt/sdcard2";
    			}
    	 }
    	return path;
   }
    
    /*
     * 获取内卡的路径
     */
    public static String getInternelCardPath(Context context)
	{
		String storagePath = null;
		StorageManager sm = null;
		sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (null == sm)
		{
			Log.d("back1", "#getInternelCardPath (null == storageManager)");
			return null;
		}
		String  internelCardPath = getInternalStoragePath(context);
		// String.matches tests the whole string as a regex, so only the exact path /mnt/usbotg is
		// excluded. The path also counts only when its volume state is MEDIA_MOUNTED; otherwise
		// the method returns null.
		if (null != internelCardPath && (!internelCardPath.matches("/mnt/usbotg")))
		{
			String storageState = sm.getVolumeState(internelCardPath);
			if(storageState != null && storageState.equals(Environment.MEDIA_MOUNTED)) 
			{
				storagePath = internelCardPath;
			}
		}
		if (storagePath!=null)
		{
			Log.d("back1", "#getInternelCardPath storagePath = " + storagePath);
		}
		return storagePath;
	}
    
    
    /*
     * 获取外卡路径
     */
    public static String getExternelCardPath(Context context)
	{
		String storagePath = null;
		StorageManager sm = null;
		sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (null == sm)
		{
			Log.d("back1", "#getExternelCardPath (null == storageManager)");
			return null;
		}
		
		String extensionCardPath = getExternalStoragePath(context) ;
		// Same exclusion and mounted check as getInternelCardPath. A null here is what the other
		// methods treat as no external card.
		if (null != extensionCardPath && (!extensionCardPath.matches("/mnt/usbotg")))
		{
			String storageState = sm.getVolumeState(extensionCardPath);
			if(storageState != null && storageState.equals(Environment.MEDIA_MOUNTED)) 
			{
				storagePath = extensionCardPath;
			}			
		}
		if (storagePath!=null)
		{
			Log.d("back1", "#getExternelCardPath storagePath = " + storagePath);
		}
		return storagePath;
	}
    
    public static String getPcSyncApplicationZipPath(Context context)
    {
    	// Returns null when there is no mounted external card; otherwise
    	// <external>/.tempBackup/application.zip.
    	String folderPath = getPcSyncZipFolderPath(context);
    	if (null == folderPath)
		{
			return null;
		} else {
			return folderPath + "/application.zip";
		}
    }
    
    public static String getPcSyncZipFolderPath(Context context)
    {
    	String exCardPath = getExternelCardPath(context);
		String externalPath = null;
		if (null == exCardPath) {
			return null;
		} else {
			externalPath = exCardPath + "/.tempBackup";
		}
		return externalPath;
    }
    
    public static void deletePcSyncZipFolder(Context context)
    {
    	// Deletes the direct children of the PC-sync folder, then the folder itself. File.delete
    	// removes a directory only when it is empty, so the folder goes only after every child
    	// delete has succeeded.
    	String folderPath = getPcSyncZipFolderPath(context);
    	if (null != folderPath && !folderPath.isEmpty()) {

			if (folderPath != null) {
				File dirPath = new File(folderPath);
				if (dirPath != null && dirPath.exists() && dirPath.isDirectory()) {
					File[] files = dirPath.listFiles();
					if (files != null && files.length > 0) {
						for (File file : files) {
							if (file != null) {
								file.delete();
							}
						}
					}
					dirPath.delete();
				}
			}
		}		
    }
    
    public static boolean isSDCardAvailble(Context context, String path)
    {
    	// A null context or path gives false. The compareToIgnoreCase == 0 test below is a
    	// case-insensitive equality check against MEDIA_MOUNTED.
    	if (null == context || null == path) 
    	{
			return false;
		}
        StorageManager sm = null;
        sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);  
        String storageState = sm.getVolumeState(path);  
          
        if( storageState != null && storageState.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0 ) 
        {  
              return true;  
        }  
        return false;  
    }

	public static boolean isExternalSDCardAvailble(Context context)
	{
		// getExternelCardPath already returns only mounted paths. When it returns null,
		// isSDCardAvailble returns false.
		String fileExternalSDCardPath = getExternelCardPath(context);
		return isSDCardAvailble(context, fileExternalSDCardPath);
	}
    
	public static String getExternalBackupPath(Context context)
	{
		// Builds <external>/backup without checking or creating the folder, and returns null when
		// there is no external card.
		String filePath = getExternelCardPath(context);
		if (null != filePath) {
			return filePath + File.separator + "backup";
		}
		return filePath;
	}
    
	public static String getBackupStorageCardPath(Context context)
	{
		String storagePath = null;
		// Unless IsCmcc, a missing external card selects the internal card. When an external card
		// is present, the USE_STORAGE preference (default OUTER) selects the internal card only
		// when it equals BUILDIN, ignoring case. Under IsCmcc the external card is always used,
		// and the result may be null.
		if(!AppFeatrue.IsCmcc(context)){
		if (null == getExternelCardPath(context))
		{
			//无 外卡，则选内卡
			Log.d("back7", "#(null == getExternelCardPath(context))");
			storagePath = getInternelCardPath(context);
		} else {
			//有外卡
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String starageMount = settings.getString(AbstractBackupActivity.USE_STORAGE, AbstractBackupActivity.OUTER);
			if (starageMount.equalsIgnoreCase(AbstractBackupActivity.BUILDIN)) 
			{
				Log.d("back7", "#getBackupStorageCardPath  getInternelCardPath");
				storagePath = getInternelCardPath(context);
			}
			else
			{
				Log.d("back7", "#getBackupStorageCardPath  getExternelCardPath");
				storagePath = getExternelCardPath(context);
			}
			
		}
		}else{
			storagePath = getExternelCardPath(context);
		}

		return storagePath;

	}

	public static int getBackupStorageCardString(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String starageMount = settings.getString(AbstractBackupActivity.USE_STORAGE, AbstractBackupActivity.OUTER);
		// Returns the string resource for the storage in use: storage_phone when there is no
		// external card or the preference is BUILDIN, and storage_sd_card otherwise.
		int id = R.string.storage_phone;
		if (null == getExternelCardPath(context)) 
		{
			id = R.string.storage_phone;
		}
		else if (starageMount.equalsIgnoreCase(AbstractBackupActivity.BUILDIN)) 
		{
			Log.d("back1", "getBackupStorageCardString  storage_phone");
			id = R.string.storage_phone;
		}
		else
		{
			Log.d("back1", "getBackupStorageCardString  storage_sd_card");
			id = R.string.storage_sd_card;
		}
		return id;
	}
	
	public static String getBackupStorageCardSize(Context context, boolean bInternalCard) 
	{
		String storagePath = null;
		long size = 0;
		// bInternalCard matters only when an external card exists; without one, the internal card
		// is measured whatever the flag says.
		if (null == getExternelCardPath(context))
		{
			storagePath = getInternelCardPath(context);

		} else {
			if (bInternalCard) {
				storagePath = getInternelCardPath(context);
			} else {
				storagePath = getExternelCardPath(context);
			}

		}
		// Returns the literal 0 MB when no path resolves or free space is zero; otherwise
		// Formatter.formatFileSize shows the byte count in localized units.
		if (null == storagePath)
		{
			return "0 MB";
		} else {
			size = getAvailableSize(storagePath);
			if (size != 0) {
				return Formatter.formatFileSize(context, size);
			} else {
				return "0 MB";
			}
		}
		    	
	}
    
	/*
	 * function: 获取已经存在的内外卡状态
	 * param: isInternal 	true.表示只要内卡数据
	 * 						false.表示只要外卡数据
	 */
    public static String getCardPathFromStorageManager(Context context, boolean isInternal)
	{
    	 String path = null;
    	 
      StorageManager storageManager = null;
      storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    
      if(storageManager != null)
      {
    	  // Slot 0 of getVolumePaths is treated as internal and slot 1 as external, so a list with
    	  // only one volume leaves external null.
    	  String[] storagePathList = storageManager.getVolumePaths();
    	  if(storagePathList != null && storagePathList.length > 0)
    	   {
    			  if(isInternal)
    			  {
    				  path = storagePathList[0];
    			  }
    			  else
    			  {
    				  if(storagePathList.length > 1)
    				  {
    					  path = storagePathList[1];
    				   }
    			  }
    		  }
    		  else
    		  {
    			  // With an empty volume list, or with no StorageManager below, internal falls
    			  // back to a fixed path chosen by SDK level and external stays null.
    			  if(isInternal)
    			  {
    				  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		    		          path = "/storage/sdcard0"; //android 4.1
    		    		else
    				  path = "/mnt/sdcard";
    			  }
    	  }
      }
      else
      {
    	  if(isInternal)
    	  {
    		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		          path = "/storage/sdcard0"; //android 4.1
    		else
    		  path = "/mnt/sdcard";
    	   }
      }

		return path;
    }
	
	/**
	 * check has enough space to backup apps
	 */
	public static boolean checkEnoughSpaceForAppBackup(Context context, ArrayList<String> selectPkgArrayList) {

		long totalSize = 0;
		boolean isInternalStorage = true;
		String storagePath = null;
		// A null context skips every step and the method returns true.
		if (null != context) {
			PackageManager localPackageManager = context.getPackageManager();
			List<ApplicationInfo> allAppList = localPackageManager.getInstalledApplications(0);
			File apkFile = null;

				for (ApplicationInfo appInfo : allAppList) {

					// FLAG_SYSTEM has bit value 1, so this keeps only apps without it. This app's
					// own package and any APK that FileUtils.isIgnoreSystemVendorOdexApk flags are
					// skipped as well.
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) 
					{
						if (null != appInfo.packageName)
						{			
							if (!appInfo.packageName.equalsIgnoreCase(context.getPackageName())) 
							{
								if (FileUtils.isIgnoreSystemVendorOdexApk(appInfo.sourceDir))
								{
									continue;
								}
								// A null selection counts every remaining app. Otherwise each
								// case-insensitive match in the list adds the APK size, so a name
								// listed twice is counted twice.
								if (null == selectPkgArrayList) 
								{
									if (null != appInfo.sourceDir)
									{
										apkFile = new File(appInfo.sourceDir);
										if (null != apkFile && apkFile.exists()) {
											totalSize += apkFile.length();
										}
									}
									
								}
								else
								{
									for (String pkgName : selectPkgArrayList) 
									{
										if (null != pkgName && pkgName.equalsIgnoreCase(appInfo.packageName)) 
										{
											if (null != appInfo.sourceDir) {
												apkFile = new File(appInfo.sourceDir);
												if (null != apkFile && apkFile.exists()) {
													totalSize += apkFile.length();
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Nothing to back up needs no space, so the storage is never resolved.
				if (totalSize == 0) {
					return true;
				}

				// Same choice as getBackupStorageCardPath. It also records which card was picked
				// so the toast can name it.
				if (!AppFeatrue.IsCmcc(context)) {
					if (null == getExternelCardPath(context)) {
						// 无 外卡，则选内卡
						isInternalStorage = true;
						storagePath = getInternelCardPath(context);
					} else {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						String starageMount = settings.getString(AbstractBackupActivity.USE_STORAGE, AbstractBackupActivity.OUTER);
						if (starageMount.equalsIgnoreCase(AbstractBackupActivity.BUILDIN)) {
							isInternalStorage = true;
							storagePath = getInternelCardPath(context);
						} else {
							isInternalStorage = false;
							storagePath = getExternelCardPath(context);
						}

					}
					
				} else {
					isInternalStorage = false;
					storagePath = getExternelCardPath(context);
				}
		    	
				// If no storage path resolves, the space check is skipped and the method returns
				// true.
				if (null != storagePath)
				{
					long remainSpace = SDCardUtils.getAvailableSize(storagePath);
					// Equality also fails the check: for example, 10 MB plus 5 MB of APKs against
					// exactly 15 MB free returns false. Toast needs a thread that has a Looper.
					if (remainSpace <= totalSize) 
					{
						int id = R.string.external_out_of_space;
						if(isInternalStorage) 
						{
							id = R.string.internal_out_of_space;
						}
						Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
		}
		return true;
	}
	
	public static void mediaScanBackupfile(Context context,String filePath)
	{
		// Null or empty paths are ignored. Otherwise the single path is passed to
		// MediaScannerConnection.scanFile with no MIME types and no completion callback.
		if(filePath != null && !filePath.isEmpty())
		{
			String[] file = new String[1];
			if(file != null)
			{
				file[0] = filePath;
				MediaScannerConnection.scanFile(context, file, null, null);
			}
		}
	}
	
	public static boolean isEmmcDefaultPath(){
		boolean inEmmc = true;
		// persist.sys.switch_storage (default xiamen) chooses the rule. An empty value returns
		// true. The value xiamen defers to persist.sys.emmc, where empty or /mnt/sdcard gives
		// true, /mnt/sdcard2 gives false, and any other value keeps true.
		String xiamenoremmc = SystemProperties.get("persist.sys.switch_storage","xiamen");
		if(xiamenoremmc==null||true == xiamenoremmc.isEmpty()){
			return true;
		}else{
			if(xiamenoremmc.equals("xiamen")){
				String emmclabel = SystemProperties.get("persist.sys.emmc","/mnt/sdcard");
				if(emmclabel==null||true == emmclabel.isEmpty()||emmclabel.equals("/mnt/sdcard")){
					inEmmc = true;
				}else if(emmclabel.equals("/mnt/sdcard2")){
					inEmmc = false;	
				}
			}else{
				// Any other value is split on commas. Exactly two parts with the first equal to
				// sdcard gives false, as with sdcard,x, while sdcard alone or a,b,c stays true.
				String[] featureStrs = xiamenoremmc.split(",");
				if((featureStrs.length == 2)&&(featureStrs[0].equals("sdcard")))
				{
					inEmmc = false;
				}
			}
		}
		return inEmmc;
	}

}

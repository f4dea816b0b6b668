/*
 * Builds the main preference list, which offers backup entries and lists the backup files found on
 * storage; each file entry opens a restore screen. On resume, if storage is available, it starts a
 * BackupFileScanner. It shows an indeterminate loading dialog and holds a wake lock while the scan
 * runs. The scanner is given mHandler, and when a MESSAGE_SCAN_COMPLETE message arrives,
 * handleMessage rebuilds the whole list from the result map in its obj. mIsActive is set in
 * onResume and cleared in onPause, and it gates both scanning and the reactions to SD-card
 * changes. A long press on a backup entry offers to delete it (a DeleteCheckItemTask on a worker
 * thread, then a rescan), to open multi-select, or to view it, and the layout differs when
 * AppFeatrue.IsCmcc is true.
 */
package com.lenovo.BackupRestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.BackupRestore.utils.BackupFilePreview;
import com.lenovo.BackupRestore.utils.BackupFileScanner;
import com.lenovo.BackupRestore.utils.FileUtils;
import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.utils.SDCardUtils;
import com.lenovo.BackupRestore.utils.ScreenLock;
import com.lenovo.appfeatrue.AppFeatrue;
import com.lenovo.lps.sus.SUS;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Preference screen whose list is cleared and rebuilt as a whole; each RestoreCheckBoxPreference
 * carries the backup file it shows and an intent to that file's restore screen.
 */
public class MainActivity extends PreferenceActivity {
	private final String CLASS_TAG = "BackupRestore/MainActivity";
	private final int START_ACTION_MODE_DELAY_TIME = 500;
	/**
	 * Keys given to the backup entries added in AddBackupPreference.
	 */
	private static final String APPDATA = "appdata";
	private static final String PERSONALDATA = "personaldata";
	private static final String BACKUP_USER_DATA = "backup_user_data";
	private final String STATE_DELETE_MODE = "deleteMode";
	private final String STATE_CHECKED_ITEMS = "checkedItems";
	private BackupFileScanner mFileScanner;
	private Handler mHandler;
	private ProgressDialog mLoadingDialog;

	/**
	 * True only between onResume and onPause; startScanFiles and the SD-card callback check it, so
	 * no scan or toast starts while the screen is in the background.
	 */
	private boolean mIsActive = false;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(CLASS_TAG, "MainActivity: onCreate");
		// Loads the static layout first; every later rebuild calls removeAll on this same screen.
		addPreferencesFromResource(R.xml.restore_tab_preference);
		init();
		AppFeatrue.instance(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// SUS.finish is called only on the path where IsCmcc is false.
		if (!AppFeatrue.IsCmcc(this)) {
			SUS.finish();
		}
		Log.i(CLASS_TAG, "MainActivity: onDestroy");
		if (mFileScanner != null) {
			// Clears the handler that startScanFiles gave the scanner, so the scanner no longer
			// holds this activity's handler.
			mFileScanner.setHandler(null);
		}
		unRegisteSDCardListener();
		// Releases the wake lock taken in startScanFiles, in case the scan never reported back.
		ScreenLock.instance().releaseWakeLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(CLASS_TAG, "MainActivity: onPasue");
		if (mFileScanner != null) {
			// A running scan is stopped when the screen leaves the foreground; onResume always
			// starts a fresh one.
			mFileScanner.quitScan();
		}
		mIsActive = false;
		ScreenLock.instance().releaseWakeLock();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(CLASS_TAG, "MainActivity: onResume");
		mIsActive = true;
		// With storage present, the list is filled only when the scan result arrives; otherwise it
		// is built at once with no file entries.
		if (SDCardUtils.isSdCardAvailable(this)) {
			startScanFiles();
		} else {
			PreferenceScreen ps = getPreferenceScreen();
			// Drops entries left over from an earlier scan before the storage-less layout is
			// built.
			ps.removeAll();

			if (AppFeatrue.IsCmcc(this)) {
				// With no external card either, the IsCmcc layout shows the backup entries plus
				// both history categories, each holding one "empty" placeholder, the same shape as
				// the empty case in addScanResultsAsPreferences.
				if (!SDCardUtils.isExternalSDCardAvailble(this)) {
					AddBackupPreference();
					addPreferenceCategory(ps,
							R.string.have_backup_app_data_record);
					Preference p = new Preference(this);
					p.setTitle(R.string.empty_data);
					ps.addPreference(p);

					addPreferenceCategory(ps,
							R.string.have_backup_personal_data_record);
					Preference p1 = new Preference(this);
					p1.setTitle(R.string.empty_data);
					ps.addPreference(p1);
				}
			} else {
				// This repeats the outer test, which was just false, so the backup entry is added
				// unless the result changes between the two calls.
				if (!SDCardUtils.isSdCardAvailable(this)) {
					AddBackupPreference();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The handler is created first because the SD-card listener and every scan post to mHandler.
	 */
	private void init() {
		initHandler();
		initLoadingDialog();
		registerSDCardListener();
		getListView().setOnCreateContextMenuListener(
				new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu contextMenu,
							View paramView,
							ContextMenu.ContextMenuInfo contextMenuInfo) {
						// info.position indexes the root adapter, whose rows include category
						// headers, backup entries and placeholders as well as file entries.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
						try {
							// For any row that is not a RestoreCheckBoxPreference, the cast
							// throws, the catch below swallows it, and no menu items are added.
							RestoreCheckBoxPreference pref = (RestoreCheckBoxPreference) getPreferenceScreen()
									.getRootAdapter().getItem(info.position);
							if (pref != null) {
								contextMenu.setHeaderTitle(pref.getTitle());
								contextMenu
										.add(Menu.NONE, CONTEXT_MENU_DELETE_ID, Menu.NONE,
												getString(R.string.menu_delete));
								contextMenu
										.add(Menu.NONE, CONTEXT_MENU_MULTI_SELECT_ID,
												Menu.NONE,
												getString(R.string.menu_multi_delete));
								contextMenu
										.add(Menu.NONE, CONTEXT_MENU_DETAIL_ID, Menu.NONE,
												getString(R.string.view_detail));
							}
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Removes the same listener instance that registerSDCardListener stored in mSDCardListener.
	 */
	private void unRegisteSDCardListener() {
		if (mSDCardListener != null) {
			SDCardReceiver receiver = SDCardReceiver.getInstance();
			receiver.unRegisterOnSDCardChangedListener(mSDCardListener);
		}
	}

	private void registerSDCardListener() {
		// The callback posts its work to mHandler, which was created in onCreate and so runs it on
		// the main thread, where the list and toasts may be touched.
		mSDCardListener = new SDCardReceiver.OnSDCardStatusChangedListener() {

			@Override
			public void onSDCardStatusChanged(final boolean mount) {
				// Changes that arrive while the screen is inactive are ignored; onResume checks
				// storage again anyway.
				if (mIsActive) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Checked again because the activity may pause between the post and
							// the run.
							if (mIsActive) {
								if (mount) {
									startScanFiles();
								}
								int stringId = mount ? R.string.sdcard_swap_insert
										: R.string.sdcard_swap_remove;
								Toast.makeText(MainActivity.this, stringId,
										Toast.LENGTH_SHORT).show();

							}

							// On removal, the list falls back to the backup entries only, even
							// when the screen went inactive after the post.
							if (mount == false) {
								PreferenceScreen ps = getPreferenceScreen();
								ps.removeAll();
								AddBackupPreference();
							}
						}
					});
				}
			}

			@Override
			public void onSystemRoot() {

			}
		};
		SDCardReceiver receiver = SDCardReceiver.getInstance();
		receiver.registerOnSDCardChangedListener(mSDCardListener);
	}

	/**
	 * Kept so onDestroy can unregister the exact instance that was registered.
	 */
	SDCardReceiver.OnSDCardStatusChangedListener mSDCardListener;

	private void initLoadingDialog() {
		mLoadingDialog = new ProgressDialog(this);
		// The dialog cannot be cancelled by the user; only handleMessage closes it once the scan
		// result is in.
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setMessage(getString(R.string.loading_please_wait));
		mLoadingDialog.setIndeterminate(true);
	}

	/**
	 * Compares the key of each top-level RestoreCheckBoxPreference with deleteItemIds and collects
	 * the matching associated files. onContextItemSelected fills the set with absolute file paths,
	 * so a preference is picked only when its key equals such a path.
	 */
	private void startDeleteItems(HashSet<String> deleteItemIds) {
		PreferenceScreen ps = getPreferenceScreen();
		int count = ps.getPreferenceCount();
		// A set, so a file that matches twice is deleted once.
		HashSet<File> files = new HashSet<File>();
		for (int i = 0; i < count; i++) {
			Preference preference = ps.getPreference(i);
			if (preference == null) {
				continue;
			}
			if (preference instanceof RestoreCheckBoxPreference) {
				RestoreCheckBoxPreference p = (RestoreCheckBoxPreference) preference;
				String key = p.getKey();
				if (deleteItemIds.contains(key)) {
					files.add(p.getAccociateFile());
				}
			}
		}
		DeleteCheckItemTask deleteTask = new DeleteCheckItemTask();
		deleteTask.execute(files);
	}

	/**
	 * The what value handleMessage treats as a finished scan, with the result map in obj.
	 */
	private static final int MESSAGE_SCAN_COMPLETE = 1282;

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_SCAN_COMPLETE:
					// The list is rebuilt first; invalidateOptionsMenu then makes
					// onPrepareOptionsMenu recount the file entries and show or hide multi-delete.
					addScanResultsAsPreferences(msg.obj);
					invalidateOptionsMenu();
					if (mLoadingDialog != null)
						mLoadingDialog.cancel();
					// Matches the acquire in startScanFiles.
					ScreenLock.instance().releaseWakeLock();
					break;
				default:
					break;

				}
			}

		};
	}

	private void startScanFiles() {

		// Deletions and SD-card events can call this while inactive; the scan then waits for the
		// next onResume.
		if (!mIsActive) {
			MyLogger.logV(CLASS_TAG,
					"no need to scan files as mIsActive is false");
			return;
		}


		if (mHandler != null) {
			// Showing is queued on the handler, and the isShowing check avoids a second show when
			// scans are requested back to back.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
						mLoadingDialog.show();
					}
				}
			});
		}

		if (mFileScanner == null) {
			mFileScanner = new BackupFileScanner(this, mHandler);
		} else {
			// On reuse the handler is set again, so results always go to mHandler.
			mFileScanner.setHandler(mHandler);
		}

		// While a scan is running, no second scan or wake lock is started, and the open dialog
		// stays up until that scan's result arrives.
		if (!mFileScanner.isScanning()) {
			MyLogger.logD(CLASS_TAG, "MainActivity: startScanFiles");
			ScreenLock.instance().acquireWakeLock(this);
			mFileScanner.startScan();
		} else {
			MyLogger.logD(CLASS_TAG,
					"don't need to startScanFiles mFileScanner is running");
		}
	}

	/**
	 * Rebuilds the screen from the scan map: the backup entries first, then a category per kind of
	 * backup, each followed by its file entries. For example, in the non-IsCmcc layout with empty
	 * personalData, two appData items and one zipData item, the result is the app-record category
	 * with two entries, then backup_list with one zip entry.
	 */
	private void addScanResultsAsPreferences(Object obj) {
		PreferenceScreen ps = getPreferenceScreen();
		ps.removeAll();
		AddBackupPreference();
		// The map is keyed "appData", "personalData", "jsonData" and "zipData"; a missing key
		// gives null, which each branch treats like an empty list.
		HashMap<String, List<BackupFilePreview>> map = (HashMap<String, List<BackupFilePreview>>) obj;
		List<BackupFilePreview> items;
		// The IsCmcc layout always shows the app and personal categories, with a placeholder when
		// one is empty; json and zip entries share one history category.
		if (AppFeatrue.IsCmcc(this)) {
			boolean hasAddFullBackupCategory = false;
			items = map.get("appData");
			if (items == null || items.isEmpty()) {
				addPreferenceCategory(ps, R.string.have_backup_app_data_record);
				Preference p = new Preference(this);
				p.setTitle(R.string.empty_data);
				ps.addPreference(p);
			} else {
				addPreferenceCategory(ps, R.string.have_backup_app_data_record);
				for (BackupFilePreview item : items) {
					addRestoreCheckBoxPreference(ps, item, "app");
				}
			}
			items = map.get("personalData");
			if (items == null || items.isEmpty()) {
				addPreferenceCategory(ps,
						R.string.have_backup_personal_data_record);
				Preference p = new Preference(this);
				p.setTitle(R.string.empty_data);
				ps.addPreference(p);
			} else {
				addPreferenceCategory(ps,
						R.string.have_backup_personal_data_record);
				for (BackupFilePreview item : items) {
					addRestoreCheckBoxPreference(ps, item, "personal data");
				}
			}

			items = map.get("jsonData");
			if (items != null && !items.isEmpty()) {
				addPreferenceCategory(ps, R.string.backup_json_data_history);
				hasAddFullBackupCategory = true;
				for (BackupFilePreview item : items) {
					addRestoreCheckBoxPreference(ps, item, "json data");
				}
			}
			items = map.get("zipData");
			if (items != null && !items.isEmpty()) {
				// The flag makes json and zip entries sit under a single heading whichever of them
				// exists.
				if (!hasAddFullBackupCategory) {
					addPreferenceCategory(ps, R.string.backup_json_data_history);
				}
				for (BackupFilePreview item : items) {
					addRestoreCheckBoxPreference(ps, item, "zip data");
				}
			}
		} else {
			items = map.get("personalData");
			// With personal data present, backup_list holds the personal, json and zip entries in
			// that order, and app data follows under its own category.
			if (items != null && !items.isEmpty()) {
				addPreferenceCategory(ps, R.string.backup_list);
				Log.d("back8", "# backup_list 1");
				for (BackupFilePreview item : items) {
					addRestoreCheckBoxPreference(ps, item, "personal data");
				}
				items = map.get("jsonData");
				if (items != null && !items.isEmpty()) {
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "json data");
					}
				}
				items = map.get("zipData");
				if (items != null && !items.isEmpty()) {
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "zip data");
					}
				}
				items = map.get("appData");
				if (items != null && !items.isEmpty()) {
					addPreferenceCategory(ps,
							R.string.have_backup_app_data_record);
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "app");
					}
				}
			} else {
				boolean hasAddAppbackupCategory = false;
				boolean hasAddFullbackupCategory = false;

				items = map.get("appData");
				if (items != null && !items.isEmpty()) {
					addPreferenceCategory(ps,
							R.string.have_backup_app_data_record);
					hasAddAppbackupCategory = true;
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "app");
					}
				}
				items = map.get("jsonData");
				if (items != null && !items.isEmpty()) {
					Log.d("back8", "# backup_list 2");
					addPreferenceCategory(ps, R.string.backup_list);
					hasAddFullbackupCategory = true;
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "json data");
					}
				}
				items = map.get("zipData");
				if (items != null && !items.isEmpty()) {
					if (!hasAddFullbackupCategory) {
						Log.d("back8", "# backup_list 3");
						addPreferenceCategory(ps, R.string.backup_list);
						hasAddFullbackupCategory = true;
					}
					for (BackupFilePreview item : items) {
						addRestoreCheckBoxPreference(ps, item, "zip data");
					}
				}
				// When none of the three kinds were found, an empty backup_list heading still
				// appears under the backup entry.
				if (!hasAddAppbackupCategory && !hasAddFullbackupCategory) {
					Log.d("back8", "# backup_list 4");
					addPreferenceCategory(ps, R.string.backup_list);
				}
			}
		}
	}

	private void addPreferenceCategory(PreferenceScreen ps, int title_id) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title_id);
		ps.addPreference(category);
	}

	/**
	 * Every branch casts items to BackupFilePreview. type picks the title and the restore
	 * activity, and any type not listed falls into the last branch of each chain. A null item or
	 * type is logged and skipped.
	 */
	private <T> void addRestoreCheckBoxPreference(PreferenceScreen ps,
			T items, String type) {
		if (items == null || type == null) {
			MyLogger.logE(CLASS_TAG,
					"addRestoreCheckBoxPreference: Error!");
			return;
		}
		String fileName = null;

		RestoreCheckBoxPreference preference = new RestoreCheckBoxPreference(
				this);
		long size;
		File file;
		String path;

		if (type.equals("app")) {
			BackupFilePreview item = (BackupFilePreview) items;
			size = item.getFileSize();
			file = item.getFile();
			path = item.getFile().getAbsolutePath();
			if (AppFeatrue.IsCmcc(this)) {
				preference
						.setTitle(R.string.backup_app_data_preference_title);
			} else {
				// isApp is false, so the title is the backup_since text followed by the backup
				// time.
				preference.setTitle(formatTimeString(
						item.getBackupTime(false), false));
			}
		} else if (type.equals("personal data")) {
			BackupFilePreview item = (BackupFilePreview) items;
			fileName = item.getFileName();
			if (AppFeatrue.IsCmcc(this)) {
				preference.setTitle(item.getFileName());
			} else {
				preference.setTitle(formatTimeString(
						item.getBackupTime(false), false));
			}
			size = item.getFileSize();
			file = item.getFile();
			path = item.getFile().getAbsolutePath();
		} else if (type.equals("zip data")) {
			BackupFilePreview item = (BackupFilePreview) items;
			fileName = item.getFileName();
			preference.setTitle(fileName);
			size = item.getFileSize();
			file = item.getFile();
			path = item.getFile().getAbsolutePath();
		} else if (type.equals("json data")) {
			BackupFilePreview item = (BackupFilePreview) items;
			fileName = item.getFileName();
			preference.setTitle(fileName);
			size = item.getFileSize();
			file = item.getFile();
			path = item.getFile().getAbsolutePath();
		} else {
			BackupFilePreview item = (BackupFilePreview) items;
			fileName = item.getFileName();
			// Drops the extension for the title, so "x.bak" becomes "x".
			int index = fileName.lastIndexOf(".");
			fileName = fileName.substring(0, index);
			preference.setTitle(fileName);
			size = item.getFileSize();
			file = item.getFile();
			path = item.getFile().getAbsolutePath();
		}

		MyLogger.logI(CLASS_TAG, "addRestoreCheckBoxPreference: type is "
				+ type + " fileName = " + fileName);

		// The summary is the size label, a space, the display size, then a newline and the
		// absolute path when there is one.
		StringBuilder builder = new StringBuilder(
				getString(R.string.backup_data_size));
		builder.append(" ");
		builder.append(FileUtils.getDisplaySize(size, this));
		if (path != null && !path.isEmpty()) {
			builder.append("\n");
			builder.append(path);
		}
		preference.setSummary(builder.toString());

		// The associated file is what startDeleteItems deletes and what the context delete uses
		// for its key.
		preference.setAccociateFile(file);
		Intent intent = new Intent();
		if (type.equals("app")) {
			intent.setClass(this, AppRestoreActivity.class);
		} else if (type.equals("zip data")) {
			intent.setClass(this, AllRestoreActivity.class);
		} else if (type.equals("json data")) {
			intent.setClass(this, AllRestoreActivity.class);
		} else if (type.equals("personal data")) {
			intent.setClass(this, PersonalDataRestoreActivity.class);
		} else {
			intent.setClass(this, PersonalDataRestoreActivity.class);
		}

		// The chosen restore activity receives the backup's absolute path in the "filename" extra.
		intent.putExtra("filename", path);
		preference.setIntent(intent);
		ps.addPreference(preference);
	}

	/**
	 * Returns the backup_since text, plus a space and when if when is non-empty; with isApp true,
	 * the app title and a space come first. A null or empty when gives the bare backup_since text.
	 */
	private String formatTimeString(String when, boolean isApp) {
		StringBuilder builder = new StringBuilder();
		if (isApp)
			builder.append(getString(R.string.backup_app_data_preference_title))
					.append(" ");

		builder.append(getString(R.string.backup_since));

		if (when == null || (when != null && when.isEmpty())) {
			return builder.toString();
		} else {
			builder.append(" ").append(when);
			return builder.toString();
		}
	}

	/**
	 * Context menu item ids, counting up from Menu.FIRST; init adds the items and
	 * onContextItemSelected switches on them.
	 */
	private final int CONTEXT_MENU_DELETE_ID = Menu.FIRST;
	private final int CONTEXT_MENU_MULTI_SELECT_ID = Menu.FIRST + 1;
	private final int CONTEXT_MENU_DETAIL_ID = Menu.FIRST + 2;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// init builds a menu only for RestoreCheckBoxPreference rows, so the same position here
		// points at such a row.
		RestoreCheckBoxPreference pref = (RestoreCheckBoxPreference) getPreferenceScreen()
				.getRootAdapter().getItem(info.position);
		if (pref == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case CONTEXT_MENU_DELETE_ID:
			// A set holding one absolute path; startDeleteItems matches it against preference
			// keys.
			HashSet<String> checkedItemList = new HashSet<String>();
			if (checkedItemList != null) {
				String key = pref.getAccociateFile().getAbsolutePath();
				checkedItemList.add(key);
			}
			final HashSet<String> checkedItemIds = checkedItemList;
			// Deletion starts only when the user confirms; cancel just closes the dialog.
			DialogInterface.OnClickListener btnOkListner = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDeleteItems(checkedItemIds);
				}
			};
			new AlertDialog.Builder(this)
					.setIcon(FileUtils.getAlertDialogWarningIcon(this))
					.setTitle(R.string.warning)
					.setMessage(R.string.delete_comfirm)
					.setPositiveButton(R.string.btn_ok, btnOkListner)
					.setNegativeButton(R.string.btn_cancel, null)
					.setCancelable(true).create().show();
			break;

		case CONTEXT_MENU_MULTI_SELECT_ID:
			Intent intent = new Intent(this, MultiSelectRestoreActivity.class);
			startActivity(intent);
			break;
		case CONTEXT_MENU_DETAIL_ID:
			// Detail opens the same restore intent that a tap on the entry opens.
			Intent i = pref.getIntent();
			if (i != null) {
				startActivity(i);
			}
			break;
		default:
			break;
		}

		// Returns the superclass result even for items handled above.
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes files on a worker thread, then rescans on the main thread. The dialog is built when
	 * the task is created in startDeleteItems.
	 */
	private class DeleteCheckItemTask extends
			AsyncTask<HashSet<File>, String, Long> {
		private ProgressDialog mDeletingDialog = new ProgressDialog(
				MainActivity.this);

		public DeleteCheckItemTask() {
			mDeletingDialog.setCancelable(false);
			mDeletingDialog
					.setMessage(getString(R.string.delete_please_wait));
			mDeletingDialog.setIndeterminate(true);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// The rescan rebuilds the list without the deleted entries; if the screen is inactive,
			// startScanFiles returns early and the next onResume refreshes it.
			startScanFiles();
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mDeletingDialog != null) {
							mDeletingDialog.dismiss();
						}
					}
				});
			}

		}

		@Override
		protected void onPreExecute() {
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mDeletingDialog != null) {
							mDeletingDialog.show();
						}
					}
				});

			}
		}

		@Override
		protected Long doInBackground(HashSet<File>... params) {
			// Only the first parameter is used; the null result is not read by onPostExecute.
			HashSet<File> deleteFiles = params[0];
			for (File file : deleteFiles) {
				FileUtils.deleteFileOrFolder(file);
			}
			return null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.multi_delete_item) {
			Intent intent = new Intent(this, MultiSelectRestoreActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.exit) {
			finish();
		} else if (item.getItemId() == R.id.lesync) {
			try {
				Intent intent = new Intent();
				// Starts the sync screen through an implicit action; when nothing handles it, the
				// exception is swallowed and nothing happens.
				intent.setAction("com.lenovo.leos.cloud.sync.intent.action.LAUNCH");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Counts only top-level RestoreCheckBoxPreference rows; multi-delete is shown when at
		// least one exists.
		int count = 0;
		PreferenceScreen ps = this.getPreferenceScreen();
		if (ps != null) {
			int c = ps.getPreferenceCount();
			for (int i = 0; i < c; i++) {
				Preference preference = ps.getPreference(i);
				if (preference == null) {
					continue;
				}
				if (preference instanceof RestoreCheckBoxPreference) {
					count++;
				}
			}
		}

		MenuItem item = menu.findItem(R.id.multi_delete_item);
		if (item != null) {
			if (count > 0) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}

		if (!AppFeatrue.IsCmcc(this)) {
			MenuItem about_item = menu.findItem(R.id.about);
			if (about_item != null) {
				about_item.setVisible(true);
			}

			String model = Build.MODEL;
			Log.i(CLASS_TAG, "device model :" + model);
			// On models whose name contains "ROW" or "row", the about item is hidden again.
			if (model.contains("ROW") || model.contains("row")) {
				about_item.setVisible(false);
			}
		}
		item = menu.findItem(R.id.lesync);
		if (item != null) {
			// The sync item is shown only when FileUtils.getLeSyncExist reports true.
			if (true == FileUtils.getLeSyncExist(this)) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}

		return true;
	}

	/**
	 * Appends the backup entries at the current end of the screen; every caller first calls
	 * removeAll, so they land at the top.
	 */
	private void AddBackupPreference() {
		PreferenceScreen ps = getPreferenceScreen();

		if (AppFeatrue.IsCmcc(this)) {
			Preference peCa = new PreferenceCategory(this);
			peCa.setTitle(R.string.backup_data);
			ps.addPreference(peCa);

			Preference p = new Preference(this);
			p.setTitle(R.string.backup_personal_data);
			p.setKey(PERSONALDATA);
			p.setSummary(R.string.click_to_personal);
			p.setIntent(new Intent(this, PersonalDataBackupActivity.class));
			ps.addPreference(p);

			Preference p1 = new Preference(this);
			p1.setTitle(R.string.backup_app);
			p1.setKey(APPDATA);
			p1.setSummary(R.string.click_to_app);
			p1.setIntent(new Intent(this, AppBackupActivity.class));
			ps.addPreference(p1);
		} else {
			Preference p = new Preference(this);
			p.setTitle(R.string.backup_user_data);
			p.setKey(BACKUP_USER_DATA);
			p.setSummary(R.string.backup_data_to_sd);
			p.setIntent(new Intent(this, AllBackupActivity.class));
			ps.addPreference(p);
		}
	}
}

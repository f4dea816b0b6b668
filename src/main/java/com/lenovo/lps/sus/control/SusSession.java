/*
 * Runs one update check as state shared by static methods. start checks the network and starts the
 * server test with a fresh SessionHandler on the main looper. That handler then sends the version
 * query, and onVersionAnswer stores the offered URL and size and opens the prompt. handleAccept
 * needs that offer first; it starts a DownloadTask whose listener posts back to the same handler.
 * Completion ends the run and opens the package installer, while a failure keeps the offer so it
 * can be accepted again with a longer timeout; finish resets everything.
 */
package com.lenovo.lps.sus.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lenovo.BackupRestore.R;
import com.lenovo.lps.sus.common.MessageCodes;
import com.lenovo.lps.sus.download.DownloadListener;
import com.lenovo.lps.sus.download.DownloadTask;
import com.lenovo.lps.sus.util.SusUtils;
import com.lenovo.lps.sus.utils.HttpUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * One update run: server test, version query, prompt, download, install.
 * <p>
 * The version answer is "SUS-" followed by key=value pairs joined by '&amp;'
 * (values URL-encoded): VerCode, VerName, Size (bytes), DownloadURL, Desc. An
 * answer without VerCode or DownloadURL means the server has no version of
 * this app.
 */
public class SusSession {
	private static final String TAG = "SUS";
	private static final String QUERY_URL = HttpUtil.SERVER_HOST + "/adpserver/upgrade?PackageName=";
	static final String SETTINGS_FILE = "SUS_IDENTIFICATIONFILE";
	/**
	 * One id for the download notification, so each showProgress replaces the last one and finish
	 * or a failure can cancel it.
	 */
	private static final int NOTIFICATION_ID = 0x5355;

	/** The setting key of the "never prompt new versions" check box. */
	static final int SETTING_NEVERPROMPT = 1;

	/**
	 * Application context, so no activity is kept alive; it is null before the first start, which
	 * is why finish checks it.
	 */
	private static Context mContext = null;
	/**
	 * Marks the current run: messages and download callbacks are acted on only while their handler
	 * is still this one, and finish sets it to null.
	 */
	private static Handler mHandler = null;
	private static boolean mStarted = false;
	/**
	 * Set only while a download runs; handleAccept will not start a second one, and callbacks of
	 * any other task are ignored.
	 */
	private static DownloadTask mDownloadTask = null;
	/**
	 * Non-null only after a newer version was offered; handleAccept does nothing without it.
	 */
	private static String mDownloadUrl = null;
	private static long mSize = 0L;
	/**
	 * Timeout step handed to DownloadTask: 0 at start, raised by each failed download up to 2.
	 */
	private static int mTimeoutLevel = 0;

	public static boolean isStarted() {
		return mStarted;
	}

	public static void start(Context context) {
		// Clearing the earlier run first leaves its handler unequal to the new one, so its late
		// answers are dropped.
		finish();
		mContext = context.getApplicationContext();
		mStarted = true;
		mTimeoutLevel = 0;
		mHandler = new SessionHandler();
		// Without a network the run ends at once with a toast, and no request is made.
		if (!SusUtils.isNetworkAvailable(mContext)) {
			end(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
			return;
		}
		new ServerTestThread(mHandler).start();
	}

	/**
	 * Stops the running query or download and forgets the offered version.
	 */
	public static void finish() {
		mStarted = false;
		mHandler = null;
		mDownloadUrl = null;
		// The prompt loses the handler too, so it can no longer reach a finished run.
		SUSPromptActivity.messageHandler = null;
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
			mDownloadTask = null;
		}
		// Before the first start there is no context to reach the notification service.
		if (mContext != null) {
			getNotificationManager().cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * The user accepts the offered version: downloads it (resuming what an
	 * earlier try left) and shows that the update runs.
	 */
	public static void handleAccept() {
		// Ignored when the run was finished, nothing is offered, or a download already runs, so a
		// second tap starts no second download.
		if (mHandler == null || mDownloadUrl == null || mDownloadTask != null) {
			return;
		}
		// A failed download cleared the flag, so accepting again restarts the run.
		mStarted = true;
		File dir = mContext.getExternalFilesDir(null);
		String fileName = mContext.getPackageName() + ".apk";
		// Bytes left by an earlier try count toward the size. With Size 10,000,000 and 4,000,000
		// already in the file, 6,000,000 free bytes are enough. Without external storage the run
		// ends as if space were short.
		long have = dir == null ? 0L : new File(dir, fileName).length();
		if (dir == null || dir.getUsableSpace() < mSize - have) {
			end(R.string.SUS_MSG_INSUFFICIENTSTORAGESPACE);
			return;
		}
		DownloadTask task = new DownloadTask(mContext, mTimeoutLevel, TAG,
				mDownloadUrl, mSize, dir, fileName, null);
		// The listener keeps its own task so its callbacks can be told apart from those of a later
		// task.
		task.setListener(new SessionDownloadListener(task));
		mDownloadTask = task;
		showProgress(0L);
		task.start();
		Intent intent = new Intent(mContext, SUSNotificationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private static void end(int msgId) {
		Toast.makeText(mContext, msgId, Toast.LENGTH_SHORT).show();
		finish();
	}

	private static void onVersionAnswer(String answer) {
		HashMap<String, String> fields = new HashMap<String, String>();
		// Drops the four-character "SUS-" prefix. Pairs without '=' or with an empty key are
		// skipped, and a repeated key keeps its last value.
		for (String pair : answer.substring(4).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					fields.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "bad answer " + answer);
				}
			}
		}
		String verCode = fields.get("VerCode");
		String url = fields.get("DownloadURL");
		if (verCode == null || url == null) {
			end(R.string.SUS_MSG_NOTFOUND);
			return;
		}
		// An offer at or below the installed code ends the run: VerCode=12 against an installed 12
		// reports the latest version.
		if (Integer.parseInt(verCode) <= getVersionCode()) {
			end(R.string.SUS_MSG_LATESTVERSION);
			return;
		}
		mDownloadUrl = url;
		mSize = Long.parseLong(fields.get("Size"));
		// Handing over the handler lets the prompt send messages, such as a settings change, to
		// this run.
		SUSPromptActivity.messageHandler = mHandler;
		Intent intent = new Intent(mContext, SUSPromptActivity.class);
		intent.putExtra(SUSPromptActivity.EXTRA_VERNAME, fields.get("VerName"));
		intent.putExtra(SUSPromptActivity.EXTRA_SIZE, mSize);
		intent.putExtra(SUSPromptActivity.EXTRA_DESC, fields.get("Desc"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private static int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not found, any offered code above 0 counts as newer.
			return 0;
		}
	}

	private static NotificationManager getNotificationManager() {
		return (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void showProgress(long downloaded) {
		// Multiplying before dividing keeps the fraction: 512 of 2048 bytes gives 51200 / 2048 =
		// 25. A size of 0 shows 0% instead of dividing by zero.
		int percent = mSize > 0 ? (int) (downloaded * 100 / mSize) : 0;
		String title = mContext.getString(R.string.SUS_DOWNLOAD_TITLE);
		RemoteViews views = new RemoteViews(mContext.getPackageName(),
				R.layout.sus_download_notification);
		views.setImageViewResource(R.id.SUS_appIcon, mContext.getApplicationInfo().icon);
		views.setTextViewText(R.id.SUS_title, title);
		views.setTextViewText(R.id.SUS_progress_text, percent + "%");
		views.setProgressBar(R.id.SUS_progress_bar, 100, percent, false);
		// Ongoing keeps it from being swiped away, and alerting only once keeps the repeated
		// progress updates quiet.
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.sus_progressicon).setContent(views)
				.setOngoing(true).setOnlyAlertOnce(true).getNotification();
		getNotificationManager().notify(NOTIFICATION_ID, notification);
	}

	private static class SessionHandler extends Handler {
		SessionHandler() {
			// The main looper makes every message run on the UI thread, whatever thread built the
			// handler.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Answers of a run that was finished meanwhile are dropped.
			if (this != mHandler) {
				return;
			}
			if (msg.what == MessageCodes.getValue(MessageCodes.SUS_TESTSUSSERVER_EVENT)) {
				// Any answer other than "SUCCESS" ends the run as a network failure. On success
				// the query carries the URL-encoded package name and the installed version code.
				if ("SUCCESS".equals(msg.obj)) {
					new ReqNewAppVersionThread(this, QUERY_URL
							+ Uri.encode(mContext.getPackageName())
							+ "&VersionCode=" + getVersionCode()).start();
				} else {
					end(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
				}
			} else if (msg.what == MessageCodes
					.getValue(MessageCodes.SUS_REQNEWAPPVERSION_RESPONE_EVENT)) {
				onVersionAnswer((String) msg.obj);
			} else if (msg.what == MessageCodes
					.getValue(MessageCodes.SUS_QUERY_EXCEPTION_EVENT)) {
				end(R.string.SUS_MSG_UPDATE_EXCEPTION);
			} else if (msg.what == MessageCodes
					.getValue(MessageCodes.SUS_USER_CHANGESETTINGS_EVENT)) {
				SharedPreferences.Editor editor = mContext.getSharedPreferences(
						SETTINGS_FILE, Context.MODE_PRIVATE).edit();
				// obj names the key and arg1 is the value: obj 1 (the never-prompt setting) with
				// arg1 1 stores SUS_SETTING_1 = 1.
				editor.putInt("SUS_SETTING_" + msg.obj, msg.arg1);
				editor.commit();
			}
		}
	}

	/**
	 * Moves download callbacks onto the session handler, so the session's fields are changed on
	 * the main looper.
	 */
	private static class SessionDownloadListener implements DownloadListener {
		private final DownloadTask task;

		SessionDownloadListener(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void onProgress(final long downloaded, long total) {
			// Progress is measured against the offered Size, not the total the task reports.
			post(new Runnable() {
				public void run() {
					showProgress(downloaded);
				}
			});
		}

		@Override
		public void onDownloadComplete(final String filePath) {
			post(new Runnable() {
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(filePath)),
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// end finishes the run but keeps the context, so the installer can still be
					// started after it.
					end(R.string.SUS_MSG_DOWNLOADCOMPLETE);
					mContext.startActivity(intent);
				}
			});
		}

		@Override
		public void onDownloadFailed(boolean cancelled) {
			post(new Runnable() {
				public void run() {
					// The offer is kept: the timeout prompt can continue the
					// download with a longer connection timeout.
					mDownloadTask = null;
					mStarted = false;
					getNotificationManager().cancel(NOTIFICATION_ID);
					// The offer and handler stay, so handleAccept passes its guard again. The
					// timeout level goes 0, 1, 2 and then stays at 2.
					if (mTimeoutLevel < 2) {
						mTimeoutLevel++;
					}
					Intent intent = new Intent(mContext,
							SUSCustdefNotificationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		}

		private void post(final Runnable r) {
			// Read once: a run that was finished meanwhile has no handler, so the callback is
			// dropped.
			Handler handler = mHandler;
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						// Checked when the posted code runs, so a callback queued before finish or
						// before a newer accept is dropped.
						if (task == mDownloadTask) {
							r.run();
						}
					}
				});
			}
		}
	}
}

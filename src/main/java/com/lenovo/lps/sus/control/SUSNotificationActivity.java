/*
 * Shows an update-running notice as an AlertDialog over this activity, counting down from 3.
 * onCreate inflates the layout, builds the dialog with a hide button, shows it and posts a
 * NotificationCountdown 1.5 seconds later. Closing the dialog by any means finishes the activity,
 * and onDestroy removes the pending countdown.
 */
package com.lenovo.lps.sus.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.BackupRestore.R;

/**
 * Tells that the update is running; the dialog hides itself after a
 * countdown.
 */
public class SUSNotificationActivity extends Activity {
	static Integer countdown = 3;
	/**
	 * Static, so it refers to the dialog of the most recent instance.
	 */
	static AlertDialog dialog = null;
	static String packageName = null;

	Context context = null;
	Handler handler = null;
	Runnable countdownRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each notice counts from 3, also after one closed before its count ended.
		countdown = 3;
		context = this;
		// Static, so each new instance overwrites it with the same package name.
		packageName = getPackageName();
		handler = new Handler();
		countdownRunnable = new NotificationCountdown(this);
		View view = LayoutInflater.from(this).inflate(R.layout.sus_notification_dialog, null);
		((TextView) view.findViewById(R.id.SUS_NOTIFICATION_PROMPTINFO))
				.setText(R.string.SUS_NOTIFICATION_UPDATINGPROMPT);
		((TextView) view.findViewById(R.id.SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME))
				.setText(countdown.toString());
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.SUS_NOTIFICATION_TITLE)
				.setView(view)
				.setPositiveButton(R.string.SUS_NOTIFICATION_HIDE_BUTTONTEXT,
						new NotificationDismissListener(this))
				.create();
		// The hide button, the back key or any other dismissal all end the activity, so it never
		// stays open without its dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
		// The first countdown step runs 1500 ms after the dialog appears.
		handler.postDelayed(countdownRunnable, 1500L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps a pending countdown step from running once the activity is destroyed.
		handler.removeCallbacks(countdownRunnable);
	}
}

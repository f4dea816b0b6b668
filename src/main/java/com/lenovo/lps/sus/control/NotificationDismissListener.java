/*
 * Handles the dialog's dismiss button. It cancels any pending countdown tick first so that no
 * further tick runs, then resets the shared count to 3 and dismisses the dialog.
 */
package com.lenovo.lps.sus.control;

import android.content.DialogInterface;

/**
 * 关闭监听器
 */
class NotificationDismissListener implements DialogInterface.OnClickListener {
	final SUSNotificationActivity activity;

	NotificationDismissListener(
			SUSNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if ((this.activity.handler != null) && (this.activity.countdownRunnable != null))
			this.activity.handler.removeCallbacks(this.activity.countdownRunnable);
		SUSNotificationActivity.countdown = 3;
		dialog.dismiss();
	}
}

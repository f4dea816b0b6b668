/*
 * Runs one tick of the auto-hide countdown for the dialog held by the notification activity, on
 * the activity's handler. Each tick lowers the static count, writes it into the dialog's time text
 * view and reposts itself 1500 ms later. At zero it stops the ticks and dismisses the dialog, but
 * leaves the activity open.
 */
package com.lenovo.lps.sus.control;

import android.widget.TextView;
import com.lenovo.lps.sus.utils.HttpUtil;

/**
 * 倒计时延时时间
 */
class NotificationCountdown implements Runnable {
	final SUSNotificationActivity activity;

	NotificationCountdown(SUSNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (SUSNotificationActivity.countdown.intValue() > 0)
			SUSNotificationActivity.countdown = SUSNotificationActivity.countdown.intValue() - 1;
		// At zero the count is reset to 3 only when there is a dialog to dismiss. Without a dialog
		// or context it stays at 0, so a later run lands here again at once.
		if (SUSNotificationActivity.countdown.intValue() == 0) {
			if (this.activity.handler != null)
				this.activity.handler.removeCallbacks(this.activity.countdownRunnable);
			if ((SUSNotificationActivity.dialog != null) && (this.activity.context != null))
				if (SUSNotificationActivity.dialog != null) {
					SUSNotificationActivity.dialog.dismiss();
					SUSNotificationActivity.countdown = 3;
				}
		} else {
			TextView textView;
			String countdownText = SUSNotificationActivity.countdown.toString();
			if ((countdownText != null) && (countdownText.length() > 0)
					&& (SUSNotificationActivity.dialog != null)
					&& (this.activity.context != null)) {
				textView = SUSNotificationActivity.dialog
						.findViewById(HttpUtil.getResourceId(this.activity.context,
								SUSNotificationActivity.packageName,
								"SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME"));
				if (textView != null)
					textView.setText(countdownText);
			}
			// Removing before posting keeps just one tick pending.
			if ((this.activity.handler != null) && (this.activity.countdownRunnable != null)) {
				this.activity.handler.removeCallbacks(this.activity.countdownRunnable);
				this.activity.handler.postDelayed(this.activity.countdownRunnable, 1500L);
			}
		}
	}
}
